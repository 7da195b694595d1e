package com.e1c.mobile.recogn;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Sizes the contour overlay to the preview's new bounds and centres it, so
 * the two stay lined up.
 */
public final class PreviewLayoutListener implements View.OnLayoutChangeListener {
   public final CaptureActivity activity;

   public PreviewLayoutListener(CaptureActivity activity) {
      super();
      this.activity = activity;
   }

   @Override  // android.view.View$OnLayoutChangeListener
   public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      CaptureActivity activity = this.activity;
      if(activity.contourOverlay != null) {
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(right - left, bottom - top);
         params.gravity = Gravity.CENTER;
         activity.contourOverlay.setLayoutParams(params);
      }
   }
}
