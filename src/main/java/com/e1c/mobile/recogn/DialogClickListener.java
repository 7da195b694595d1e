/*
 * Button handler for the activity's dialogs. Every click dismisses the dialog and clears
 * activity.dialog, then acts by mode. Mode 0 sets reviewing and switches to mode 1. Mode 2 deletes
 * the selected page, moves currentPage to the new selection and scrolls to it, and returns to mode
 * 1 once one page or none remains.
 */
package com.e1c.mobile.recogn;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final CaptureActivity activity;

   public DialogClickListener(CaptureActivity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   @Override  // android.content.DialogInterface$OnClickListener
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      switch(this.mode) {
         case 0: {
            this.activity.dialog = null;
            this.activity.reviewing = true;
            this.activity.setMode(1);
            return;
         }
         case 1: {
            this.activity.dialog = null;
            return;
         }
         case 2: {
            this.activity.dialog = null;
            int selectedIndex = this.activity.pages.selectedIndex;
            // -1 means nothing is selected; then nothing is removed, but the page-count check
            // below still runs.
            if(selectedIndex != -1) {
               this.activity.pages.removeItem(selectedIndex);
               Gallery$Item item = null;
               // The selection is read after removeItem. If selection is off or nothing is
               // selected, currentPage becomes null.
               if(this.activity.pages.selectable && this.activity.pages.selectedIndex != -1) {
                  item = this.activity.pages.items.get(this.activity.pages.selectedIndex);
               }

               this.activity.currentPage = item;
               if(this.activity.currentPage != null) {
                  this.activity.thumbnailList.scrollToPosition(this.activity.pages.items.indexOf(this.activity.currentPage));
               }
            }

            if(this.activity.pages.items.size() <= 1) {
               this.activity.setMode(1);
            }

            return;
         }
         default: {
            this.activity.dialog = null;
         }
      }
   }
}
