/*
 * Animates a view's border color from startColor to endColor by interpolating each ARGB channel on
 * every frame and pushing the result to the IView. When the animation ends it applies the
 * AnimationSet's final border color and reports completion to native code through the stored
 * handle.
 */
package com.e1c.mobile;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class BorderColorAnimation extends Animation implements NativeAnimation {
	public final int startColor;
	public final int endColor;
	public final IView view;
	public int currentColor;
	public long nativeHandle;

	public BorderColorAnimation(int start, int end, IView view) {
		startColor = start;
		// currentColor starts at the start color, so it holds a valid value before the first frame
		// runs.
		currentColor = startColor;
		endColor = end;
		this.view = view;
		setFillBefore(false);
	}

	@Override
	public final boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public final boolean willChangeBounds() {
		return true;
	}

	@Override
	public final boolean isColorAnimation() {
		return true;
	}

	@Override
	public final int getAnimationKind() {
		return 4;
	}

	@Override
	public final void applyTransformation(float normalizedTime, Transformation transformation) {
		// Alpha uses an unsigned shift, so it lands in 0..255 without a mask; the other channels
		// are masked to one byte.
		int startA = (startColor >>> 24);
		int startR = (startColor >> 16) & 255;
		int startG = (startColor >> 8) & 255;
		int startB = (startColor) & 255;
		int endA = (endColor >>> 24);
		int endR = (endColor >> 16) & 255;
		int endG = (endColor >> 8) & 255;
		int endB = (endColor) & 255;
		// Each channel is start plus the difference times the fraction, truncated toward zero:
		// alpha going from 0 to 255 at time 0.5 gives 127.
		currentColor = Color.argb((int) (startA + (endA - startA) * normalizedTime),
				(int) (startR + (endR - startR) * normalizedTime),
				(int) (startG + (endG - startG) * normalizedTime),
				(int) (startB + (endB - startB) * normalizedTime));
		view.setBorderColor(currentColor);
	}

	@Override
	public final void setNativeHandle(long handle) {
		nativeHandle = handle;
	}

	@Override
	public final void onAnimationEnd(AnimationSet animationSet, boolean cancelled) {
		if (nativeHandle != 0) {
			animationSet.view.setBorderColor(animationSet.borderColor);
			UIView.NativeOnAnimationEnd(nativeHandle, cancelled);
			// Clearing the handle after reporting makes any repeated end call do nothing.
			nativeHandle = 0;
		}
	}
}
