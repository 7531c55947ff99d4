package org.webrtc;

/** WebRTC 替身，见 README。 */
public class AudioSource {
    public void dispose() {
    }
}
