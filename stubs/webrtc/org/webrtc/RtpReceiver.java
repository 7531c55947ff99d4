package org.webrtc;

/** WebRTC 替身，见 README。 */
public class RtpReceiver {
    private final MediaStreamTrack track;

    /**
     * Holds no native receiver, unlike WebRTC.
     */
    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
