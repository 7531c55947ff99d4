/*
 * Its capturer observer takes no frames, so no frames reach a track.
 */
package org.webrtc;

/** WebRTC 替身，见 README。 */
public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {
    }
}
