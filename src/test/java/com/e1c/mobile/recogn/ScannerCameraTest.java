/*
 * Exercises the camera screen of the scanning activity through helpers from ScannerTestBase, such
 * as open, frame, shoot, click, review, menu, idle and finish. It also reads the engine calls,
 * page results and completions recorded in ShadowCaptureActivity. Each test opens the screen with
 * a set of options, acts on it, then checks the mode number, widget state, the camera's flash mode
 * and the stored preferences. Those preferences are set before open to drive the screen's start
 * state, and checked after finish to see what was saved. Cases cover preview frames going to the
 * engine, single and series shots, auto-capture through autofocus, the torch, leaving with back or
 * closeScanner, and device turns.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.e1c.mobile.RotationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/** The camera screen: options, preview, shots, auto-capture, torch, cancel and device turns. */
@RunWith(RobolectricTestRunner.class)
public class ScannerCameraTest extends ScannerTestBase {
    /**
     * The preference file the tests seed before open and read after finish.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("recogn.CaptureActivity", 0);
    }

    /**
     * The flash mode of the camera the controller holds: "torch" while the light is on and "off"
     * otherwise in these tests.
     */
    String flash() {
        return scanner.cameraController.camera.getParameters().getFlashMode();
    }

    @Test
    public void opensWithTextsColoursAndSavedPreferences() {
        // commit writes at once, so the values are in place before open reads them.
        prefs().edit().putBoolean("recogn_autocapture", true).putBoolean("recogn_light", false)
                .putInt("recogn_rotate_idx", 2).commit();
        open(true, true, 0, 1);
        assertEquals(1, scanner.mode);
        assertEquals("Point at a page", scanner.statusText.getText().toString());
        assertTrue(scanner.autoCaptureButton.isSelected());
        assertFalse(scanner.lightButton.isSelected());
        // The saved recogn_light of false leaves the flash off from the start.
        assertEquals("off", flash());
        assertEquals(2, scanner.rotateIndex);
        assertEquals(0xFF2196F3, scanner.accentColor);
        assertEquals(View.GONE, scanner.badgeLayout.getVisibility());
    }

    @Test
    public void previewFramesGoToEngineAndItsContourIsShown() {
        open(false, false, 0);
        scanner.lastPreviewTime -= 6000;
        frame(80);
        frame(80);
        // Both frames reach the engine, each recorded as a 240 by 320 preview.
        assertEquals(Collections.nCopies(2, "preview 240x320"), ShadowCaptureActivity.calls);
        // The overlay holds 8 values both for the engine's detected contour and for the sight
        // frame.
        assertEquals(8, scanner.contourOverlay.currentPoints.length);
        assertEquals(8, scanner.contourOverlay.sightPoints.length);
        assertEquals("Move closer", scanner.hintText.getText().toString());
        assertTrue(scanner.titleText.getText().toString().matches("Document [1-5]\\d%"));
        // Once frames arrive the status text view is gone, and the hint and the title with a
        // percentage take its place.
        assertNull(scanner.statusText);
        // Cleared after each frame, so the controller would accept the next one.
        assertFalse(scanner.cameraController.processingFrame);
    }

    @Test
    public void singleShotOpensEditor() {
        open(false, false, 0);
        // In single mode a shot moves to the editor, mode 2, with the page's document file already
        // written.
        shoot();
        assertEquals(2, scanner.mode);
        assertTrue(new File(scanner.currentPage.getDocPath()).exists());
        assertTrue(scanner.currentPage.hasPhoto);
    }

    @Test
    public void seriesShotAddsThumbnailAndStaysOnCamera() {
        open(true, false, 0);
        // In series mode the shot stays on the camera (mode 1) with no current page. It adds one
        // page with a thumbnail, shows the count 1, sends one page result and keeps the preview
        // running.
        shoot();
        assertEquals(1, scanner.mode);
        assertNull(scanner.currentPage);
        assertEquals(1, scanner.pages.items.size());
        assertTrue(new File(scanner.pages.items.get(0).getThumbPath()).exists());
        assertEquals("1", scanner.pageCountText.getText().toString());
        assertEquals(1, ShadowCaptureActivity.pageResults.size());
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void autoCaptureTakesPictureWhenEngineIsReadyAndIsSaved() {
        open(false, true, 0);
        // The click turns auto-capture on; the next frame asks for autofocus, and a successful
        // focus with the controller's camera followed by idle takes the picture.
        click(scanner.autoCaptureButton);
        assertTrue(scanner.autoCaptureOn);
        frame(40);
        assertTrue(camera().hasRequestedAutoFocus());
        camera().invokeAutoFocusCallback(true, scanner.cameraController.camera);
        idle();
        assertEquals(2, scanner.mode);
        // finish is where the auto-capture setting is written back.
        finish();
        assertTrue(prefs().getBoolean("recogn_autocapture", false));
    }

    @Test
    public void torchTogglesAndIsSaved() {
        open(false, false, 0);
        // With no saved preference the light starts on, so the flash mode is torch.
        assertEquals("torch", flash());
        click(scanner.lightButton);
        assertEquals("off", flash());
        assertFalse(scanner.lightButton.isSelected());
        finish();
        assertFalse(prefs().getBoolean("recogn_light", true));
    }

    @Test
    public void backFromCameraEndsWithNoPagesAndRemovesFiles() {
        open(true, false, 0);
        shoot();
        File photo = new File(scanner.pages.items.get(0).getPhotoPath());
        // Back from the camera discards the series: the single completion is an empty list and the
        // page's photo file is deleted.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        finish();
        assertEquals(Collections.singletonList(Collections.emptyList()), ShadowCaptureActivity.completions);
        assertFalse(photo.exists());
    }

    @Test
    public void closeScannerWithRemoveEndsWithNoPages() {
        open(true, false, 0);
        shoot();
        File doc = new File(scanner.pages.items.get(0).getDocPath());
        // The static close with the remove flag set ends the same way as back: an empty completion
        // and the page's files deleted.
        CaptureActivity.closeScanner(true);
        finish();
        assertEquals(Collections.singletonList(Collections.emptyList()), ShadowCaptureActivity.completions);
        assertFalse(doc.exists());
    }

    @Test
    public void layoutFollowsStableDeviceTurnUntilRotationLock() {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Turns system auto-rotate on, so the screen follows device turns until the setting is
        // switched off below.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        open(true, false, 0);
        shoot();
        review();
        // The same id ScannerSeriesTest names REMOVE; it opens a dialog, whose content must turn
        // along with the overlay.
        menu(0x7f080099);
        RotationListener listener = scanner.orientationListener;
        // A single reading does not turn the layout: orientation stays 0.
        listener.onOrientationChanged(90);
        assertEquals(0, scanner.orientation);
        SystemClock.sleep(200);
        // The same 90 degree reading 200 ms later counts as a stable turn, and the layout takes
        // orientation 270.
        listener.onOrientationChanged(90);
        assertEquals(270, scanner.orientation);
        assertEquals(270f, scanner.overlayLayer.rotation, 0f);
        assertEquals(270f, scanner.dialog.findViewById(android.R.id.content).getRotation(), 0f);
        assertEquals(View.GONE, scanner.completePanel.findViewById(0x7f08004f).getVisibility());
        assertEquals(19, ((FrameLayout.LayoutParams) scanner.completePanel.getLayoutParams()).gravity);
        // Switching auto-rotate off and notifying its settings URI, then idling to deliver the
        // change, must set autoRotateOff.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        resolver.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        idle();
        assertTrue(scanner.autoRotateOff);
    }
}
