/*
 * Receives the captured JPEG. It marks the activity busy and turns the torch off unless a series
 * is being captured. It then appends a new page to the gallery or resets the current one. The
 * image goes to the worker handler as an ActivityTask when a thumbnail list exists, and straight
 * to onPictureTaken otherwise.
 */
package com.e1c.mobile.recogn;

import tasks.ActivityTask;

import android.hardware.Camera;

public final class PictureTakenListener implements Camera.PictureCallback {
   public final CameraController controller;

   public PictureTakenListener(CameraController controller) {
      super();
      this.controller = controller;
   }

   @Override
   public final void onPictureTaken(byte[] data, Camera camera) {
      this.controller.activity.busy = true;
      if(!(this.controller.activity.captureSeries) && this.controller.activity.cameraController.hasFlash()) {
         this.controller.activity.cameraController.setTorch(false);
      }

      if(this.controller.activity.currentPage == null) {
         GalleryAdapter pages = this.controller.activity.pages;
         int rotateIndex = this.controller.activity.rotateIndex;
         // anchorIndex is pre-incremented, so successive new pages get successive values.
         Gallery$Item page = new Gallery$Item(++pages.anchorIndex, pages.tempDir, false, rotateIndex);
         this.controller.activity.currentPage = page;
         GalleryAdapter adapter = this.controller.activity.pages;
         if(page.ephemeral) {
            ++adapter.placeholderCount;
         }

         adapter.items.add(page);
         int index = adapter.items.size() - 1;
         adapter.notifyItemInserted(index);
         adapter.notifyItemChanged(index);
         if(this.controller.activity.thumbnailList != null) {
            this.controller.activity.thumbnailList.scrollToPosition(index);
         }
      }
      else {
         this.controller.activity.currentPage.reset();
         GalleryAdapter adapter = this.controller.activity.pages;
         adapter.notifyItemChanged(adapter.items.indexOf(this.controller.activity.currentPage));
      }

      if(this.controller.activity.thumbnailList != null) {
         this.controller.activity.workerHandler.post(new ActivityTask(3, this.controller.activity, data));
      }
      else {
         this.controller.activity.onPictureTaken(data);
      }

      // Cleared only after the picture is handed on, so onPreviewFrame and startAutoFocus stay
      // blocked until then.
      this.controller.takePictureWhenFocused = false;
   }
}
