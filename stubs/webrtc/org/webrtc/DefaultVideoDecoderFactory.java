/*
 * Ignores the EGL context and offers no decoders, unlike WebRTC's.
 */
package org.webrtc;

/** WebRTC 替身，见 README。 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
