/*
 * Checks that a SlidingPanel attached to a 400 by 300 FrameLayout starts just off-screen and
 * animates open and closed over 100 ms, once for the left edge and once for the right. The test
 * builds the panel, lays out the root, then calls slide twice. slide runs the panel's own
 * animation by hand through getTransformation at its first, middle and last time. It checks x,
 * that touches are intercepted only while the panel moves, and that the measured width stays at
 * 100. The shared clock field now places each slide a second after the previous one.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {
    /**
     * One down touch at (10, 10), reused for both interception checks: it must be taken while a
     * slide runs and passed through once it has ended.
     */
    private final MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    /**
     * Animation clock in ms; the first getTransformation call of a slide is made at this time, so
     * the slide starts here.
     */
    private long now = 1000;

    /** Slides and checks the panel's x at the first, a middle and the last frame, and the touches. */
    private void slide(SlidingPanel panel, boolean open, float fromX, float toX) {
        panel.slide(open, 100);
        Animation slide = panel.panelView.getAnimation();
        Transformation t = new Transformation();
        // The first frame is at now, so x must still equal fromX.
        slide.getTransformation(now, t);
        assertEquals(fromX, panel.panelView.getX(), 0.5f);
        slide.getTransformation(now + 50, t);
        float x = panel.panelView.getX();
        assertTrue("between " + x, Math.min(fromX, toX) < x && x < Math.max(fromX, toX));
        assertTrue(panel.panelView instanceof FixedWidthLayout);
        assertTrue(((FixedWidthLayout) panel.panelView).onInterceptTouchEvent(down));
        // Even with up to 400 offered, the panel measures to the 100 given to the constructor.
        panel.panelView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), 0);
        assertEquals(100, panel.panelView.getMeasuredWidth());
        slide.getTransformation(now + 100, t);
        assertEquals(toX, panel.panelView.getX(), 0.5f);
        assertFalse(((FixedWidthLayout) panel.panelView).onInterceptTouchEvent(down));
        // Moves the clock well past this 100 ms slide so the next slide gets its own time range.
        now += 1000;
    }

    @Test
    public void panelSlidesOpenAndClosedFromEitherEdge() {
        for (boolean left : new boolean[] {true, false}) {
            FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
            SlidingPanel panel = new SlidingPanel(root, 100, left);
            root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 400, 300);
            // Closed, the panel lies fully outside the root: at -100, its own width, for the left
            // edge, and at 400, the root's width, for the right.
            assertEquals(left ? -100 : 400, panel.panelView.getX(), 0f);
            // Open, it lies flush with its edge: at 0 on the left, or at 300 (400 minus the
            // panel's 100) on the right.
            slide(panel, true, left ? -100 : 400, left ? 0 : 300);
            slide(panel, false, left ? 0 : 300, left ? -100 : 400);
        }
    }
}
