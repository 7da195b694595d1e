/*
 * Animates a view's four edges between start and end values, writing the interpolated rectangle to
 * the IView on every frame. Callers fill the public start, end and current fields, since there is
 * no constructor. At the end it applies the AnimationSet's stored bounds and notifies native code
 * once through the handle.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class BoundsAnimation extends Animation implements NativeAnimation {
    public float startLeft;
    public float startTop;
    public float startRight;
    public float startBottom;
    public float endLeft;
    public float endTop;
    public float endRight;
    public float endBottom;
    public float currentLeft;
    public float currentTop;
    public float currentRight;
    public float currentBottom;
    public long nativeHandle;
    public IView view;


    @Override
    public final boolean willChangeTransformationMatrix() {
        return false;
    }


    @Override
    public final boolean isColorAnimation() {
        return false;
    }

    @Override
    public final int getAnimationKind() {
        return 8;
    }

    /**
     * Requests to fill after are ignored, so this call never changes that setting.
     */
    @Override
    public final void setFillAfter(boolean fillAfter) {
    }

    @Override
    public final void applyTransformation(float time, Transformation transformation) {
        if (this.startLeft != this.endLeft) {
            float end = this.endLeft;
            float start = this.startLeft;
            this.currentLeft = Easing.Interpolation.interpolate(end, start, time, start);
        }
        if (this.startTop != this.endTop) {
            float end = this.endTop;
            float start = this.startTop;
            this.currentTop = Easing.Interpolation.interpolate(end, start, time, start);
        }
        if (this.startRight != this.endRight) {
            float end = this.endRight;
            float start = this.startRight;
            this.currentRight = Easing.Interpolation.interpolate(end, start, time, start);
        }
        if (this.startBottom != this.endBottom) {
            float end = this.endBottom;
            float start = this.startBottom;
            this.currentBottom = Easing.Interpolation.interpolate(end, start, time, start);
        }
        view.setBounds(
                this.currentLeft, this.currentTop, this.currentRight, this.currentBottom);
    }

    @Override
    public final void setNativeHandle(long handle) {
        this.nativeHandle = handle;
    }

    @Override
    public final void onAnimationEnd(AnimationSet animationSet, boolean cancelled) {
        if (this.nativeHandle != 0) {
            // The final bounds come from the AnimationSet, not from this animation's end fields.
            animationSet.view.setBounds(
                    animationSet.left, animationSet.top, animationSet.right, animationSet.bottom);
            UIView.NativeOnAnimationEnd(this.nativeHandle, cancelled);
            // Zeroing the handle means a second end call neither resets the bounds nor notifies
            // native code again.
            this.nativeHandle = 0;
        }
    }
}
