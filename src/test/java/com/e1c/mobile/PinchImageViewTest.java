/*
 * Drives PinchImageView with synthetic touch streams and checks its scale, state and matrix
 * translation after double taps, pinches, pans and flings. Each event advances a private clock t
 * by 10 ms, and tests reset t from SystemClock after idling because idling moves uptime forward.
 * The main looper is idled so zoom and fling animations finish before the checks.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The capture screen's zoomable photo: an 800x400 image in a 400x400 view is fitted at 0.5,
// i.e. 400x200 with a translation of (0, 100).
@RunWith(RobolectricTestRunner.class)
public class PinchImageViewTest {
    PinchImageView view;
    long t;
    long down;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PinchImageView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        view.setImageBitmap(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        // The idle afterwards lets layout and the fit run, so every test starts at scale 1 with
        // translation (0, 100).
        view.resetZoom();
        idle(100);
        t = SystemClock.uptimeMillis();
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes x,y pairs, one per pointer, with pointer ids 0, 1 and so on; POINTER_DOWN | (1 << 8)
     * therefore refers to the second finger at index 1.
     */
    void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        t += 10;
        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture keeps the down time of its own ACTION_DOWN, as MotionEvent expects.
            down = t;
        }
        // 0x1002 is InputDevice.SOURCE_TOUCHSCREEN.
        view.dispatchTouchEvent(MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0));
    }

    float[] translation() {
        float[] v = new float[9];
        view.matrix.getValues(v);
        // Indices 2 and 5 of the 3x3 matrix are the x and y translation.
        return new float[] {v[2], v[5]};
    }

    void assertTranslation(float x, float y) {
        assertEquals(x, translation()[0], 0.5f);
        assertEquals(y, translation()[1], 0.5f);
    }

    @Test
    public void doubleTapZoomsToThreeAroundTheTapAndBack() {
        assertTranslation(0, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // The second tap follows within the double-tap window: 50 ms plus the 10 ms step of each
        // event.
        t += 50;
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        idle(700);
        assertEquals(3f, view.currentScale, 0.001f);
        // State 0 is the resting state once the zoom animation ends.
        assertEquals(0, view.state);
        // The tapped image point (200, 200) ends in the view centre at 1.5 px per image px.
        assertTranslation(-100, -100);
        // Idling moved uptime on, so events must start from the current clock.
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        t += 50;
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        idle(700);
        // A second double tap, at any spot, goes back to scale 1 and the fitted translation.
        assertEquals(1f, view.currentScale, 0.001f);
        assertTranslation(0, 100);
    }

    @Test
    public void pinchPastTheLimitsSnapsBackToThreeAndOne() {
        touch(MotionEvent.ACTION_DOWN, 50, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 50, 200, 350, 200);
        touch(MotionEvent.ACTION_MOVE, 10, 200, 390, 200);
        touch(MotionEvent.ACTION_MOVE, -300, 200, 700, 200);
        // Finger spacing grows from 300 to 2400 px, a factor of 8, which would give scale 8 if
        // nothing capped it.
        touch(MotionEvent.ACTION_MOVE, -1000, 200, 1400, 200);
        // While the fingers are down the scale may stretch up to 3.75.
        assertEquals(3.75f, view.currentScale, 0.001f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), -1000, 200, 1400, 200);
        touch(MotionEvent.ACTION_UP, -1000, 200);
        idle(700);
        // After release the overshoot animates back to the limit of 3.
        assertEquals(3f, view.currentScale, 0.001f);
        assertEquals(0, view.state);

        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, -500, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), -500, 200, 900, 200);
        touch(MotionEvent.ACTION_MOVE, -460, 200, 860, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
        // Spacing shrinks from 1320 to 200 px after the first move, about 0.15 times, which would
        // take the scale near 0.43, but the lower stretch stops it at 0.75.
        assertEquals(0.75f, view.currentScale, 0.001f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 200, 300, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        idle(700);
        assertEquals(1f, view.currentScale, 0.001f);
        assertTranslation(0, 100);
    }

    @Test
    public void panStaysInsideTheViewAndFlingStopsAtTheEdge() {
        // Zooming by 3 around the view centre from (0, 100) gives 200 + (0 - 200) * 3 = -400 and
        // 200 + (100 - 200) * 3 = -100.
        view.scaleImage(3f, 200, 200, false);
        view.setImageMatrix(view.matrix);
        // 1200x600 on 400x400: x may run over -800..0 and y over -200..0.
        assertTranslation(-400, -100);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 300, 250);
        // The finger moved (100, 50), so the image moved by the same amount.
        assertTranslation(-300, -50);
        touch(MotionEvent.ACTION_MOVE, 700, 600);
        // The move of (500, 400) would push the translation to (100, 300), but it is clamped to
        // the upper bounds (0, 0).
        assertTranslation(0, 0);
        touch(MotionEvent.ACTION_UP, 700, 600);
        idle(1000);

        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 350, 200);
        touch(MotionEvent.ACTION_MOVE, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // The two moves gave -50 and -100; the up event itself moves nothing.
        assertEquals(-150, translation()[0], 0.5f);
        idle(3000);
        // The leftward speed of the fling carries x to the -800 limit, and y stays at 0.
        assertTranslation(-800, 0);
    }
}
