/*
 * Keeps no id, and dispose() frees nothing, unlike WebRTC's native track.
 */
package org.webrtc;

/** WebRTC 替身，见 README。 */
public class MediaStreamTrack {
    private final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
