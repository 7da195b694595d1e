/*
 * Covers series capture after review: the thumbnail gallery, the page menu's edit, rescan, remove
 * and order items, and completion. shots opens series mode, takes a number of pictures and moves
 * to review, mode 3. The tests then act through menu, answer for dialog buttons and drag for
 * reordering, and check page ids, files, messages and recorded engine output. Edit and order each
 * keep their changes on Done and drop them on back.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Series capture: review gallery, page menu (edit, rescan, remove, order) and completion. */
@RunWith(RobolectricTestRunner.class)
public class ScannerSeriesTest extends ScannerTestBase {
    /**
     * Menu item ids passed to menu; the camera test opens the REMOVE dialog by the same number.
     */
    static final int EDIT = 0x7f080098, RESCAN = 0x7f08009a, REMOVE = 0x7f080099, ORDER = 0x7f080097;

    /**
     * Opens series mode, takes count shots and moves to review, so each test starts in mode 3 with
     * count pages.
     */
    void shots(int count) {
        open(true, false, 0);
        for (int i = 0; i < count; i++) {
            shoot();
        }
        review();
    }

    /**
     * Clicks one of the open dialog's buttons, such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    void answer(int button) {
        AlertDialog dialog = scanner.dialog;
        click(dialog.getButton(button));
    }

    /**
     * Calls the reorder callback with the holders at the two positions, as one drag step from one
     * to the other would.
     */
    void drag(int from, int to) {
        RecyclerView grid = scanner.pageList;
        new ItemAnimationReset().onMove(grid, grid.findViewHolderForAdapterPosition(from),
                grid.findViewHolderForAdapterPosition(to));
    }

    @Test
    public void reviewShowsThumbnailsAndChosenPage() {
        shots(2);
        assertEquals(3, scanner.mode);
        // After two shots ids reads 1, 2 and then 0.
        assertEquals(Arrays.asList(1, 2, 0), ids());
        RecyclerView.ViewHolder first = scanner.thumbnailList.findViewHolderForAdapterPosition(0);
        assertNotNull(((GalleryItemViewHolder) first).thumbnail.getDrawable());
        // After the shots the last page is current, shown as "2 of 2".
        assertEquals("2 of 2", scanner.messageText.getText().toString());
        click(first.itemView);
        assertSame(scanner.pages.items.get(0), scanner.currentPage);
        // Clicking the first thumbnail makes page 1 current, sends "back 1i" to the engine and
        // updates the label to "1 of 2".
        assertEquals("back 1i", ShadowCaptureActivity.calls.get(ShadowCaptureActivity.calls.size() - 1));
        assertEquals("1 of 2", scanner.messageText.getText().toString());
    }

    @Test
    public void removeDeletesPageOnYesAndKeepsItOnNo() {
        shots(2);
        File photo = new File(scanner.currentPage.getPhotoPath());
        menu(REMOVE);
        // No keeps every page; yes then removes the current page 2, deletes its photo and makes
        // page 1 current.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(1, 2, 0), ids());
        menu(REMOVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(1, 0), ids());
        assertFalse(photo.exists());
        assertEquals(1, scanner.currentPage.mID);
    }

    @Test
    public void rescanReplacesThePage() {
        shots(2);
        menu(RESCAN);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, scanner.mode);
        // A 200 by 150 picture for the rescan; it replaces page 2 in place, so the ids stay 1, 2,
        // 0 and its document comes out under 150 wide.
        ShadowScannerCamera.picture = picture(200, 150);
        shoot();
        assertEquals(3, scanner.mode);
        assertEquals(Arrays.asList(1, 2, 0), ids());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scanner.pages.items.get(1).getDocPath(), size);
        assertTrue(size.outWidth < 150);
        // A third page result is sent, two for the shots and one for the rescan.
        assertEquals(3, ShadowCaptureActivity.pageResults.size());
    }

    @Test
    public void editDoneKeepsChangesAndBackRestoresPage() throws Exception {
        shots(1);
        Gallery$Item page = scanner.currentPage;
        menu(EDIT);
        assertEquals(2, scanner.mode);
        click(scanner.rotateButton);
        click(scanner.doneButton);
        assertEquals(3, scanner.mode);
        // Rotate and Done return to review with the page's stage at 3, and the document bytes are
        // saved for comparison.
        assertEquals(3, page.stage);
        byte[] doc = Files.readAllBytes(new File(page.getDocPath()).toPath());
        menu(EDIT);
        click(scanner.rotateButton);
        scanner.onBackPressed();
        idle();
        assertEquals(3, scanner.mode);
        assertEquals(3, page.stage);
        // Rotate then back leaves the stage and the document bytes exactly as they were after the
        // first edit.
        assertArrayEquals(doc, Files.readAllBytes(new File(page.getDocPath()).toPath()));
    }

    @Test
    public void reorderByDragKeepsOrderOnDoneAndDropsItOnBack() {
        shots(3);
        menu(ORDER);
        assertEquals(5, scanner.mode);
        // Moving page 1 from position 0 to 2; back in mode 5 drops the move, so the ids stay 1, 2,
        // 3, 0.
        drag(0, 2);
        scanner.onBackPressed();
        idle();
        assertEquals(Arrays.asList(1, 2, 3, 0), ids());
        menu(ORDER);
        drag(0, 2);
        click(scanner.doneButton);
        // The same drag confirmed with Done gives 2, 3, 1, 0, page 1 now after pages 2 and 3.
        assertEquals(Arrays.asList(2, 3, 1, 0), ids());
    }

    @Test
    public void completeDeliversPagesInOrderWithFiles() {
        shots(2);
        String first = scanner.pages.items.get(0).getDocPath();
        String second = scanner.pages.items.get(1).getDocPath();
        // The complete panel's button delivers one completion with both documents in page order,
        // and the files remain on disk.
        click(scanner.completePanel.findViewById(0x7f08004d));
        finish();
        assertEquals(Arrays.asList(Arrays.asList(first, second)), ShadowCaptureActivity.completions);
        assertTrue(new File(first).exists() && new File(second).exists());
    }

    @Test
    public void editThumbnailFollowsRotateAfterCancelledCrop() {
        shots(1);
        menu(EDIT);
        click(scanner.rotateButton);
        click(scanner.cropButton);
        scanner.onBackPressed();
        click(scanner.doneButton);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scanner.currentPage.getThumbPath(), size);
        // Rotate, then crop opened and left with back, then Done: the thumbnail must follow the
        // rotation and come out wider than tall.
        assertTrue(size.outWidth > size.outHeight);
    }
}
