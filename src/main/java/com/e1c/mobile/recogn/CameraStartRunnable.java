package com.e1c.mobile.recogn;

import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * Restarts the preview on the existing camera, then passes the result code and file on to
 * saveThumbnail.
 */
public final class CameraStartRunnable implements Runnable {
   public final CaptureActivity activity;
   public final String fileName;
   public final String filePath;
   public final int resultCode;

   public CameraStartRunnable(CaptureActivity activity, String fileName, String filePath, int resultCode) {
      super();
      this.activity = activity;
      this.fileName = fileName;
      this.filePath = filePath;
      this.resultCode = resultCode;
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
            // The focus mode is applied again before the preview resumes.
            CameraController.applyFocusMode(parameters);
            controller.camera.setParameters(parameters);
            controller.camera.setPreviewDisplay(previewView.getHolder());
            // The controller receives preview frames again.
            controller.camera.setPreviewCallback(controller);
            controller.camera.startPreview();
         }
         catch(Exception e) {
            e.printStackTrace();
         }
      }

      String fileName = this.fileName;
      String filePath = this.filePath;
      // Runs even when the camera is null or restarting failed.
      activity.saveThumbnail(this.resultCode, fileName, filePath);
   }
}
