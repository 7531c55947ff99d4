/*
 * The capturer ignores eventsHandler and every method on it is empty, so switchCamera never calls
 * back. WebRTC's Camera2Capturer reports the outcome of a switch through the handler.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** 替身（stubs/webrtc）：列出 Android CameraManager 里的摄像头；取到的采集器不出画面。 */
public class Camera2Enumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (Throwable e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Throwable e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            public void startCapture(int width, int height, int framerate) {
            }

            public void stopCapture() {
            }

            public void dispose() {
            }

            public void switchCamera(CameraSwitchHandler handler) {
            }
        };
    }
}
