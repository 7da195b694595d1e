/*
 * Draws a FadingEdgeLayout onto a canvas and inspects the rectangle draws recorded by the shadow
 * canvas. The child's background fill is told apart from masks, which are painted with a
 * PorterDuff transfer mode and a linear gradient. masks requires each mask to come after the child
 * and returns the mask bounds, so the test can check the edge widths derived from the ratios.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class FadingEdgeLayoutTest {
    /** Draws a 200x50 layout with one full-size child; returns the masks drawn over the child. */
    private List<Rect> masks(float left, float right) {
        FadingEdgeLayout layout = new FadingEdgeLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(0xFF2040C0);
        layout.addView(child, new FrameLayout.LayoutParams(200, 50));
        layout.setFadingEdges(left, right);
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 50);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888));
        layout.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<Rect> masks = new ArrayList<>();
        boolean childDrawn = false;
        // Draws are walked in order: a paint with a PorterDuffXfermode is a mask and must carry a
        // LinearGradient; the child is recognised by its background color.
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent event = drawn.getDrawnRect(i);
            if (event.paint.getXfermode() instanceof PorterDuffXfermode) {
                assertTrue(event.paint.getShader() instanceof LinearGradient);
                assertTrue("child under the mask", childDrawn);
                masks.add(new Rect((int) event.left, (int) event.top, (int) event.right, (int) event.bottom));
            } else if (event.paint.getColor() == 0xFF2040C0) {
                childDrawn = true;
            }
        }
        assertTrue(childDrawn);
        return masks;
    }

    @Test
    public void childrenFadeTowardBothEdgesByTheRatios() {
        List<Rect> masks = masks(0.1f, 0.25f);
        assertEquals(2, masks.size());
        // Left ratio 0.1 of 200 px gives a 20 px mask at the left; right ratio 0.25 gives 50 px,
        // from 150 to 200.
        assertEquals(new Rect(0, 0, 20, 50), masks.get(0));
        assertEquals(new Rect(150, 0, 200, 50), masks.get(1));
        // Zero ratios draw no masks at all.
        assertEquals(0, masks(0, 0).size());
    }
}
