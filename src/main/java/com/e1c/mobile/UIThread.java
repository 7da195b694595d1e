package com.e1c.mobile;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The engine's threads: a shared worker executor and the queue of engine work that must run on
 * the UI thread.
 */
public final class UIThread {
    public static ScheduledThreadPoolExecutor executor;

    private UIThread() {
    }

    /** Called by the engine from any thread when it has queued work for the UI thread. */
    public static void post() {
        // The engine's queued work does not run here; it runs when processQueue is called on the
        // UI thread.
        App.postToUiThread();
    }

    /** Runs on the UI thread: the engine drains its queue. */
    public static void processQueue() {
        // Must be called on the UI thread, as the engine's queued work expects.
        NativeProcessQueue();
    }

    static native void NativeProcessQueue();
}
