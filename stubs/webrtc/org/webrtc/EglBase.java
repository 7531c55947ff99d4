/*
 * create() makes no real EGL context, and release() frees nothing.
 */
package org.webrtc;

/** WebRTC 替身，见 README。 */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            public Context getEglBaseContext() {
                return context;
            }

            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
