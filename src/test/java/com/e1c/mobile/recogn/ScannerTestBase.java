/*
 * Base class for Robolectric scanner tests. Each test gets a registered back camera and opens
 * CaptureActivity through showScanner, as the engine would. It then steps the scanner by feeding
 * preview frames, pressing views and firing the camera's focus callback. The worker looper is
 * paused on open, so its work and the main looper's work run only inside idle(), which every
 * action helper calls after acting. Most helpers read the scanner field, so open() must come
 * first, and finish() tears the activity down.
 */
package com.e1c.mobile.recogn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the scanner the way the engine does and drives the camera stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScannerTestBase {
    /**
     * Set by open(). finish() drives it through pause, stop and destroy.
     */
    ActivityController<CaptureActivity> controller;
    CaptureActivity scanner;

    @Before
    public void setUpCamera() {
        // ShadowCaptureActivity keeps its records and page state in static fields, so they are
        // cleared here before each test.
        ShadowCaptureActivity.reset();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers camera 0 as back-facing with a 90-degree sensor orientation before anything
        // opens it.
        ShadowCamera.addCameraInfo(0, info);
        // The camera is opened only to give its parameters the flash modes "off" and "torch", then
        // released.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        camera.release();
        // In the default photo the page covers about 320 x 240 of 400 x 300, roughly 64% of the
        // area. ShadowCaptureActivity's quality() then gives 20 x 0.64 = 12.8, which is capped at
        // 10.
        ShadowScannerCamera.picture = picture(360, 270);
    }

    /** A light page from (40, 30) to (right, bottom) on a dark table, 400 x 300. */
    static byte[] picture(int right, int bottom) {
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(40, 30, right, bottom, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    CaptureActivity open(boolean series, boolean autoCapture, int... filters) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // showScanner only makes the host start an activity. The intent it built is taken from the
        // host below and used to create CaptureActivity.
        CaptureActivity.showScanner(host, 77L, "Point at a page", false, 0, filters, series, autoCapture, 0,
                "Bad quality", "Filters", "Rotate", "Crop", "Auto on", "Auto off", "Reshoot", "Done", "Cancel", "Save",
                "None", "Text", "Text+image", "Complete", "%d of %d", "Edit", "Rescan", "Remove", "Order", "Yes", "No",
                "Rescan page?", "Remove page?", 0xFF2196F3);
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        scanner = controller.get();
        // Pausing the worker looper keeps its tasks queued until idle() drains them, so a test
        // decides when background work runs. A scanner without a worker thread skips this.
        if (scanner.workerThread != null) {
            shadowOf(scanner.workerThread.getLooper()).pause();
        }
        idle();
        return scanner;
    }

    ShadowCamera camera() {
        return shadowOf(scanner.cameraController.camera);
    }

    void idle() {
        // Three rounds let work hop between the worker and main loopers a few times. For example,
        // a worker task can post a main-thread callback that posts back to the worker. Each round
        // also moves the main clock 20 ms, so delayed main tasks that fall due in that time run.
        for (int i = 0; i < 3; i++) {
            if (scanner != null && scanner.workerThread != null) {
                shadowOf(scanner.workerThread.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    /** The badge opens the review screen; then the page menu's button with that id. */
    void review() {
        click(scanner.badgeLayout.getChildAt(0));
    }

    void menu(int buttonId) {
        // The menu button is clicked and the loopers idled before actionDialog is searched, so
        // buttonId must name a view inside that dialog.
        click(scanner.pageMenuButton);
        click(scanner.actionDialog.findViewById(buttonId));
    }

    List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        // Collects the page ids in the order of scanner.pages.items.
        for (Gallery$Item item : scanner.pages.items) {
            ids.add(item.mID);
        }
        return ids;
    }

    void finish() {
        controller.pause().stop().destroy();
    }

    /** One NV21 preview frame of the camera's preview size (320 x 240): a light page inset by margin. */
    void frame(int margin) {
        // NV21 is a full-size luma plane of 76800 bytes, followed by half that many bytes of
        // interleaved chroma. Filling the chroma with 128 makes it neutral, so the frame is grey.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        Arrays.fill(nv21, 320 * 240, nv21.length, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // The vertical inset is three quarters of the horizontal one, which keeps the page
                // at 4:3 like the frame. With margin 40 the page spans x 40..279 and y 30..209.
                boolean page = x >= margin && x < 320 - margin && y >= margin * 3 / 4 && y < 240 - margin * 3 / 4;
                // 235 and 16 are the video-range luma values for white and black.
                nv21[y * 320 + x] = (byte) (page ? 235 : 16);
            }
        }
        camera().invokePreviewCallback(nv21);
        idle();
    }

    /** The shutter, the camera's focus and picture, then the engine's answer. */
    void shoot() {
        scanner.captureButton.performClick();
        // Fires a successful autofocus result on the scanner's own camera right after the shutter
        // click. The idle afterwards lets the resulting work on both loopers run.
        camera().invokeAutoFocusCallback(true, scanner.cameraController.camera);
        idle();
    }
}
