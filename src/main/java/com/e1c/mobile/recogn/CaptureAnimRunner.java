/*
 * Runs one of two UI steps on the activity, chosen by mode. Mode 0 fades out the message view. Any
 * other mode refreshes the current page's thumbnail, then turns the last preview JPEG into an
 * ImageView overlay the size of the preview. The overlay is rotated to match the display and
 * animated shrinking toward the current page's thumbnail in the list; ViewRemovalAnimationListener
 * receives the end of the animation.
 */
package com.e1c.mobile.recogn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class CaptureAnimRunner implements Runnable {
   /**
    * 0 fades the message; any other value runs the capture animation.
    */
   public final int mode;
   public final CaptureActivity activity;

   public CaptureAnimRunner(CaptureActivity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   @Override  // java.lang.Runnable
   public final void run() {
      int mode = this.mode;
      CaptureActivity activity = this.activity;
      switch(mode) {
         case 0: {
            View messageView = activity.messageView;
            if(messageView != null) {
               // The fade lasts activity.animMs, and OverlayAnimatorListener receives its events.
               messageView.animate().alpha(0.0f).setDuration(activity.animMs).setListener(new OverlayAnimatorListener(activity));
            }
            return;
         }
         default: {
            activity.pages.notifyItemChanged(activity.pages.items.indexOf(activity.currentPage));
            // Skipped while an earlier overlay is still set or before any preview frame has
            // produced a JPEG.
            if(activity.imageOverlay == null && activity.cameraController.lastJpeg != null) {
               Rect bounds = new Rect();
               // The hit rect is the preview's bounds in its parent's coordinates; it sets the
               // overlay's size and the animation's start point.
               activity.previewView.getHitRect(bounds);
               byte[] lastJpeg = activity.cameraController.lastJpeg;
               Bitmap bmp = BitmapFactory.decodeByteArray(lastJpeg, 0, lastJpeg.length);
               BitmapDrawable drawable = new BitmapDrawable(bmp);
               drawable.setTargetDensity(bmp.getDensity());
               // When preview and bitmap have different orientations, or either is square, the
               // bitmap width maps onto the preview height; otherwise onto the preview width.
               // Example: a 1920x1080 bitmap in 1080x1920 bounds gives 1920 / 1920 = 1.
               float scale = ((float)((bounds.width() <= bounds.height() || bmp.getWidth() <= bmp.getHeight()) && (bounds.width() >= bounds.height() || bmp.getWidth() >= bmp.getHeight()) ? bounds.height() : bounds.width())) / ((float)bmp.getWidth());
               activity.imageOverlay = new ImageView(activity.getApplicationContext());
               activity.imageOverlay.setBackgroundColor(Color.TRANSPARENT);
               activity.imageOverlay.setImageDrawable(drawable);
               activity.imageOverlay.setScaleType(ImageView.ScaleType.MATRIX);

               Matrix matrix = new Matrix();
               // quarter turns of the captured image for each display rotation
               switch(activity.displayRotation) {
                  case 1: {
                     matrix.setRotate(90.0f * 0);
                     break;
                  }
                  case 2: {
                     matrix.setRotate(90.0f * 3);
                     break;
                  }
                  case 3: {
                     matrix.setRotate(90.0f * 2);
                     break;
                  }
                  default: {
                     matrix.setRotate(90.0f * 1);
                     break;
                  }
               }
               RectF source = new RectF(0.0f, 0.0f, ((float)bmp.getWidth()), ((float)bmp.getHeight()));
               // Rotation moves the image off the origin. Mapping the source rect finds the new
               // top-left corner, and translating by its negative, times scale, brings it back.
               // Example: rotating 1920x1080 by 90 gives left -1080 and top 0, so the image shifts
               // right by 1080 * scale.
               if(!matrix.isIdentity()) {
                  RectF rotated = new RectF();
                  matrix.mapRect(rotated, source);
                  matrix.postTranslate(-rotated.left * scale, -rotated.top * scale);
               }
               // preScale applies before the rotation, which is why the translation above is
               // already multiplied by scale.
               matrix.preScale(scale, scale);
               activity.imageOverlay.setImageMatrix(matrix);
               Rect listBounds = new Rect();
               activity.thumbnailList.getHitRect(listBounds);
               LinearLayoutManager layoutManager = (LinearLayoutManager)activity.thumbnailList.getLayoutManager();
               int index = activity.pages.items.indexOf(activity.currentPage);
               int targetX;
               int targetY;
               // The target is the centre of the current page's thumbnail. Each item's length
               // along the list is taken to equal the list's thickness. Example: a horizontal list
               // 120 high at left 0, index 2, no scroll: targetX = 0 + 240 + 60 = 300.
               if(layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                  int itemSize = listBounds.height();
                  // When the layout is reversed, the first item's centre plus padding is used
                  // and index is ignored.
                  if(layoutManager.getReverseLayout()) {
                     targetX = listBounds.left + itemSize / 2 - activity.thumbnailList.computeHorizontalScrollOffset() + activity.thumbnailList.getPaddingLeft();
                  }
                  else {
                     targetX = listBounds.left + itemSize * index + itemSize / 2 - activity.thumbnailList.computeHorizontalScrollOffset();
                  }
                  targetY = listBounds.centerY();
               }
               else {
                  int itemSize = listBounds.width();
                  if(layoutManager.getReverseLayout()) {
                     targetY = listBounds.top + itemSize / 2 - activity.thumbnailList.computeVerticalScrollOffset() + activity.thumbnailList.getPaddingTop();
                  }
                  else {
                     targetY = listBounds.top + itemSize * index + itemSize / 2 - activity.thumbnailList.computeVerticalScrollOffset();
                  }
                  targetX = listBounds.centerX();
               }

               // Offset from the preview centre to the thumbnail centre; it becomes the end delta
               // of the TranslateAnimation.
               float dx = ((float)targetX) - bounds.centerX();
               float dy = ((float)targetY) - bounds.centerY();
               // Shrinks to 5% around the overlay's centre over 500 ms. The move starts 100 ms in
               // and lasts 400 ms, so both end together.
               Animation shrink = new ScaleAnimation(1.0f, 0.05f, 1.0f, 0.05f, ((float)bounds.width()) / 2.0f, ((float)bounds.height()) / 2.0f);
               shrink.setDuration(500);
               Animation move = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, dx, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, dy);
               move.setStartOffset(100);
               move.setDuration(400);
               // true makes the set's linear interpolator apply to both child animations.
               AnimationSet set = new AnimationSet(true);
               set.setInterpolator(new LinearInterpolator());
               set.addAnimation(shrink);
               set.addAnimation(move);
               set.setAnimationListener(new ViewRemovalAnimationListener(activity));
               RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
               // CENTER_IN_PARENT centres the overlay in its RelativeLayout parent, which
               // lines it up with the preview bounds used above.
               params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
               activity.overlayHost.addView(activity.imageOverlay, params);
               activity.imageOverlay.startAnimation(set);
            }

            return;
         }
      }
   }
}
