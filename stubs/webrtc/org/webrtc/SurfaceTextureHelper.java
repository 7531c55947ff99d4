/*
 * create() starts no thread and makes no texture, and dispose() does nothing, unlike WebRTC's.
 */
package org.webrtc;

/** WebRTC 替身，见 README。 */
public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
