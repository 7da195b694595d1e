/*
 * Keeps the camera focusing in a loop: each autofocus callback schedules a BackgroundTask on the
 * shared AsyncTask thread pool, but only while focusing is true. The constructor checks once
 * whether the current focus mode allows this. If it does, the constructor schedules the first task
 * itself instead of calling autoFocus. stopAutoFocus cancels the camera's autofocus and the
 * pending task and clears focusing, so a late callback schedules nothing; startAutoFocus sets it
 * again. All three methods are synchronized on the instance, so changes to the flag and the task
 * do not interleave.
 */
package com.e1c.mobile;

import android.hardware.Camera;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Периодически запускает автофокус камеры, если её режим фокусировки это поддерживает.
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback {

    public static final ArrayList<String> AUTO_FOCUS_MODES = new ArrayList<>(4);
    static {
        AUTO_FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_AUTO);
        AUTO_FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_MACRO);
        AUTO_FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public final Camera camera;
    public final boolean autoFocusSupported;
    public long retryDelayMs = 1000;
    public boolean focusing;
    public BackgroundTask pendingTask;

    public AutoFocusManager(final Camera camera) {
        this.camera = camera;

        final Camera.Parameters parameters = camera.getParameters();
        final String focusMode = parameters.getFocusMode();
        autoFocusSupported = AUTO_FOCUS_MODES.contains(focusMode);

        // Without support, focusing stays false, so the direct onAutoFocus call below schedules
        // nothing and the manager stays inert.
        focusing = autoFocusSupported;
        onAutoFocus(false, camera);
    }

    /**
     * Запускает автофокус.
     */
    public synchronized void startAutoFocus() {
        if (autoFocusSupported) {
            focusing = true;
            try {
                // focusing is set before the call so that the callback it triggers reschedules; a
                // RuntimeException from the camera is only printed.
                camera.autoFocus(this);
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Отменяет автофокус и отложенную задачу.
     */
    public synchronized void stopAutoFocus() {
        if (autoFocusSupported) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        focusing = false;
    }

    @Override
    public synchronized void onAutoFocus(final boolean success, final Camera camera) {

        if (focusing) {
            pendingTask = new BackgroundTask(1, this);
            try {
                // The executor is read by reflection from the public static field; if the lookup
                // or the execution fails, the exception is printed and pendingTask stays assigned
                // without running.
                Field fExecutor = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
                Executor executor = (Executor) fExecutor.get(AsyncTask.class);
                pendingTask.executeOnExecutor(executor, (Void[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
