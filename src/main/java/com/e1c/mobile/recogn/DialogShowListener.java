/*
 * Styles the activity's dialog when it appears. The positive button takes the accent colour; the
 * negative button takes the accent colour in mode 0 and red otherwise. layoutDialog then places it
 * at the device orientation minus the display rotation in degrees, normalised by normalizeAngle.
 */
package com.e1c.mobile.recogn;

import android.content.DialogInterface;
import android.graphics.Color;

public final class DialogShowListener implements DialogInterface.OnShowListener {
   public final int mode;
   public final CaptureActivity activity;

   public DialogShowListener(CaptureActivity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   @Override  // android.content.DialogInterface$OnShowListener
   public final void onShow(DialogInterface dialog) {
      CaptureActivity activity = null;
      final int mode = this.mode;
      switch(mode) {
         case 0: {
            activity = this.activity;
            activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.accentColor);
            activity.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.accentColor);
            // Example: device orientation 270 with display rotation 1 gives 270 - 90 = 180 before
            // normalisation.
            activity.layoutDialog(activity.dialog, activity.normalizeAngle(activity.deviceOrientation - activity.displayRotation * 90), true);
            return;
         }
         default: {
            activity = this.activity;
            activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.accentColor);
            activity.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
            activity.layoutDialog(activity.dialog, activity.normalizeAngle(activity.deviceOrientation - activity.displayRotation * 90), true);
            return;
         }
      }
   }
}
