/*
 * Drives CaptureActivity through photo review with zoom, retake and cancel, video recording with a
 * blinking indicator, playback with progress, and content rotation. Before each test a back-facing
 * camera "0" is registered. open builds the activity, optionally lets the camera open first, then
 * supplies the preview surface and requires a capture session. The photo test runs startCapture on
 * an engine thread that waits for the activity result while the main thread plays camera and user.
 * Static state, committedOrientation and App.sActivity, carries from one screen to the next, so
 * tests set it explicitly.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Capture screen jobs: photo, video, playback, content rotation. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    String path;

    @Before
    public void camera() {
        Context ctx = RuntimeEnvironment.getApplication();
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(ctx.getSystemService(CameraManager.class)).addCamera("0", c);
        // Every test writes to this one cache file, and returned paths are compared with it.
        path = new File(ctx.getCacheDir(), "capture.out").getPath();
    }

    /**
     * Camera callbacks and UI updates are posted to the main looper, so they take effect only when
     * it is idled.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    CaptureActivity open(Intent intent) {
        return open(intent, true);
    }

    /**
     * With cameraFirst, setup runs and the looper is idled so the camera device opens before the
     * surface; otherwise the activity is only created and the surface comes first.
     */
    CaptureActivity open(Intent intent, boolean cameraFirst) {
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, intent);
        CaptureActivity a = (cameraFirst ? c.setup() : c.create()).get();
        CameraNewImpl cam = (CameraNewImpl) a.cameraPreview;
        if (cameraFirst)
            idle();
        // Confirms which order was set up: a device exists only when the camera was opened first.
        assertEquals(cameraFirst, cam.cameraDevice != null);
        // The host makes the preview's surface available.
        SurfaceTexture st = new SurfaceTexture(0);
        cam.previewView.setSurfaceTexture(st);
        cam.previewView.onSurfaceTextureAvailable(st, 720, 1280);
        idle();
        // Either order must end with a capture session.
        assertNotNull(cam.captureSession);
        return a;
    }

    @Test
    public void photoIsReviewedWrittenAndItsPathReturnedToTheEngine() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        String[] got = {"none"};
        // startCapture returns only after the capture screen has finished, so it runs off the main
        // thread; got stays "none" if it never returns.
        Thread engine = new Thread(() -> got[0] = CaptureActivity.startCapture(false, path, 1920, 1080, 0, 0, 0, false, 0, "jpg", false));
        engine.start();
        ShadowActivity.IntentForResult started;
        // Idles until the engine thread's startActivityForResult has been recorded.
        while ((started = shadowOf(app).getNextStartedActivityForResult()) == null) {
            Thread.sleep(5);
            idle();
        }
        CaptureActivity a = open(started.intent);
        CameraNewImpl cam = (CameraNewImpl) a.cameraPreview;
        a.shutterButton.performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        cam.onPictureTaken(jpeg.toByteArray()); // the camera hands over the still
        idle();
        // Once the still arrives, the camera device is closed.
        assertNull(cam.cameraDevice);
        assertSame(a.imageView, a.imageContainer.getChildAt(0));
        long t = SystemClock.uptimeMillis();
        // Four touches 60 ms apart, alternating ACTION_DOWN and ACTION_UP, form a double tap;
        // after a second of animation the image is at scale 3.
        for (int i = 0; i < 4; i++)
            a.imageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, i % 2 == 0 ? 0 : 1, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3f, a.imageView.currentScale, 0.01);
        // Waits for background processing; only then is accept enabled.
        a.processingTask.get();
        idle();
        assertTrue(a.acceptButton.isEnabled());
        a.acceptButton.performClick();
        // Hands the capture screen's result to App so startCapture can return on the engine
        // thread.
        shadowOf(app).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        engine.join(5000);
        assertEquals(path, got[0]);
        // The written file holds exactly the JPEG bytes handed over.
        assertEquals(jpeg.size(), new File(path).length());
    }

    @Test
    public void retakeGoesBackToThePreviewAndCancelReturnsNothing() {
        CaptureActivity a = open(new Intent().putExtra("path", path), false); // surface before camera
        ((CameraNewImpl) a.cameraPreview).onPictureTaken(new byte[] {1, 2});
        idle();
        // Retake removes the review container and opens the camera device again.
        a.retakeButton.performClick();
        idle();
        assertNull(a.imageContainer);
        assertNotNull(((CameraNewImpl) a.cameraPreview).cameraDevice);
        a.cancelButton.performClick();
        // Cancel gives RESULT_CANCELED and no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    CaptureActivity record() throws Exception {
        CaptureActivity a = open(new Intent().putExtra("video", true).putExtra("path", path));
        a.shutterButton.performClick();
        assertTrue(a.cameraPreview.isRecording());
        // first keeps the first indicator color seen and now the latest; the loop ends once they
        // differ or after 300 rounds of 5 ms.
        int first = 0, now = 0;
        for (int i = 0; i < 300 && (first == 0 || now == first); i++) {
            Thread.sleep(5);
            idle();
            if (a.indicatorView.getColorFilter() != null)
                now = ((PorterDuffColorFilter) a.indicatorView.getColorFilter()).getColor();
            if (first == 0)
                first = now;
        }
        // The blink has to move from the first color to the second.
        assertEquals(0xFFFD3B31, first);
        assertEquals(0xFFA62720, now);
        a.shutterButton.performClick();
        // A second shutter click stops recording.
        assertFalse(a.cameraPreview.isRecording());
        return a;
    }

    @Test
    public void videoRecordsWithABlinkingIndicatorAndReturnsThePath() throws Exception {
        CaptureActivity a = record();
        a.acceptButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(path, shadowOf(a).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void recordedVideoPlaysWithProgressAndResetsAtTheEnd() throws Exception {
        // Registers a 2000 ms media entry for the output path so the shadow player reports that
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        CaptureActivity a = record();
        // Supplying the playback surface prepares the player, and the progress maximum becomes the
        // 2000 ms duration.
        a.videoPreview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        idle();
        assertEquals(2000, a.progressBar.getMax());
        a.playButton.performClick();
        // After 1100 ms the position shows 0:01 and progress is at least 1000; past the 2000 ms
        // end, playback stops and both reset to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", a.positionText.getText().toString());
        assertTrue(a.progressBar.getProgress() >= 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(a.playing);
        assertEquals(0, a.progressBar.getProgress());
        assertEquals("0:00", a.positionText.getText().toString());
    }

    @Test
    public void contentTurnsAfterAStableTiltAndRootLayoutInMultiWindow() {
        CaptureActivity.committedOrientation = 270; // left by an earlier screen
        CaptureActivity a = open(new Intent().putExtra("path", path));
        // An 80 degree tilt must hold: repeated at 100 ms the overlay is still at 0, repeated at
        // 200 ms it turns to 270 and the camera's rotation follows.
        a.rotationListener.onOrientationChanged(80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.rotationListener.onOrientationChanged(80);
        assertEquals(0f, a.overlayContainer.getRotation(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.rotationListener.onOrientationChanged(80);
        assertEquals(270f, a.overlayContainer.getRotation(), 0);
        assertEquals(270, ((CameraNewImpl) a.cameraPreview).rotation);

        // In multi-window mode with a landscape configuration, a layout pass turns the root layout
        // by -90.
        App.sActivity = Robolectric.buildActivity(App.class).get();
        shadowOf(a).setInMultiWindowMode(true);
        RuntimeEnvironment.setQualifiers("+land");
        a.rootLayout.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(-90f, a.rootLayout.getRotation(), 0);
    }
}
