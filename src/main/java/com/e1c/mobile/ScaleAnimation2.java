/*
 * Scales an IView between start and end factors on each axis as an Android Animation by writing a
 * scale matrix into the Transformation, and reports completion to native code through a handle.
 * The three-argument getTransformation stores the scale factor used for the pivot, then delegates
 * to the framework, which calls applyTransformation.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class ScaleAnimation2 extends Animation implements NativeAnimation {
    /**
     * A single PointF shared by every instance and overwritten from the view on each frame.
     */
    public static final PointF pivot = new PointF();
    public float fromScaleX;
    public float toScaleX;
    public float fromScaleY;
    public float toScaleY;
    public IView view;
    public long nativeHandle;
    public float currentScaleX;
    public float currentScaleY;
    public float scaleFactor;

    @Override
    public final void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public final int getAnimationKind() {
        // Kind code 64 for scale.
        return 64;
    }

    @Override
    public final boolean getTransformation(long currentTime, Transformation outTransformation,
                                           float scaleFactor) {
        this.scaleFactor = scaleFactor;
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        PointF pv = pivot;
        this.view.getPivot(pv);
        float sx;
        // When both ends are 1, the axis is pinned to exactly 1 without interpolation; the Y axis
        // below does the same.
        if (this.toScaleX == 1.0F && this.fromScaleX == 1.0F)
            sx = 1.0F;
        else
            sx = Easing.Interpolation.interpolate(this.toScaleX, this.fromScaleX, interpolatedTime,
                    this.fromScaleX);

        float sy;
        if (this.toScaleY == 1.0F && this.fromScaleY == 1.0F)
            sy = 1.0F;
        else
            sy = Easing.Interpolation.interpolate(this.toScaleY, this.fromScaleY, interpolatedTime,
                    this.fromScaleY);

        // As in RotateAnimation2, the pivot is scaled by the stored scale factor, for example (40,20)
        // at 0.25 gives (10,5).
        if (pv.x != 0.0F || pv.y != 0.0F) {
            t.getMatrix().setScale(sx, sy, pv.x * this.scaleFactor,
                    pv.y * this.scaleFactor);
        } else {
            t.getMatrix().setScale(sx, sy);
        }

        // The last applied factors are kept after the matrix is set.
        this.currentScaleX = sx;
        this.currentScaleY = sy;
    }

    @Override
    public boolean isColorAnimation() {
        return false;
    }

    @Override
    public final void onAnimationEnd(AnimationSet set, boolean cancelled) {
        if (this.nativeHandle != 0L) {
            // set.view must be a View for this cast; both scale properties are set to the
            // AnimationSet's targets before native code is told, and the handle is cleared so this
            // runs only once.
            View target = (View) set.view;
            target.setScaleX(set.targetScaleX);
            target.setScaleY(set.targetScaleY);
            UIView.NativeOnAnimationEnd(this.nativeHandle, cancelled);
            this.nativeHandle = 0L;
        }

    }
}
