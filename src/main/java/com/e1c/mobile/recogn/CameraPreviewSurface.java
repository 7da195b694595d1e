/*
 * SurfaceView that shows the camera preview: when its surface is created it attaches that surface
 * to the controller's camera as the preview display. Size changes and destruction are ignored
 * here. CameraController.openCamera sets this view's layout size.
 */
package com.e1c.mobile.recogn;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class CameraPreviewSurface extends SurfaceView
implements SurfaceHolder.Callback {
    public final CameraController controller;

    public CameraPreviewSurface(CameraController cameraController, CaptureActivity captureActivity) {
        super(captureActivity);
        this.controller = cameraController;
        SurfaceHolder surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        // Older platform versions need SURFACE_TYPE_PUSH_BUFFERS for a camera
        // preview.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // If the camera is not open yet, this throws, and the exception is only logged.
            this.controller.camera.setPreviewDisplay(surfaceHolder);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
