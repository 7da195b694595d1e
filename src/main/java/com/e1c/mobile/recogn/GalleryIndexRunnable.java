/*
 * When run, tells the pages adapter that the item at the stored index changed, so its view is
 * rebound.
 */
package com.e1c.mobile.recogn;

public final class GalleryIndexRunnable implements Runnable {
   public final CaptureActivity activity;
   public final int index;

   public GalleryIndexRunnable(CaptureActivity activity, int index) {
      super();
      this.activity = activity;
      this.index = index;
   }

   @Override  // java.lang.Runnable
   public final void run() {
      this.activity.pages.notifyItemChanged(this.index);
   }
}
