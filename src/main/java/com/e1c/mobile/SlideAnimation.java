/*
 * Animation that moves a SlidingPanel's panel view along the X axis on each frame. The position
 * comes from an eased value between the start and end offsets at the current interpolated time.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class SlideAnimation extends Animation {

    public final int variant;
    public final float endOffset;
    public final float startOffset;
    public final int inset;
    public final SlidingPanel owner;

    public SlideAnimation(SlidingPanel owner, float start, float end, int inset, int variant) {
        this.variant = variant;
        this.owner = owner;
        startOffset = start;
        endOffset = end;
        this.inset = inset;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        float x = Easing.Interpolation.interpolate(
                endOffset,
                startOffset,
                interpolatedTime,
                startOffset
        );
        // A left-aligned panel uses the offset as an absolute X. Otherwise it is shifted by the
        // root width minus inset.
        x += owner.isAlignedLeft() ? 0 : owner.rootView.getWidth() - inset;
        owner.panelView.setX(x);
    }
}
