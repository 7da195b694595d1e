/*
 * On any camera error, clears the controller's focusing and pending-capture flags, so that
 * startAutoFocus and onPreviewFrame are no longer blocked by them.
 */
package com.e1c.mobile.recogn;

import android.hardware.Camera;

public final class CameraErrorListener implements Camera.ErrorCallback {
   public final CameraController controller;

   public CameraErrorListener(CameraController controller) {
      super();
      this.controller = controller;
   }

   @Override
   public final void onError(int error, Camera camera) {
      this.controller.takePictureWhenFocused = false;
      this.controller.focusing = false;
   }
}
