/*
 * addSink and removeSink are empty, so sinks never receive frames.
 */
package org.webrtc;

/** WebRTC 替身，见 README。 */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
