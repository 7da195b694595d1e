/*
 * Works on the activity's shared CameraController and preview view. It reapplies the preferred
 * focus mode, reattaches the preview display and the frame callback so onPreviewFrame resumes,
 * then starts preview. Camera failures are only logged. The thumbnail is saved even when no camera
 * is open or the restart fails.
 */
package com.e1c.mobile.recogn;

import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * Restarts the preview on the existing camera, then has saveThumbnail write the page's thumbnail
 * from its scanning result.
 */
public final class CameraStartRunnable implements Runnable {
   public final CaptureActivity activity;
   public final String thumbPath;
   public final String scanningResult;
   public final int index;

   public CameraStartRunnable(CaptureActivity activity, String thumbPath, String scanningResult, int index) {
      super();
      this.activity = activity;
      this.thumbPath = thumbPath;
      this.scanningResult = scanningResult;
      this.index = index;
   }

   @Override  // java.lang.Runnable
   public final void run() {
      CaptureActivity activity = this.activity;
      CameraController controller = activity.cameraController;
      SurfaceView previewView = activity.previewView;
      Camera camera = controller.camera;
      if(camera != null) {
         try {
            Camera.Parameters parameters = camera.getParameters();
            // Replaces the auto focus mode set by startAutoFocus.
            CameraController.applyFocusMode(parameters);
            controller.camera.setParameters(parameters);
            controller.camera.setPreviewDisplay(previewView.getHolder());
            // Needed because AutoFocusListener removed the callback before taking the picture.
            controller.camera.setPreviewCallback(controller);
            controller.camera.startPreview();
         }
         catch(Exception e) {
            e.printStackTrace();
         }
      }

      activity.saveThumbnail(this.index, this.thumbPath, this.scanningResult);
   }
}
