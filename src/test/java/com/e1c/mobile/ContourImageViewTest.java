package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.e1c.mobile.recogn.ContourImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The scanner's crop view: an 800x400 photo in a 400x400 view shows at 0.5 with a translation of
// (0, 100), so image point (x, y) is on the view at (x / 2, y / 2 + 100).
@RunWith(RobolectricTestRunner.class)
public class ContourImageViewTest {
    ContourImageView view;
    /**
     * Start time of the next gesture; each drag moves it 1000 ms on, so gestures never run
     * together.
     */
    long t;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ContourImageView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        view.setImageBitmap(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        // Lets layout run, so the photo is fitted at 0.5 before any drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // A slow drag, so no fling starts.
    void drag(float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
        t += 1000;
    }

    @Test
    public void draggingAnEdgeThenACornerMovesTheContour() {
        view.setContour(new float[] {100, 100, 700, 100, 700, 300, 100, 300});
        // The right edge's midpoint (350, 200) moves 20 px left: both its corners move 40 image px.
        drag(350, 200, 330, 200);
        assertArrayEquals(new float[] {100, 100, 660, 100, 660, 300, 100, 300}, view.getContour(), 0.01f);
        // Corner 0 at (50, 150) moves by (20, 20) on the view.
        drag(50, 150, 70, 170);
        assertArrayEquals(new float[] {140, 140, 660, 100, 660, 300, 100, 300}, view.getContour(), 0.01f);
        // The on-view corner follows too: (140 / 2, 140 / 2 + 100) = (70, 170).
        assertArrayEquals(new float[] {70, 170}, new float[] {view.cornersOnView[0].x, view.cornersOnView[0].y}, 0.01f);
    }

    @Test
    public void edgeDragThatPutsTheLastCornerOffTheImageIsRejected() {
        float[] contour = {100, 50, 700, 50, 700, 300, 100, 380};
        view.setContour(contour);
        // Edge 2 (corner 2 to corner 3) pulled down 40 image px: corner 2 stays on the image at
        // y 340, corner 3 would land at y 420, below the 400 px photo.
        drag(200, 270, 200, 290);
        // The whole drag is dropped rather than clamped, so corner 2 also keeps y 300.
        assertArrayEquals(contour, view.getContour(), 0.01f);
    }

    @Test
    public void cornerDragStopsAtTheImageEdge() {
        view.setContour(new float[] {100, 100, 700, 100, 700, 300, 100, 300});
        // Corner 2 sits on the view at (350, 250). A drag of (40, 140) is (80, 280) image px,
        // giving (780, 580). y stops at the photo's 400, while x, inside 800, moves freely.
        drag(350, 250, 390, 390);
        assertArrayEquals(new float[] {100, 100, 700, 100, 780, 400, 100, 300}, view.getContour(), 0.01f);
    }
}
