package org.webrtc;

import android.content.Context;

/** WebRTC 替身，见 README。 */
public interface VideoCapturer {
    /**
     * Omits WebRTC's changeCaptureFormat and isScreencast.
     */
    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
