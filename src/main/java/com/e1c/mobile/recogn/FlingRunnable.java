/*
 * Animates a fling of an image across its view. A constructor reads the current translation from
 * the view's matrix, computes how far the image may travel, and starts an OverScroller. run() is
 * then posted on each animation frame and moves the matrix by the distance the scroller advanced
 * since the previous frame. The two constructors and the two run() branches do the same work for
 * the two view classes. Each constructor puts its view into a fling state (4 for ContourImageView,
 * 3 for PinchImageView), which goes back to 0 when a later fling cancels it or, for
 * ContourImageView, when a touch-down does.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.OverScroller;

import com.e1c.mobile.PinchImageView;

/**
 * One runnable serves the flings of two view classes, chosen by mode; owner is cast by that mode,
 * so never read it without checking mode first.
 */
public final class FlingRunnable implements Runnable {
    // 0: fling of a ContourImageView, 1: fling of a PinchImageView.
    public final int mode;
    public final Object owner;
    public int startX;
    public int startY;
    /**
     * run() sets this to null once the fling is over, and callers that cancel a fling test it for
     * null before calling forceFinished.
     */
    public OverScroller scroller;

    public FlingRunnable(ContourImageView view, Context context, int velocityX, int velocityY) {
        this.mode = 0;
        this.owner = view;
        ContourImageView.setState(view, 4);
        this.scroller = new OverScroller(context);
        Matrix matrix = view.matrix;
        float[] values = view.matrixValues;
        matrix.getValues(values);
        // Indices 2 and 5 of the Matrix value array are the X and Y translation, that is, where
        // the image's left and top edges currently sit in view pixels.
        int initialX = (int) values[2];
        int initialY = (int) values[5];
        int minX = initialX;
        int maxX;
        // When the scaled image is wider than the view, it may slide until its right edge meets
        // the view's right edge; for example, view 1000 and image 1500 give x in [-500, 0].
        // Otherwise min and max both equal the current x, so horizontal velocity moves nothing.
        if (ContourImageView.getImageWidth(view) > view.viewWidth) {
            minX = view.viewWidth - ((int) ContourImageView.getImageWidth(view));
            maxX = 0;
        } else {
            maxX = initialX;
        }
        int minY = initialY;
        int maxY;
        if (ContourImageView.getImageHeight(view) > view.viewHeight) {
            minY = view.viewHeight - ((int) ContourImageView.getImageHeight(view));
            maxY = 0;
        } else {
            maxY = initialY;
        }
        this.scroller.fling(initialX, initialY, velocityX, velocityY, minX, maxX, minY, maxY);
        this.startX = initialX;
        this.startY = initialY;
    }

    public FlingRunnable(PinchImageView view, Context context, int velocityX, int velocityY) {
        this.mode = 1;
        this.owner = view;
        // State 3 is this view class's fling state, the counterpart of state 4 in the
        // ContourImageView constructor.
        PinchImageView.setState(view, 3);
        this.scroller = new OverScroller(context);
        Matrix matrix = view.matrix;
        float[] values = view.matrixValues;
        matrix.getValues(values);
        int initialX = (int) values[2];
        int initialY = (int) values[5];
        int minX = initialX;
        int maxX;
        if (PinchImageView.getImageWidth(view) > view.viewWidth) {
            minX = view.viewWidth - ((int) PinchImageView.getImageWidth(view));
            maxX = 0;
        } else {
            maxX = initialX;
        }
        int minY = initialY;
        int maxY;
        if (PinchImageView.getImageHeight(view) > view.viewHeight) {
            minY = view.viewHeight - ((int) PinchImageView.getImageHeight(view));
            maxY = 0;
        } else {
            maxY = initialY;
        }
        this.scroller.fling(initialX, initialY, velocityX, velocityY, minX, maxX, minY, maxY);
        this.startX = initialX;
        this.startY = initialY;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // A finished scroller is dropped so later cancellations see no fling in progress,
                // and the runnable is not posted again.
                if (this.scroller.isFinished()) {
                    this.scroller = null;
                    return;
                }
                if (this.scroller.computeScrollOffset()) {
                    ContourImageView view1 = (ContourImageView) this.owner;
                    // The matrix already holds the earlier steps, so only the movement since the
                    // previous frame is added; startX and startY then advance to the scroller's
                    // current position.
                    view1.matrix.postTranslate(this.scroller.getCurrX() - this.startX, this.scroller.getCurrY() - this.startY);
                    this.startX = this.scroller.getCurrX();
                    this.startY = this.scroller.getCurrY();
                    // The translation passes through fixTranslation before the matrix is handed to
                    // setImageMatrix, and the runnable reposts itself for the next frame until the
                    // scroller finishes.
                    view1.fixTranslation();
                    view1.setImageMatrix(view1.matrix);
                    view1.postOnAnimation(this);
                    return;
                }
                // When computeScrollOffset reports no further movement, the runnable stops without
                // clearing scroller.
                return;
            case 1:
                // This is the same per-frame step as case 0, applied to a PinchImageView.
                if (this.scroller.isFinished()) {
                    this.scroller = null;
                    return;
                }
                if (this.scroller.computeScrollOffset()) {
                    PinchImageView view2 = (PinchImageView) this.owner;
                    view2.matrix.postTranslate(this.scroller.getCurrX() - this.startX, this.scroller.getCurrY() - this.startY);
                    this.startX = this.scroller.getCurrX();
                    this.startY = this.scroller.getCurrY();
                    view2.fixTranslation();
                    view2.setImageMatrix(view2.matrix);
                    view2.postOnAnimation(this);
                    return;
                }
                return;
        }
    }
}
