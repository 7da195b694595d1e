/*
 * Checks helpers around the camera screens. They cover choosing and measuring the preview size,
 * the barcode screen's repeating autofocus, and turning the torch on and off through camera2 and
 * through the older Camera API. They also cover the barcode screen's delayed turn on a stable tilt
 * and its behaviour under the rotation lock. Each test builds an App activity and stores it in the
 * static App.sActivity before the helpers run. The autofocus test captures AsyncTask work in a
 * list, so each focus step is run by hand and its effect checked in between.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.View;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Preview sizing, autofocus, torch and barcode screen orientation. */
@RunWith(RobolectricTestRunner.class)
public class CameraHelpersTest {
    App app;

    @Before
    public void host() {
        // The activity is only built, not set up; the static holder is assigned by hand.
        app = Robolectric.buildActivity(App.class).get();
        App.sActivity = app;
    }

    /**
     * Registers a camera id whose characteristics report a flash, so torch lookups can find it.
     */
    void addCamera(String id) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, c);
    }

    @Test
    public void previewTakesTheClosestRatioWithinFullHdAndKeepsItUndistorted() {
        Size[] sizes = {new Size(4000, 2250), new Size(1920, 1080), new Size(1280, 720), new Size(1440, 1080)};
        // The 4000x2250 entry is above full HD and 1440x1080 is 4:3; for this 720x1280 request
        // 1280x720 is returned.
        assertEquals(new Size(1280, 720), CameraPreviewView.chooseOptimalSize(sizes, 720, 1280));
        CameraPreviewView view = new CameraPreviewView(app);
        view.camera = new CameraNewImpl();
        view.setSizes(sizes);
        // For a 1000x2000 surface the same list gives 1920x1080.
        view.configureSurface(1000, 2000);
        assertEquals(new Size(1920, 1080), view.getPreviewSize());
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        assertEquals(1000, view.getMeasuredWidth());
        // At full width the height keeps 16:9: 1000 * 1920 / 1080 = 1777.7, truncated to 1777.
        assertEquals(1777, view.getMeasuredHeight());
    }

    @Test
    public void barcodeScreenRefocusesEveryRetryDelayUntilPaused() {
        List<Runnable> tasks = new ArrayList<>();
        // Submitted AsyncTasks go into this list instead of running, so each autofocus step runs
        // only when the test calls it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<com.google.zxing.client.android.CaptureActivity> c =
                Robolectric.buildActivity(com.google.zxing.client.android.CaptureActivity.class).setup();
        c.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        Camera camera = c.get().camera;
        // Shortens the retry delay so the next focus attempt is queued without waiting.
        c.get().autoFocus.retryDelayMs = 1;
        tasks.remove(0).run();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // A focus callback queues the next attempt, so one task is waiting again.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(1, tasks.size());
        // After pause, the queued task runs but requests no focus, and the camera has been
        // released.
        c.pause();
        tasks.remove(0).run();
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void torchTurnsOnAndOffThroughCamera2AndTheOldApi() {
        addCamera("0");
        // Resets the static torch field before the availability check.
        CaptureActivity.torch = null;
        assertTrue(CaptureActivity.isTorchAvailable());
        CaptureActivity.setTorch(true);
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        CaptureActivity.setTorch(false);
        assertFalse(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));

        // LegacyTorch's availability depends on the flash system feature being reported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        LegacyTorch legacy = new LegacyTorch();
        assertTrue(legacy.isAvailable());
        legacy.setTorch(true);
        // While lit, LegacyTorch holds an opened camera set to flash mode torch with the preview
        // running.
        Camera camera = (Camera) legacy.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        // Turning it off releases that camera and clears the field.
        legacy.setTorch(false);
        assertNull(legacy.camera);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void torchIsFoundWhenTheFirstCameraIsNotNumberZero() {
        // Only id "1" exists, so the torch must be found without assuming a camera "0".
        addCamera("1");
        assertTrue(new CameraTorch().isAvailable());
    }

    @Test
    public void barcodeScreenTurnsAfter555msAndStaysOffUnderTheRotationLock() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // Auto rotation is on, so the screen follows the tilt.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityController<com.google.zxing.client.android.CaptureActivity> c =
                Robolectric.buildActivity(com.google.zxing.client.android.CaptureActivity.class).setup();
        com.google.zxing.client.android.CaptureActivity scan = c.get();
        // Requested orientation 1 is portrait, the starting state.
        assertEquals(1, scan.getRequestedOrientation());
        // A tilt to 270 must hold: repeated at 500 ms, the request is still portrait; repeated
        // again after 600 ms, it switches to 0, landscape.
        scan.t.onOrientationChanged(270);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        scan.t.onOrientationChanged(270);
        assertEquals(1, scan.getRequestedOrientation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scan.t.onOrientationChanged(270);
        assertEquals(0, scan.getRequestedOrientation());

        // With auto rotation off, d.onChange is invoked and the screen paused and resumed; u must
        // then be true and t must not be enabled.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        scan.d.onChange(false);
        c.pause().resume();
        // mEnabled is private in OrientationEventListener, so reflection reads it.
        Field enabled = OrientationEventListener.class.getDeclaredField("mEnabled");
        enabled.setAccessible(true);
        assertTrue(scan.u);
        assertFalse((Boolean) enabled.get(scan.t));
    }
}
