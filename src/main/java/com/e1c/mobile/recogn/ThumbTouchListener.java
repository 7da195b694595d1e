/*
 * Touch handler for filter views. Pressing a view whose id differs from currentPage.pageIndex
 * makes it the selected view, stores its id there and calls native extractDocumentEx with filters
 * at that index. Release or cancel hides the filter panel. A down event is always consumed.
 */
package com.e1c.mobile.recogn;

import android.view.MotionEvent;
import android.view.View;

public final class ThumbTouchListener implements View.OnTouchListener {
   public final CaptureActivity activity;

   public ThumbTouchListener(CaptureActivity activity) {
      super();
      this.activity = activity;
   }

   @Override  // android.view.View$OnTouchListener
   public final boolean onTouch(View v, MotionEvent event) {
      CaptureActivity activity = this.activity;
      int action = event.getAction();
      boolean handled = false;
      if(action == MotionEvent.ACTION_DOWN) {
         // The static rotating flag blocks re-entry while an extraction runs; it is reset even
         // when the extraction throws.
         if(activity.currentPage.pageIndex != v.getId() && !CaptureActivity.rotating) {
            CaptureActivity.rotating = true;
            try {
               activity.selectedFilterView.setSelected(false);
               activity.selectedFilterView.setAlpha(0.6f);
               activity.selectedFilterView = v;
               activity.selectedFilterView.setSelected(true);
               activity.selectedFilterView.setAlpha(1.0f);
               activity.currentPage.pageIndex = v.getId();
               long nativeHandle = activity.nativeHandle;
               Gallery$Item page = activity.currentPage;
               // (pageCount + stage) % 4 keeps non-negative sums in 0..3; for example 3 + 2 gives
               // 1.
               CaptureActivity.extractDocumentEx(nativeHandle, page.corners, (page.pageCount + page.stage) % 4, activity.filters[page.pageIndex]);
            }
            catch(Exception e) {
               e.printStackTrace();
            }

            CaptureActivity.rotating = false;
            return true;
         }

         return true;
      }

      if(event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
         return handled;
      }

      activity.hideFilterPanel();
      return true;
   }
}
