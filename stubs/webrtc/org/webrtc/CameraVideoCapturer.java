/*
 * Both handler interfaces declare no callbacks here, unlike WebRTC's.
 */
package org.webrtc;

/** WebRTC 替身，见 README。 */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler handler);
}
