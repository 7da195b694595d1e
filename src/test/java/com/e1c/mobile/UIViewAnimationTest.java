/*
 * Tests UIView's animate methods by stepping each view animation by hand: frameAt asks the view's
 * current Animation for a transformation at a given time, and the tests read either the view's own
 * properties or the frame's matrix. Each animation carries a handle, and ShadowUIView records that
 * handle and a cancelled flag when it ends. setUp and check reset that record so each case sees
 * only its own endings. The tests cover start and end values of every kind, cancelling when an
 * animation of the same kind starts again, and animated bounds surviving a later layout pass.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIViewAnimationTest {
    /**
     * Shared by every frameAt call; matrix reads the most recent frame's values from it.
     */
    private final Transformation frame = new Transformation();
    /**
     * Scratch buffer for the nine values of the frame's 3 by 3 matrix.
     */
    private final float[] m = new float[9];

    @Before
    public void setUp() {
        ShadowUIView.reset();
    }

    private UIView newView() {
        UIView view = new UIView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 100);
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    /** One frame of the view's animation at ms, as the view's draw would ask for it. */
    private boolean frameAt(UIView view, long ms) {
        // Returns false once the animation has gone past its end, which is how check proves the
        // final frame was reached.
        return view.getAnimation().getTransformation(ms, frame, 1f);
    }

    private float matrix(int index) {
        frame.getMatrix().getValues(m);
        return m[index];
    }

    /**
     * Runs one 100 ms animation with handle 7 on a fresh black 100 by 100 view and reads the shown
     * value through the given function. The frame at 1000 fixes the start, 1050 must lie strictly
     * between from and to, 1100 reaches the end, and 1116 must return false. After stopAnimations
     * the only ended entry must still be handle 7, not cancelled, so stopping a finished animation
     * reports nothing more.
     */
    private void check(String name, BiConsumer<UIView, Long> start, Function<UIView, Float> shown, float from, float to) {
        // Needed because check runs six times in one test and each run expects exactly one ending.
        ShadowUIView.reset();
        UIView view = newView();
        start.accept(view, 7L);
        frameAt(view, 1000);
        assertEquals(name + " first frame", from, shown.apply(view), 0.5f);
        frameAt(view, 1050);
        float middle = shown.apply(view);
        assertTrue(name + " passes " + middle, Math.min(from, to) < middle && middle < Math.max(from, to));
        frameAt(view, 1100);
        // 1116 is past the 100 ms span that began at 1000, so getTransformation reports that no
        // frames remain.
        assertFalse(name + " done", frameAt(view, 1116));
        assertEquals(name + " end", to, shown.apply(view), 0.5f);
        view.stopAnimations();
        assertEquals(name, Arrays.asList(7L), ShadowUIView.endedHandles);
        assertEquals(name, Arrays.asList(false), ShadowUIView.endedCancelled);
    }

    @Test
    public void eachAnimationRunsFromStartToEndAndEndsOnce() {
        // The red channel goes from 0 for black to 255 for white, so it stands for the whole
        // colour fade.
        check("background", (v, h) -> v.animateBackgroundColor(Color.WHITE, 100, h),
                v -> (float) Color.red(((ColorDrawable) v.getBackground()).getColor()), 0, 255);
        check("border", (v, h) -> v.animateBorderColor(Color.WHITE, 100, h), v -> (float) Color.red(v.borderColor), 0, 255);
        // From bounds 0, 0, 100, 100 to 0, 0, 200, 100, only the right edge moves, from 100 to
        // 200.
        check("bounds", (v, h) -> v.animateBounds(0, 0, 200, 100, 100, h), v -> (float) v.getRight(), 100, 200);
        // Position moves x from 0 to 80 and leaves y at 0.
        check("position", (v, h) -> v.animatePosition(80, 0, 100, h), v -> v.getX(), 0, 80);
        // Rotation and scale frames go through the matrix; the end sets the view's own property.
        check("rotation", (v, h) -> v.animateRotation(90, 100, h),
                v -> v.getRotation() + (float) Math.toDegrees(Math.atan2(matrix(Matrix.MSKEW_Y), matrix(Matrix.MSCALE_X))), 0, 90);
        // Multiplying the property by the matrix's x scale gives the shown scale whichever of the
        // two holds it, going from 1 to 3.
        check("scale", (v, h) -> v.animateScale(3, 1, 100, h), v -> v.getScaleX() * matrix(Matrix.MSCALE_X), 1, 3);
    }

    @Test
    public void newAnimationOfSameKindCancelsTheRunningOne() {
        UIView view = newView();
        // Handle 1 moves the view while handle 2 rotates it; both get their first frame at 1000.
        view.animatePosition(80, 0, 100, 1L);
        view.animateRotation(45, 100, 2L);
        frameAt(view, 1000);
        frameAt(view, 1050);
        // Starting a second position animation ends handle 1 at once as cancelled, while the
        // rotation, a different kind, keeps running.
        view.animatePosition(20, 0, 100, 3L);
        assertEquals(Arrays.asList(1L), ShadowUIView.endedHandles);
        assertEquals(Arrays.asList(true), ShadowUIView.endedCancelled);
        // The cancelled position animation leaves x at its own target of 80, not at the midway
        // value from 1050.
        assertEquals(80f, view.getX(), 0f);
        // Two pairs of frames, each an end frame and one past it, let the rotation and then the
        // new position end normally, so the endings read 1, 2, 3 with only the first cancelled.
        frameAt(view, 1100);
        frameAt(view, 1116);
        frameAt(view, 1200);
        frameAt(view, 1216);
        assertEquals(Arrays.asList(1L, 2L, 3L), ShadowUIView.endedHandles);
        assertEquals(Arrays.asList(true, false, false), ShadowUIView.endedCancelled);
        assertEquals(20f, view.getX(), 0f);
    }

    @Test
    public void animatedBoundsStayThroughLaterLayoutPasses() {
        // Bounds of 15, 20 to 135, 90 give a width of 120. After that animation ends, a new child
        // and a fresh measure and layout of the parent must keep first at those bounds and 120
        // wide, not at its 50 by 50 layout params.
        UIView parent = new UIView(RuntimeEnvironment.getApplication());
        UIView first = new UIView(parent.getContext());
        parent.addView(first, new FrameLayout.LayoutParams(50, 50));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 400);
        first.animateBounds(15, 20, 135, 90, 100, 5L);
        frameAt(first, 1000);
        frameAt(first, 1100);
        frameAt(first, 1116);
        assertEquals(Arrays.asList(5L), ShadowUIView.endedHandles);

        // Adding a sibling forces the parent to measure and lay out all its children again.
        parent.addView(new UIView(parent.getContext()), new FrameLayout.LayoutParams(10, 10));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 400);
        assertEquals("[15, 20, 135, 90]", Arrays.toString(new int[] {first.getLeft(), first.getTop(),
                first.getRight(), first.getBottom()}));
        assertEquals(120, first.getMeasuredWidth());
    }
}
