/*
 * Animates a zoom by posting itself to the view once a frame until 500 ms have passed. Each step
 * interpolates the scale and the view position of one fixed image point. It scales the view about
 * where that point is now, then translates so the point lands on its interpolated position,
 * gliding the focus to the centre. The constructor puts the view into its animating state and the
 * last step returns it to state 0. Both branches do the same steps on different view classes.
 */
package com.e1c.mobile.recogn;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.e1c.mobile.PinchImageView;

/**
 * Zooms a view to targetScale over 500 ms, one step a frame, while the focus point moves to the
 * centre of the view. kind selects the view class, as in GestureListener.
 */
public final class AnimatedZoom implements Runnable {
    // 0: target is a ContourImageView, otherwise a PinchImageView.
    public final int kind;
    public final ImageView target;
    /**
     * Taken from uptimeMillis, the clock run reads, so wall-clock changes do not affect progress.
     */
    public final long startTime;
    public final float startScale;
    public final float targetScale;
    public final boolean stretchToSuper;
    // The focus in image coordinates, with its start and end positions on the view.
    public final PointF imagePoint = new PointF();
    public final PointF startPoint = new PointF();
    public final PointF endPoint = new PointF();
    public final PointF currentPoint = new PointF();
    public final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    public AnimatedZoom(ContourImageView view, float targetScale, float focusX, float focusY, boolean stretchToSuper) {
        this.kind = 0;
        this.target = view;
        // ContourImageView animates in state 5.
        ContourImageView.setState(view, 5);
        this.startTime = SystemClock.uptimeMillis();
        this.startScale = view.currentScale;
        this.targetScale = targetScale;
        this.stretchToSuper = stretchToSuper;
        // The focus is held in image coordinates, so it stays the same spot of the picture while
        // the matrix changes; startPoint is that spot mapped back onto the view.
        view.viewToImage(focusX, focusY, false, this.imagePoint);
        ContourImageView.imageToView(view, this.imagePoint.x, this.imagePoint.y, this.startPoint);
        // The focus ends at the view centre, e.g. (540, 960) for a 1080x1920 view.
        this.endPoint.set(view.viewWidth / 2.0f, view.viewHeight / 2.0f);
    }

    public AnimatedZoom(PinchImageView view, float targetScale, float focusX, float focusY, boolean stretchToSuper) {
        this.kind = 1;
        this.target = view;
        // PinchImageView animates in state 4.
        PinchImageView.setState(view, 4);
        this.startTime = SystemClock.uptimeMillis();
        this.startScale = view.currentScale;
        this.targetScale = targetScale;
        this.stretchToSuper = stretchToSuper;
        view.viewToImage(focusX, focusY, false, this.imagePoint);
        PinchImageView.imageToView(view, this.imagePoint.x, this.imagePoint.y, this.startPoint);
        this.endPoint.set(view.viewWidth / 2.0f, view.viewHeight / 2.0f);
    }

    @Override
    public final void run() {
        // Elapsed time over 500 ms, clamped to 1, is reshaped by the accelerate-decelerate curve;
        // 250 ms gives 0.5, which the curve maps to 0.5.
        float t = this.interpolator.getInterpolation(Math.min(1.0f, (SystemClock.uptimeMillis() - this.startTime) / 500.0f));
        // Absolute scale for this frame; from 1 to 3 at t = 0.5 it is 2.
        float scale = this.startScale + t * (this.targetScale - this.startScale);
        float targetX = this.startPoint.x + t * (this.endPoint.x - this.startPoint.x);
        float targetY = this.startPoint.y + t * (this.endPoint.y - this.startPoint.y);
        switch (this.kind) {
            case 0:
                ContourImageView view = (ContourImageView) this.target;
                // The point's view position is taken before scaling so the zoom pivots where it is
                // now, and again after, since scaling moves it.
                ContourImageView.imageToView(view, this.imagePoint.x, this.imagePoint.y, this.currentPoint);
                // The factor is relative to the current scale: current 1.5 and wanted 2 give 2 /
                // 1.5 = 1.333.
                view.scaleImage(scale / view.currentScale, this.currentPoint.x, this.currentPoint.y, this.stretchToSuper);
                ContourImageView.imageToView(view, this.imagePoint.x, this.imagePoint.y, this.currentPoint);
                // Shifting by the difference puts the image point on its interpolated position
                // before fixTranslation runs.
                view.matrix.postTranslate(targetX - this.currentPoint.x, targetY - this.currentPoint.y);
                view.fixTranslation();
                view.setImageMatrix(view.matrix);
                // Below 1 the next frame continues the loop; at 1 the view goes back to state 0
                // and the runnable is not posted again.
                if (t < 1.0f) {
                    view.postOnAnimation(this);
                } else {
                    ContourImageView.setState(view, 0);
                }
                return;
            // Same steps for a PinchImageView, the class of every kind other than 0.
            default:
                PinchImageView view2 = (PinchImageView) this.target;
                PinchImageView.imageToView(view2, this.imagePoint.x, this.imagePoint.y, this.currentPoint);
                view2.scaleImage(scale / view2.currentScale, this.currentPoint.x, this.currentPoint.y, this.stretchToSuper);
                PinchImageView.imageToView(view2, this.imagePoint.x, this.imagePoint.y, this.currentPoint);
                view2.matrix.postTranslate(targetX - this.currentPoint.x, targetY - this.currentPoint.y);
                view2.fixTranslation();
                view2.setImageMatrix(view2.matrix);
                if (t < 1.0f) {
                    view2.postOnAnimation(this);
                } else {
                    PinchImageView.setState(view2, 0);
                }
                return;
        }
    }
}
