/*
 * init, setMirror and release are empty, and nothing is ever drawn, unlike WebRTC's renderer.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** WebRTC 替身，见 README。 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    }

    public void setMirror(boolean mirror) {
    }

    public void release() {
    }
}
