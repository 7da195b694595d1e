/*
 * Comparator used with Collections.min in CameraController.openCamera, so the size ranked first
 * becomes the picture size. Areas are multiplied as longs so that large sizes cannot overflow an
 * int.
 */
package com.e1c.mobile.recogn;

import android.hardware.Camera;

import java.util.Comparator;

public final class PreviewSizeComparator implements Comparator<Camera.Size> {
   /**
    * Height over width of the camera's current picture size.
    */
   public final double targetRatio;

   public PreviewSizeComparator(double ratio) {
      super();
      this.targetRatio = ratio;
   }

   @Override
   public final int compare(Camera.Size first, Camera.Size second) {
      // sizes over 5500 px rank last, smallest first; sizes under 1500 px rank next, largest first;
      // the rest are ordered by closeness to the target aspect ratio
      int firstHuge = first.width <= 5500 && first.height <= 5500 ? 0 : 1;
      int secondHuge = second.width <= 5500 && second.height <= 5500 ? 0 : 1;
      if(firstHuge == secondHuge) {
         if(firstHuge > 0) {
            return Long.signum(((long)first.width) * ((long)first.height) - ((long)second.width) * ((long)second.height));
         }

         int firstSmall = first.width < 1500 && first.height < 1500 ? 1 : 0;
         int secondSmall = second.width < 1500 && second.height < 1500 ? 1 : 0;
         if(firstSmall == secondSmall) {
            if(firstSmall > 0) {
               return -Long.signum(((long)first.width) * ((long)first.height) - ((long)second.width) * ((long)second.height));
            }

            double firstDiff = first.height / Math.max(first.width, 1.0) - this.targetRatio;
            double secondDiff = second.height / Math.max(second.width, 1.0) - this.targetRatio;
            // Example: with target 0.75, 4000x3000 differs by 0 and 4000x2250 by -0.1875 (0.035
            // squared), so 4000x3000 ranks first. The cast of signum gives -1, 0 or 1.
            return (int)Math.signum(firstDiff * firstDiff - secondDiff * secondDiff);
         }

         return firstSmall - secondSmall;
      }

      return firstHuge - secondHuge;
   }
}
