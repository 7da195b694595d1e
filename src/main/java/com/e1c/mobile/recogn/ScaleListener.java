/*
 * Connects a ScaleGestureDetector to one image view, cast to ContourImageView when kind is 0 and
 * to PinchImageView otherwise. Scale begin puts the view into its scaling state, and each scale
 * step is passed to the view's scaleImage with the gesture focus. Scale end returns the view to
 * state 0 and animates the zoom back into the range 1 to 3 when the pinch left it outside that
 * range.
 */
package com.e1c.mobile.recogn;

import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.e1c.mobile.PinchImageView;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    // 0: target is a ContourImageView, otherwise a PinchImageView.
    public final int kind;
    public final ImageView target;

    public ScaleListener(ImageView target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        boolean corrected = true;
        switch (this.kind) {
            case 0:
                ((ContourImageView) this.target).scaleImage(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), true);
                break;
            default:
                ((PinchImageView) this.target).scaleImage(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), true);
                break;
        }
        return corrected;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        boolean result = true;
        switch (this.kind) {
            case 0:
                // State 3 for ContourImageView and state 2 for PinchImageView mark scaling, and
                // ImageTouchListener skips its pan and drag handling in state 3.
                ContourImageView.setState((ContourImageView) this.target, 3);
                break;
            default:
                PinchImageView.setState((PinchImageView) this.target, 2);
                break;
        }
        return result;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        switch (this.kind) {
            case 0:
                super.onScaleEnd(scaleGestureDetector);
                ContourImageView view = (ContourImageView) this.target;
                ContourImageView.setState(view, 0);
                float scale = view.currentScale;
                boolean corrected = false;
                // Clamps the final scale, zooming around the view centre; for example, a pinch
                // ending at 3.6 animates to 3.0 and one ending at 0.8 animates to 1.0. A scale
                // already within [1, 3] is left unchanged.
                if (scale > 3.0f) {
                    scale = 3.0f;
                    corrected = true;
                } else if (scale < 1.0f) {
                    scale = 1.0f;
                    corrected = true;
                }
                if (corrected) {
                    view.postOnAnimation(new AnimatedZoom(view, scale, view.viewWidth / 2.0f, view.viewHeight / 2.0f, true));
                    return;
                }
                return;
            default:
                // Applies the same clamping as the ContourImageView branch, for a PinchImageView.
                super.onScaleEnd(scaleGestureDetector);
                PinchImageView view2 = (PinchImageView) this.target;
                PinchImageView.setState(view2, 0);
                float scale2 = view2.currentScale;
                boolean corrected2 = false;
                if (scale2 > 3.0f) {
                    scale2 = 3.0f;
                    corrected2 = true;
                } else if (scale2 < 1.0f) {
                    scale2 = 1.0f;
                    corrected2 = true;
                }
                if (corrected2) {
                    view2.postOnAnimation(new AnimatedZoom(view2, scale2, view2.viewWidth / 2.0f, view2.viewHeight / 2.0f, true));
                    return;
                }
                return;
        }
    }
}
