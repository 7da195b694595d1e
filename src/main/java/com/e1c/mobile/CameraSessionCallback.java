package com.e1c.mobile;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

/**
 * Starts the repeating request of a configured session: mode 0 the preview (continuous picture
 * focus), mode 1 the recording (continuous video focus). The request targets were added by whoever
 * created the session.
 */
public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraNewImpl camera;
    public final int mode;

    public CameraSessionCallback(CameraNewImpl camera, int mode) {
        this.camera = camera;
        this.mode = mode;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // The camera may have been closed while the session was being configured.
        if (camera.cameraDevice == null) {
            session.close();
            return;
        }
        camera.captureSession = session;
        CaptureRequest.Builder builder = camera.previewRequestBuilder;
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, mode == 0
                ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        try {
            session.setRepeatingRequest(builder.build(), null, camera.handler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        System.out.println("Camera session configuration failed, mode " + mode);
    }
}
