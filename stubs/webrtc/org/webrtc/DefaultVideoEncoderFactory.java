/*
 * Ignores every argument and offers no encoders, unlike WebRTC's factory.
 */
package org.webrtc;

/** WebRTC 替身，见 README。 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
