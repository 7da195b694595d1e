// Stands in for the native engine: its queue of work for the UI thread and the push payloads it
// is handed.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(UIThread.class)
public class ShadowUIThread {
    /** Engine work waiting for the UI thread. */
    public static final List<Runnable> queue = new ArrayList<>();
    /** Threads the queue was drained on. */
    public static final List<String> drainedOn = new ArrayList<>();

    public static void reset() {
        synchronized (queue) {
            queue.clear();
        }
        drainedOn.clear();
    }

    /** What the engine does from any thread: queue the work, then ask for the UI thread. */
    public static void post(Runnable work) {
        synchronized (queue) {
            queue.add(work);
        }
        UIThread.post();
    }

    @Implementation
    protected static void NativeProcessQueue() {
        drainedOn.add(Thread.currentThread().getName());
        List<Runnable> work;
        synchronized (queue) {
            work = new ArrayList<>(queue);
            queue.clear();
        }
        for (Runnable r : work)
            r.run();
    }
}
