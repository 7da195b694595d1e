/*
 * Handles the end of an autofocus pass started by CameraController.startAutoFocus. It clears the
 * focusing flag, then either takes a picture whose JPEG goes to PictureTakenListener, or puts back
 * the preferred focus mode when no capture was requested.
 */
package com.e1c.mobile.recogn;

import android.hardware.Camera;

public final class AutoFocusListener implements Camera.AutoFocusCallback {
   public final CameraController controller;

   public AutoFocusListener(CameraController controller) {
      super();
      this.controller = controller;
   }

   @Override
   public final void onAutoFocus(boolean success, Camera camera) {
      this.controller.focusing = false;
      if(this.controller.takePictureWhenFocused) {
         // Detaches the preview callback before capturing; CameraStartRunnable attaches it again
         // when it restarts preview.
         this.controller.camera.setPreviewCallback(null);
         try {
            this.controller.camera.takePicture(null, null, null, new PictureTakenListener(this.controller));
         }
         catch(RuntimeException e) {
            // Clearing the flag after a failed capture lets startAutoFocus and onPreviewFrame run
            // again.
            this.controller.takePictureWhenFocused = false;
            e.printStackTrace();
         }
      }
      else {
         Camera.Parameters parameters = this.controller.camera.getParameters();
         CameraController.applyFocusMode(parameters);
         this.controller.camera.setParameters(parameters);
      }
   }
}
