/*
 * Drives the page editor opened by a single-mode shot and checks what it sends to the engine and
 * writes to the page's document file. Crop enters mode 4 with the shot's contour, lets an edge be
 * dragged, and on Done extracts with the new corners. Rotate and the filter panel each re-extract
 * at once, recorded as an "extract rot=… filter=… contour" call. Done sends the page and ends the
 * scan.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The page editor after a single-mode shot: crop, rotate, filters and Done. */
@RunWith(RobolectricTestRunner.class)
public class ScannerEditorTest extends ScannerTestBase {
    /**
     * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight, so the document's
     * size is read without loading its pixels.
     */
    BitmapFactory.Options doc() {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scanner.currentPage.getDocPath(), size);
        return size;
    }

    /**
     * The most recent engine call that ShadowCaptureActivity recorded.
     */
    String lastCall() {
        return ShadowCaptureActivity.calls.get(ShadowCaptureActivity.calls.size() - 1);
    }

    void touch(View view, int action, float x, float y) {
        // Builds a one-pointer event at view coordinates x, y, with zero down and event times and
        // no meta state, and dispatches it as a real touch would be.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void cropShowsContourAndDraggedOneIsExtractedOnDone() {
        open(false, false, 0);
        shoot();
        click(scanner.cropButton);
        assertEquals(4, scanner.mode);
        // Crop mode 4 starts from the corners found for the shot, unchanged.
        float[] shot = scanner.currentPage.corners;
        assertArrayEquals(shot, scanner.contourImage.getContour(), 0f);
        // Dragging edge midpoint 1 left by 30 px must move the contour values at indices 2 and 4
        // to smaller numbers than the shot's.
        PointF edge = scanner.contourImage.edgeMidpointsOnView[1];
        touch(scanner.contourImage, MotionEvent.ACTION_DOWN, edge.x, edge.y);
        touch(scanner.contourImage, MotionEvent.ACTION_MOVE, edge.x - 30, edge.y);
        touch(scanner.contourImage, MotionEvent.ACTION_UP, edge.x - 30, edge.y);
        float[] dragged = scanner.contourImage.getContour();
        assertTrue(dragged[2] < shot[2] && dragged[4] < shot[4]);
        // Document area before the crop, so the test can show the extracted document is smaller.
        int before = doc().outWidth * doc().outHeight;
        click(scanner.doneButton);
        assertEquals(2, scanner.mode);
        assertTrue(scanner.currentPage.cropped);
        // Done extracts with rotation 1 and filter 0, passing the dragged corners, and returns to
        // the editor, mode 2.
        assertEquals("extract rot=1 filter=0 contour", lastCall());
        assertArrayEquals(dragged, ShadowCaptureActivity.corners, 0f);
        assertTrue(doc().outWidth * doc().outHeight < before);
        assertTrue(scanner.documentExtracted);
    }

    @Test
    public void rotateTurnsPageAQuarterAndReExtracts() {
        open(false, false, 0);
        shoot();
        // Right after the shot the document is portrait.
        assertTrue(doc().outHeight > doc().outWidth);
        // One click re-extracts at once with rotation 0 and makes the document landscape; the
        // page's stage becomes 3.
        click(scanner.rotateButton);
        assertEquals(3, scanner.currentPage.stage);
        assertEquals("extract rot=0 filter=0 contour", lastCall());
        assertTrue(doc().outWidth > doc().outHeight);
        click(scanner.rotateButton);
        // The second click goes from 0 to 3, so each click steps the rotation down by one and
        // wraps below 0.
        assertEquals("extract rot=3 filter=0 contour", lastCall());
        assertEquals(2, scanner.rotateIndex);
    }

    @Test
    public void choosingFilterReExtractsWithIt() {
        // The extra values 1 and 2 appear later as the filter view id 2 and the page's pageIndex.
        open(false, false, 0, 1, 2);
        shoot();
        click(scanner.filtersButton);
        View text = scanner.filterPanel.findViewById(2);
        // Pressing filter 2 re-extracts with filter=2 and selects it at once; releasing it and
        // idling closes the panel and stores 2 as the page's pageIndex.
        touch(text, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("extract rot=1 filter=2 contour", lastCall());
        assertTrue(text.isSelected());
        touch(text, MotionEvent.ACTION_UP, 1, 1);
        idle();
        assertNull(scanner.filterPanel);
        assertEquals(2, scanner.currentPage.pageIndex);
    }

    @Test
    public void editorDoneSendsPageAndEndsSingleScan() throws Exception {
        open(false, false, 0);
        shoot();
        String doc = scanner.currentPage.getDocPath();
        click(scanner.doneButton);
        // Done reports the page as "1", its document path, doc=true and cropped=false, and starts
        // finishing the activity.
        assertEquals(Collections.singletonList("1 " + doc + " doc=true cropped=false"), ShadowCaptureActivity.pageResults);
        assertTrue(scanner.isFinishing());
        finish();
        // The single completion lists just this document, and the file stays on disk with content.
        assertEquals(Collections.singletonList(Collections.singletonList(doc)), ShadowCaptureActivity.completions);
        assertTrue(Files.size(new File(doc).toPath()) > 0);
    }
}
