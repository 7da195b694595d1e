/*
 * Cancel handler for the activity's dialog. Whatever mode it is built with, cancelling only drops
 * the activity's reference to the dialog.
 */
package com.e1c.mobile.recogn;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   /**
    * Both branches of onCancel do the same thing, so this value changes nothing.
    */
   public final int mode;
   public final CaptureActivity activity;

   public DialogCancelListener(CaptureActivity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   @Override  // android.content.DialogInterface$OnCancelListener
   public final void onCancel(DialogInterface dialog) {
      int mode = this.mode;
      CaptureActivity activity = this.activity;
      switch(mode) {
         case 0: {
            activity.dialog = null;
            return;
         }
         default: {
            activity.dialog = null;
            return;
         }
      }
   }
}
