/*
 * Animates a view's background from one ARGB color to another and pushes every intermediate color
 * to the view on each frame. It reports the end to native code through the handle it is given.
 */
package com.e1c.mobile;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class ColorAnimation extends Animation implements NativeAnimation {
    public final int fromColor;
    public int currentColor;
    public final int toColor;
    public long nativeHandle;
    public final IView view;

    public ColorAnimation(final int fromColor, final int toColor, final IView view) {
        this.fromColor = fromColor;
        this.currentColor = fromColor;
        this.toColor = toColor;
        this.view = view;
        // The start color is not applied before the animation actually begins.
        this.setFillBefore(false);
    }

    @Override
    public void setNativeHandle(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public boolean isColorAnimation() {
        return true;
    }

    @Override
    public void onAnimationEnd(final AnimationSet animationSet, final boolean cancelled) {
        // The handle is zeroed after the first report, so a repeated end call neither resets the
        // color nor notifies native code again; the set's stored background color is put back
        // before notifying.
        if (this.nativeHandle != 0L) {
            animationSet.view.setBackgroundColor(animationSet.backgroundColor);
            UIView.NativeOnAnimationEnd(this.nativeHandle, cancelled);
            this.nativeHandle = 0L;
        }
    }

    // Interpolates every ARGB channel separately
    @Override
    public void applyTransformation(final float interpolatedTime, final Transformation transformation) {
        final int fromColor = this.fromColor;
        // Alpha uses the unsigned shift because the top byte lands in the sign bit, and the other
        // channels are masked to one byte. From 0xFF000000 to 0xFFFFFFFF at time 0.5, each color
        // channel gives (255 - 0) * 0.5 + 0 = 127.5, truncated to 127.
        final int fromAlpha = fromColor >>> 24;
        final int fromRed = fromColor >> 16 & 0xFF;
        final int fromGreen = fromColor >> 8 & 0xFF;
        final int fromBlue = fromColor & 0xFF;
        final int toColor = this.toColor;
        this.currentColor = Color.argb((int)(((toColor >>> 24) - fromAlpha) * interpolatedTime + fromAlpha), (int)(((toColor >> 16 & 0xFF) - fromRed) * interpolatedTime + fromRed), (int)(((toColor >> 8 & 0xFF) - fromGreen) * interpolatedTime + fromGreen), (int)(((toColor & 0xFF) - fromBlue) * interpolatedTime + fromBlue));
        this.view.setBackgroundColor(this.currentColor);
    }

    @Override
    public int getAnimationKind() {
        return 2;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
