/*
 * Moves an IView between a start and an end position as an Android Animation, and reports the end
 * to native code through a handle.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class PositionAnimation extends Animation implements NativeAnimation {
    public float endX;
    public float endY;
    public float startX;
    public float startY;
    public IView view;
    public long nativeHandle;
    public float currentX;
    public float currentY;

    @Override
    public final void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public final int getAnimationKind() {
        // 16 is this animation's kind code; RotateAnimation2 uses 32 and ScaleAnimation2 uses 64.
        return 16;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        // The start coordinate is also passed as the last argument of interpolate.
        this.currentX = Easing.Interpolation.interpolate(this.endX, this.startX, interpolatedTime, this.startX);
        currentY = Easing.Interpolation.interpolate(this.endY, this.startY, interpolatedTime, this.startY);
        // The position is set on the view directly and the Transformation is left untouched, which
        // matches willChangeTransformationMatrix returning false.
        this.view.setPosition(this.currentX, this.currentY);
    }

    @Override
    public boolean isColorAnimation() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public final void onAnimationEnd(AnimationSet set, boolean cancelled) {
        // A zero handle means the end was already reported or no handle was ever set, so the
        // report happens at most once per handle; the view is snapped to the AnimationSet's target
        // before native code is told.
        if (this.nativeHandle != 0L) {
            set.view.setPosition(set.targetX, set.targetY);
            UIView.NativeOnAnimationEnd(this.nativeHandle, cancelled);
            this.nativeHandle = 0L;
        }

    }
}
