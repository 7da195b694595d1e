/*
 * Rotates an IView between two angles as an Android Animation by writing a rotation matrix into
 * the Transformation, and reports completion to native code through a handle. The framework's
 * two-argument getTransformation calls applyTransformation, so the scale factor stored by the
 * three-argument overload is in place for each frame.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class RotateAnimation2 extends Animation implements NativeAnimation {
    /**
     * A single PointF shared by every instance; applyTransformation fills it from the view before
     * reading it, so it carries nothing between frames.
     */
    public static final PointF pivot = new PointF();
    public float fromRotation;
    public float toRotation;
    public IView view;
    public long nativeHandle;
    public float currentRotation;
    public float scaleFactor;

    @Override
    public final void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public final int getAnimationKind() {
        // Kind code 32 for rotation, beside 16 for position and 64 for scale.
        return 32;
    }

    @Override
    public final boolean getTransformation(long currentTime, Transformation outTransformation,
                                           float scaleFactor) {
        // Stores the scale factor so that applyTransformation can scale the pivot with it.
        this.scaleFactor = scaleFactor;
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        float startAngle = this.fromRotation;
        float endAngle = this.toRotation;
        float angle = Easing.Interpolation.interpolate(endAngle, startAngle, interpolatedTime, startAngle);
        PointF pv = pivot;
        // getPivot writes into the shared point, so the pivot is read fresh on every frame.
        this.view.getPivot(pv);
        // A pivot of (0,0) rotates around the origin; otherwise the pivot is multiplied by the
        // stored scale factor, for example pivot (100,50) at 0.5 gives (50,25).
        if (pv.x != 0.0F || pv.y != 0.0F) {
            t.getMatrix().setRotate(angle, pv.x * this.scaleFactor,
                    pv.y * this.scaleFactor);
        } else {
            t.getMatrix().setRotate(angle);
        }

        // The last applied angle is kept after the matrix is set.
        this.currentRotation = angle;
    }

    @Override
    public boolean isColorAnimation() {
        return false;
    }

    @Override
    public final void onAnimationEnd(AnimationSet set, boolean cancelled) {
        if (this.nativeHandle != 0L) {
            ((View) set.view).setRotation(set.targetRotation);
            UIView.NativeOnAnimationEnd(this.nativeHandle, cancelled);
            this.nativeHandle = 0L;
        }

    }
}
