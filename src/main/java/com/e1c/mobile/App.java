/*
 * The launcher activity. It runs a StartupTask on a new thread and blocks the UI thread until that
 * task notifies a lock, then shows a UIView as its content. Engine threads call the static entry
 * points, which post work to the UI thread through sActivity, so each of them needs onCreate to
 * have run first. Activity results, permission results and lifecycle events come back through the
 * overrides: results are matched by request code against the static pending fields and lists, and
 * lifecycle events go to the registered ActivityLifecycle listeners.
 */
package com.e1c.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher activity: starts the engine, hosts its root view and relays results, permissions,
 * rotation and lifecycle events between Android and the engine.
 */
public class App extends Activity {

    /** An action-mode callback that can also give the content rect. */
    public interface IActionModeCallback2 extends ActionMode.Callback {
        /**
         * Same signature as ActionMode.Callback2.onGetContentRect, so an implementation can fill
         * outRect with the area a floating toolbar should avoid.
         */
        void onGetContentRect(ActionMode mode, View view, Rect outRect);
    }

    /** Blocks a thread until an activity result (or a failed start) releases it. */
    public static final class ResultLock {
        /**
         * Set to true by startActivityForResultAndWait before the activity is started, and cleared
         * only by release.
         */
        public boolean waiting;

        /**
         * The loop makes a spurious wakeup wait again. An interrupt returns at once with waiting
         * still true and the result fields at their defaults.
         */
        public synchronized void waitForResult() {
            while (waiting) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * notifyAll wakes every thread in waitForResult. Calling it when no thread waits only
         * clears the flag.
         */
        public synchronized void release() {
            waiting = false;
            notifyAll();
        }
    }

    /**
     * Set in onCreate. Every static entry point dereferences it, so an engine call made before
     * onCreate throws NullPointerException.
     */
    public static App sActivity;

    /**
     * pendingIntent and pendingRequestCode are set under resultLock by
     * startActivityForResultAndWait before the UI-thread task is posted.
     */
    public static Intent pendingIntent;
    public static int pendingRequestCode;
    public static boolean startActivityFailed;
    public static final ResultLock resultLock = new ResultLock();
    /**
     * Reset to RESULT_CANCELED with null data for each request, so an interrupted wait or a
     * release through request code 2000 reads as a cancellation.
     */
    public static int activityResultCode;
    public static Intent activityResultData;

    /**
     * Holds the last value passed to setInterfaceOrientation.
     */
    public static int currentOrientation;
    public static int pendingOrientation;
    public static long orientationChangeTime;

    /**
     * Entries of kind 1 are answered when request code 9500 returns, and entries of kind 0 when
     * 9501 returns. Each entry is removed once it is answered.
     */
    public static final List<PermissionResult> permissionResults = new ArrayList<>();
    /**
     * Searched by request code in onRequestPermissionsResult. An entry stays here while the
     * rationale dialog is open and is removed once it is answered.
     */
    public static final List<PermissionRequest> permissionRequests = new ArrayList<>();
    public static boolean storageAccessRequested;
    /**
     * Starts at 100 and is bumped for each requestPermission call, so the first request gets code
     * 100 and the next one 101.
     */
    static int nextPermissionRequestCode = 100;

    public boolean rotationLocked;
    public ContentObserver rotationObserver;
    public ContentObserver timeFormatObserver;
    public ContentObserver fontScaleObserver;
    public OrientationListener orientationListener;
    public View mainView;
    public ActionMode actionMode;

    /**
     * Listeners may add or remove themselves from inside a callback: each loop walks a snapshot,
     * so no ConcurrentModificationException is thrown.
     */
    private final List<ActivityLifecycle> lifecycleListeners = new CopyOnWriteArrayList<>();

    public static native void NativeAppInit(String param);

    public static native void NativeAppTerm();

    public static native void NativeUnLoadLibs();

    /**
     * requestId is the id the engine passed to requestPermission, requestStorageAccess or
     * requestLibraryAccess.
     */
    public static native void NativeOnPermission(long requestId, boolean granted);

    public static native void NativeOnOrientationChanged(int orientation);

    public static native void NativeOnSettingsChanged(int what);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        Handler handler = new Handler(Looper.getMainLooper());
        // The rotation observer must exist before OrientationListener registers it.
        rotationObserver = new RotationSettingsObserver(this, handler, 0);
        orientationListener = new OrientationListener(this, this);
        // Index 1 watches the 12/24-hour time setting and index 2 watches the font scale. Both are
        // registered with descendants included and are unregistered in onDestroy.
        timeFormatObserver = new RotationSettingsObserver(this, handler, 1);
        fontScaleObserver = new RotationSettingsObserver(this, handler, 2);
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.TIME_12_24), true, timeFormatObserver);
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.FONT_SCALE), true, fontScaleObserver);

        // The UI thread blocks here until StartupTask notifies lock. An interrupt is swallowed and
        // creation goes on.
        Object lock = new Object();
        synchronized (lock) {
            new Thread(new StartupTask(this, lock), "StartupTask").start();
            try {
                lock.wait();
            } catch (InterruptedException e) {
            }
        }
        // The view is built only after the startup wait has ended.
        mainView = new UIView(this);
        setContentView(mainView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityLifecycle l : lifecycleListeners) l.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The orientation listener runs only between onResume and onPause.
        orientationListener.enable();
        for (ActivityLifecycle l : lifecycleListeners) l.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
        for (ActivityLifecycle l : lifecycleListeners) l.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ActivityLifecycle l : lifecycleListeners) l.onStop();
    }

    @Override
    protected void onDestroy() {
        // Listeners are told before the observers are unregistered and before super.onDestroy
        // runs.
        for (ActivityLifecycle l : lifecycleListeners) l.onDestroy();
        getContentResolver().unregisterContentObserver(rotationObserver);
        getContentResolver().unregisterContentObserver(timeFormatObserver);
        getContentResolver().unregisterContentObserver(fontScaleObserver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change reaches the listeners as onRotate, not just rotations.
        for (ActivityLifecycle l : lifecycleListeners) l.onRotate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        // The NFC handler gets the intent first. Push handling runs only if NFC did not take it
        // and Starter is initialized.
        if (!NfcNdefTagManager.handleIntent(intent) && Starter.isInitialized())
            PushNotificationService.handleIntent(intent);
    }

    public void addLifecycleListener(ActivityLifecycle listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(ActivityLifecycle listener) {
        lifecycleListeners.remove(listener);
    }

    // ---- entry points for the engine ----

    /** The engine has queued work for the UI thread. */
    public static void postToUiThread() {
        sActivity.runOnUiThread(new AppActionTask(1));
    }

    /** The engine asks the application to quit. */
    public static void quit() {
        sActivity.runOnUiThread(new AppActionTask(0));
    }

    /**
     * Starts intent for a result and blocks the calling (non-UI) thread until it arrives; then
     * activityResultCode/activityResultData hold it, or startActivityFailed tells a failed start.
     */
    public static void startActivityForResultAndWait(Intent intent, int requestCode) {
        // waiting is set before the UI task is posted, so onActivityResult recognizes the result
        // even if it arrives before waitForResult begins.
        synchronized (resultLock) {
            resultLock.waiting = true;
            pendingIntent = intent;
            pendingRequestCode = requestCode;
            startActivityFailed = false;
            activityResultCode = RESULT_CANCELED;
            activityResultData = null;
        }
        // The caller must not be the UI thread: waitForResult would block the very thread that has
        // to deliver onActivityResult.
        sActivity.runOnUiThread(new AppActionTask(2));
        resultLock.waitForResult();
    }

    /** Asks the user for permissions; the engine gets NativeOnPermission(requestId, granted). */
    public static void requestPermission(long requestId, String[] permissions) {
        // The callback is null, so only the engine hears the answer, through NativeOnPermission.
        final PermissionRequest request = new PermissionRequest(permissions, requestId,
                nextPermissionRequestCode++, null);
        sActivity.runOnUiThread(request);
    }

    /** Sends the user to the all-files access settings (type 0). */
    public static void requestStorageAccess(long requestId) {
        // Cleared in onActivityResult when request code 9500 returns.
        storageAccessRequested = true;
        sActivity.runOnUiThread(new PermissionDialogRunnable(requestId, 0));
    }

    /** Sends the user to the app settings for photo and video library access (type 1). */
    public static void requestLibraryAccess(long requestId) {
        sActivity.runOnUiThread(new PermissionDialogRunnable(requestId, 1));
    }

    /** Tells the user the application cannot go on; the button finishes App. */
    public static void showExitDialog(final String message) {
        // Captured now, so the dialog and the exit button use the activity current at the time of
        // the call.
        final App app = sActivity;
        app.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(app)
                        .setMessage(message)
                        .setPositiveButton(Utils.NativeLoadString("IDS_EXIT"),
                                new DialogClickListener(new ActivityHolder(app), 2))
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    public static void setInterfaceOrientation(int orientation) {
        currentOrientation = orientation;
        sActivity.setRequestedOrientation(orientation);
    }

    public static void notifySettingsChanged(int what) {
        NativeOnSettingsChanged(what);
    }

    /** A per-build text resource, or null when the build has none. */
    public static String getCustomString(String key) {
        // getIdentifier returns 0 for an unknown name, so a key with no string resource gives
        // null.
        int id = sActivity.getResources().getIdentifier(key, "string", sActivity.getPackageName());
        return id == 0 ? null : sActivity.getString(id);
    }

    // ---- results ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branches are tried in order. A matching code counts only while a wait is active.
        // Code 2000 releases the waiter without setting a result, so it sees RESULT_CANCELED and
        // null data. Codes 9500 and 9501 come back from settings screens that report no grant, so
        // access is read again from the system. Example: 9501 gives kind 0 and granted =
        // hasLibraryAccess(), and every kind-0 entry is reported and removed.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pendingRequestCode && resultLock.waiting) {
            activityResultCode = resultCode;
            activityResultData = data;
            resultLock.release();
        } else if (requestCode == 2000) {
            resultLock.release();
        } else if (requestCode == 9500 || requestCode == 9501) {
            int kind = requestCode == 9500 ? 1 : 0;
            boolean granted = requestCode == 9500 ? hasStorageAccess() : hasLibraryAccess();
            if (requestCode == 9500)
                storageAccessRequested = false;
            // The iterator's remove is what allows deleting entries while looping.
            for (Iterator<PermissionResult> it = permissionResults.iterator(); it.hasNext(); ) {
                PermissionResult r = it.next();
                if (r.kind == kind) {
                    it.remove();
                    NativeOnPermission(r.requestId, granted);
                }
            }
        }
    }

    boolean hasStorageAccess() {
        // Below Android 11 (R), storage access is reported as not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    boolean hasLibraryAccess() {
        // Android 13 and later need both image and video read permissions. Earlier versions check
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest request = null;
        // With duplicate codes the last match wins. A code with no match is ignored.
        for (PermissionRequest r : permissionRequests)
            if (r.requestCode == requestCode) request = r;
        if (request == null)
            return;
        // Empty grantResults counts as denied. Example: results [GRANTED, DENIED] where the denied
        // permission wants a rationale give granted=false and rationale=true, so the dialog is
        // shown.
        boolean granted = grantResults.length > 0;
        boolean rationale = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                rationale |= shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        if (!granted && rationale) {
            // The request stays pending: "ask again" repeats it, "give up" answers it.
            new AlertDialog.Builder(this)
                    .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE"))
                    .setMessage(Utils.NativeLoadString("IDS_PERMISSION_RATIONALE"))
                    .setPositiveButton(Utils.NativeLoadString("IDS_RETRY"), new DialogClickListener(request, 1))
                    .setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), new DialogClickListener(request, 0))
                    .setCancelable(false)
                    .create()
                    .show();
            return;
        }
        // The request is removed before notifying, so a later result with the same code cannot
        // match it again.
        permissionRequests.remove(request);
        NativeOnPermission(request.requestId, granted);
        if (request.callback != null)
            request.callback.accept(granted);
    }

    // ---- text action mode ----

    /** Wraps a text action-mode callback in ActionModeWrapper, keeping its content rect. */
    public ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback) {
        // The anonymous Callback2 forwards all five calls, so onGetContentRect also reaches the
        // wrapper.
        final ActionModeWrapper wrapper = new ActionModeWrapper(this, callback);
        return new ActionMode.Callback2() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return wrapper.onCreateActionMode(mode, menu);
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return wrapper.onPrepareActionMode(mode, menu);
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return wrapper.onActionItemClicked(mode, item);
            }

            public void onDestroyActionMode(ActionMode mode) {
                wrapper.onDestroyActionMode(mode);
            }

            public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                wrapper.onGetContentRect(mode, view, outRect);
            }
        };
    }

    /**
     * Once the action mode has ended, the main view is laid out again.
     */
    public void onActionModeDestroyed() {
        if (mainView != null)
            mainView.requestLayout();
    }
}
