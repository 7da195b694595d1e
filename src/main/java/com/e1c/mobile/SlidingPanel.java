package com.e1c.mobile;

import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A side panel that slides over the root view from its left or right edge. Its content is a
 * FixedWidthLayout, which keeps the panel width and takes the touches while the panel slides.
 */
public class SlidingPanel implements Animation.AnimationListener {
    /**
     * Holds the width that slide reads on every call, so a changed panelWidth applies to the next
     * slide.
     */
    public static final class Geometry {
        public int panelWidth;
    }

    public final Geometry geometry = new Geometry();
    public final View rootView;
    public final View panelView;
    private final boolean alignedLeft;
    private boolean sliding;
    private boolean open;

    /** Engine: adds a closed panel of the given width to root, at its left or right edge. */
    public SlidingPanel(FrameLayout root, int panelWidth, boolean alignedLeft) {
        rootView = root;
        geometry.panelWidth = panelWidth;
        this.alignedLeft = alignedLeft;
        panelView = new FixedWidthLayout(this, root.getContext());
        root.addView(panelView, new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT,
                alignedLeft ? Gravity.LEFT : Gravity.RIGHT));
        // Closed: one width beyond its edge.
        panelView.setTranslationX(alignedLeft ? -panelWidth : panelWidth);
    }

    static boolean isSliding(SlidingPanel panel) {
        return panel.sliding;
    }

    public boolean isAlignedLeft() {
        return alignedLeft;
    }

    /** Engine: slides the panel in (open) or out over durationMs. */
    public void slide(boolean open, int durationMs) {
        // Offsets are relative to the panel's edge: 0 shows it whole, one width hides it.
        float closed = alignedLeft ? -geometry.panelWidth : geometry.panelWidth;
        // Starts from the state last asked for, not the current offset, so a slide begun during
        // another starts where that one was heading.
        float from = this.open ? 0 : closed;
        this.open = open;
        // Width 300 on the right: closing runs the offset from 0 to 300, opening from 300 to 0.
        SlideAnimation animation = new SlideAnimation(this, from, open ? 0 : closed, geometry.panelWidth, 0);
        animation.setDuration(durationMs);
        animation.setAnimationListener(this);
        // Set before the animation starts and cleared only in onAnimationEnd.
        sliding = true;
        panelView.startAnimation(animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Cleared before requestLayout so the layout pass it triggers already finds the panel not
        // sliding.
        sliding = false;
        panelView.requestLayout();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
