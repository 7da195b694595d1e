/*
 * Turns gestures recognised by a GestureDetector into actions on one image view, casting target to
 * ContourImageView when kind is 0 and to PinchImageView otherwise. A double tap in idle state
 * starts an animated zoom, and a fling cancels any running fling and starts a new FlingRunnable.
 * Long presses and confirmed single taps are forwarded to the view's own click handling.
 */
package com.e1c.mobile.recogn;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.e1c.mobile.PinchImageView;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    // 0: target is a ContourImageView, otherwise a PinchImageView.
    public final int kind;
    public final ImageView target;

    public GestureListener(ImageView target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        switch (this.kind) {
            case 0:
                ContourImageView view = (ContourImageView) this.target;
                // Zoom is offered only in state 0, so a double tap during a drag, scale or fling
                // does nothing. A scale of exactly 1 goes to 3 and any other scale returns to 1
                // (for example, 2.0 zooms out to 1.0), with the tap point as the zoom focus.
                if (view.state == 0) {
                    float scale = view.currentScale == 1.0f ? 3.0f : 1.0f;
                    view.postOnAnimation(new AnimatedZoom(view, scale, e.getX(), e.getY(), false));
                    return true;
                }
                return false;
            default:
                PinchImageView view2 = (PinchImageView) this.target;
                if (view2.state == 0) {
                    float scale2 = view2.currentScale == 1.0f ? 3.0f : 1.0f;
                    view2.postOnAnimation(new AnimatedZoom(view2, scale2, e.getX(), e.getY(), false));
                    return true;
                }
                return false;
        }
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        // Returning false leaves the double tap's intermediate events unhandled, so onDoubleTap
        // alone reacts to a double tap.
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (this.kind) {
            case 0:
                ContourImageView view = (ContourImageView) this.target;
                FlingRunnable runnable = view.fling;
                // The previous fling is stopped and its owner put back to state 0 before the new
                // one is built; a null scroller means that fling has already ended.
                if (runnable != null && runnable.scroller != null) {
                    ContourImageView.setState((ContourImageView) runnable.owner, 0);
                    runnable.scroller.forceFinished(true);
                }
                // The new runnable is stored in view.fling so the next fling or touch-down can
                // cancel it, and its constructor moves the view into the fling state.
                view.postOnAnimation(view.fling = new FlingRunnable(view, view.getContext(), (int) velocityX, (int) velocityY));
                return super.onFling(e1, e2, velocityX, velocityY);
            default:
                PinchImageView view2 = (PinchImageView) this.target;
                FlingRunnable runnable2 = view2.fling;
                if (runnable2 != null && runnable2.scroller != null) {
                    PinchImageView.setState((PinchImageView) runnable2.owner, 0);
                    runnable2.scroller.forceFinished(true);
                }
                view2.postOnAnimation(view2.fling = new FlingRunnable(view2, view2.getContext(), (int) velocityX, (int) velocityY));
                return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        switch (this.kind) {
            case 0:
                ((ContourImageView) this.target).performLongClick();
                return;
            default:
                ((PinchImageView) this.target).performLongClick();
                return;
        }
    }

    /**
     * The detector calls this only after ruling out a double tap, so the first tap of a zoom
     * double tap does not also fire the view's click.
     */
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        switch (this.kind) {
            case 0:
                return ((ContourImageView) this.target).performClick();
            default:
                return ((PinchImageView) this.target).performClick();
        }
    }
}
