/*
 * Runs the App activity under Robolectric, starting it with an "item" extra, and checks the app
 * shell's jobs: startup, the crash handler, work posted from other threads, quit, blocking
 * start-for-result, the exit dialog, orientation handling, system settings, lifecycle listeners
 * and text action modes. Before each test the shadow classes' static records are reset, so a call
 * log such as ShadowApp.calls begins with the "init" entry from setup. Work posted to the main
 * thread runs only when a test idles the main looper, as the cross-thread test shows by checking
 * that nothing ran before idle().
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** App shell jobs, driven through the host (Robolectric) and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    ActivityController<App> controller;
    App app;

    @Before
    public void start() {
        // Reset before building the activity so that static records from an earlier test do not
        // leak into this one's assertions.
        ShadowApp.reset();
        ShadowUIThread.reset();
        ShadowPushNotificationService.reset();
        // The startup test expects this extra to reach the push notification shadow as the JSON
        // payload {"item":"order 12"}.
        controller = Robolectric.buildActivity(App.class,
                new Intent(Intent.ACTION_MAIN).putExtra("item", "order 12")).setup();
        app = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the runnable on a new thread and returns it, so the test can join or poll it while
     * the main looper stays in its hands.
     */
    static Thread worker(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    @Test
    public void startRunsEngineInitOffTheUiThreadThenShowsMainView() {
        // Setup alone must have run the engine init on the thread named StartupTask, set the UI
        // executor and installed a UIView as the content's first child.
        assertEquals("StartupTask", ShadowApp.initThread);
        assertEquals("[{\"item\":\"order 12\"}]", ShadowPushNotificationService.payloads.toString());
        assertTrue(Starter.isInitialized());
        assertNotNull(UIThread.executor);
        assertSame(app, App.sActivity);
        assertTrue(app.mainView instanceof UIView);
        assertSame(app.mainView, ((android.view.ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
    }

    /**
     * Allows every permission but turns System.exit into a SecurityException that carries the exit
     * status, so the crash handler's exit can be observed without ending the test JVM.
     */
    @DoNotInstrument
    static class NoExit extends SecurityManager {
        public void checkPermission(Permission p) {
        }

        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void uncaughtExceptionOpensErrorActivityWithTheStack() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            // The handler is expected to exit with status 1; if it returns instead, fail() ends
            // the test.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // Before exiting, the handler must have started ErrorActivity, and that activity shows the
        // exception's stack trace, which begins with its class and message.
        Intent intent = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertTrue(error.stackView.getText().toString().startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void engineWorkQueuedFromAnyThreadRunsOnTheUiThread() throws Exception {
        final List<String> ranOn = new ArrayList<>();
        // join makes sure the post has happened; ranOn stays empty until idle() runs the queue,
        // and then the work reports the test's own thread name, which is the main looper's thread.
        worker(() -> ShadowUIThread.post(() -> ranOn.add(Thread.currentThread().getName()))).join();
        assertTrue(ranOn.isEmpty());
        idle();
        assertEquals(Thread.currentThread().getName(), ranOn.get(0));
    }

    @Test
    public void quitTerminatesStopsExecutorUnloadsClearsAndFinishes() {
        // A live image and an active edit are set up so that quit's clearing of both can be seen.
        GraphicsImpl.images.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        UIEdit.activeEdit = new UIEdit(app);
        App.quit();
        idle();
        // Order matters: the term call still sees the executor, and the unload call comes after it
        // has been cleared.
        assertEquals("[init, term executor=true, unload executor=false]", ShadowApp.calls.toString());
        assertNull(UIThread.executor);
        assertTrue(GraphicsImpl.images.isEmpty());
        assertTrue(app.isFinishing());
        assertNull(UIEdit.activeEdit);
    }

    @Test
    public void startForResultBlocksTheCallerUntilTheResultArrives() throws Exception {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // The caller blocks inside startActivityForResultAndWait, so the loop keeps idling the
        // main looper until the start request, with request code 42, shows up.
        Thread caller = worker(() -> App.startActivityForResultAndWait(pick, 42));
        while (shadowOf(app).peekNextStartedActivityForResult() == null) {
            Thread.sleep(5);
            idle();
        }
        assertTrue(caller.isAlive());
        assertEquals(42, shadowOf(app).getNextStartedActivityForResult().requestCode);
        Intent data = new Intent().putExtra("uri", "content://x/1");
        // Delivering the result should release the caller; the 2000 ms join keeps a missed release
        // from hanging the test.
        shadowOf(app).receiveResult(pick, android.app.Activity.RESULT_OK, data);
        caller.join(2000);
        assertFalse(caller.isAlive());
        assertFalse(App.startActivityFailed);
        assertEquals(android.app.Activity.RESULT_OK, App.activityResultCode);
        assertSame(data, App.activityResultData);
    }

    @Test
    public void startForResultWithNoActivityReleasesAtOnce() throws Exception {
        // With activity checks on, an intent that no activity resolves fails to start, and the
        // caller must return by itself without any result.
        shadowOf(app.getApplication()).checkActivities(true);
        Thread caller = worker(() -> App.startActivityForResultAndWait(new Intent("no.such.ACTION"), 43));
        while (caller.isAlive()) {
            Thread.sleep(5);
            idle();
        }
        assertTrue(App.startActivityFailed);
        assertNull(App.pendingIntent);
    }

    @Test
    public void exitDialogFinishesApp() {
        // The dialog is shown through the main looper, so it exists only after idle().
        App.showExitDialog("Cannot continue");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.isFinishing());
    }

    void turn(int degrees) {
        app.orientationListener.onOrientationChanged(degrees);
    }

    @Test
    public void deviceTurnStableFor555msGoesThroughTheEngine() {
        // The second reading comes after 600 ms at the same angle, longer than 555 ms, so the turn
        // is accepted; 8 is the value of SCREEN_ORIENTATION_REVERSE_LANDSCAPE, which the engine
        // receives.
        turn(90);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        turn(90);
        assertEquals("[init, orientation 8]", ShadowApp.calls.toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, app.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, App.currentOrientation);
    }

    @Test
    public void briefTiltIsIgnored() {
        // Neither angle is held for 555 ms before the next reading, so the engine gets no
        // orientation call and the app stays portrait.
        turn(90);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        turn(0);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        turn(0);
        assertEquals("[init]", ShadowApp.calls.toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, App.currentOrientation);
    }

    /**
     * Idling after the write delivers the change notice that the app observes.
     */
    void putSystem(String name, int value) {
        Settings.System.putInt(app.getContentResolver(), name, value);
        idle();
    }

    @Test
    public void rotationLockFollowsTheSystemSetting() {
        // A value of 1 means auto-rotate is on, so the rotation is not locked; 0 locks it.
        putSystem(Settings.System.ACCELEROMETER_ROTATION, 1);
        assertFalse(app.rotationLocked);
        putSystem(Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(app.rotationLocked);
    }

    @Test
    public void settingsNoticesReachTheEngine() {
        // Each write sends the engine one settings call, in the order of the writes, with the
        // codes shown.
        putSystem(Settings.System.TIME_12_24, 24);
        putSystem(Settings.System.FONT_SCALE, 2);
        assertEquals("[init, settings 0, settings 2]", ShadowApp.calls.toString());
    }

    @Test
    public void lifecycleEventsFanOutAndAListenerMayLeaveDuringDestroy() {
        // The listener removes itself inside onDestroy; the single "destroy" at the end of the log
        // shows that leaving during dispatch breaks nothing.
        final List<String> log = new ArrayList<>();
        app.addLifecycleListener(new ActivityLifecycle() {
            public void onStart() { log.add("start"); }
            public void onResume() { log.add("resume"); }
            public void onPause() { log.add("pause"); }
            public void onStop() { log.add("stop"); }
            public void onRotate() { log.add("rotate"); }
            public void onDestroy() { log.add("destroy"); app.removeLifecycleListener(this); }
        });
        // A configuration change to landscape is logged as "rotate" and not as a restart; the
        // setup's own start and resume come before the listener is added, so they are not logged.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        controller.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals("[rotate, pause, stop, start, resume, pause, stop, destroy]", log.toString());
    }

    @Test
    public void textActionModeIsWrappedAndClearedOnDestroy() {
        final List<String> log = new ArrayList<>();
        UIEdit edit = new UIEdit(app);
        ((UIView) app.mainView).addView(edit);
        ActionMode.Callback callback = new ActionMode.Callback2() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { log.add("create"); return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { log.add("prepare"); return true; }
            public boolean onActionItemClicked(ActionMode m, MenuItem i) { return false; }
            public void onDestroyActionMode(ActionMode m) { log.add("destroy"); }
            public void onGetContentRect(ActionMode m, android.view.View v, android.graphics.Rect r) { log.add("rect"); }
        };
        // The mode the edit starts must be the one the activity keeps; a floating mode also asks
        // the callback for its content rect, so "rect" falls between prepare and destroy.
        ActionMode mode = edit.startActionMode(callback, ActionMode.TYPE_FLOATING);
        assertSame(mode, app.actionMode);
        idle();
        mode.finish();
        idle();
        assertEquals("[create, prepare, rect, destroy]", log.toString());
        assertNull(app.actionMode);
    }
}
