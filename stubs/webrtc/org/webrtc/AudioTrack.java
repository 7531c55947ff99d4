package org.webrtc;

/** WebRTC 替身，见 README。 */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
