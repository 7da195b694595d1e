/*
 * LinearLayout owned by a SlidingPanel that, while the panel is sliding, keeps touch events from
 * its children and measures itself at exactly the panel's width.
 */
package com.e1c.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public final class FixedWidthLayout extends LinearLayout {
    public final SlidingPanel owner;

    public FixedWidthLayout(SlidingPanel owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the touch stream to this layout's own onTouchEvent, so children do
        // not react in the middle of a slide.
        return SlidingPanel.isSliding(owner);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        SlidingPanel panel = this.owner;
        // While sliding, the width is fixed to the panel width
        if (SlidingPanel.isSliding(panel))
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(panel.geometry.panelWidth, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
