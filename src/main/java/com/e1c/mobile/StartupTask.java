/*
 * Runs the app's startup work. It creates the shared UI executor if there is none, initializes the
 * native side, passes the launch intent to push notification handling and marks the starter
 * initialized. It then tries two advertising implementations in turn by reflection, and finally
 * notifies the lock so that a thread waiting on it can go on.
 */
package com.e1c.mobile;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class StartupTask implements Runnable {
    public final App app;
    public final Object lock;

    public StartupTask(final App app, final Object lock) {
        this.app = app;
        this.lock = lock;
    }

    public void run() {
        if (UIThread.executor == null)
            UIThread.executor = new ScheduledThreadPoolExecutor(15);

        String str = Starter.tag;

        App.NativeAppInit(null);
        PushNotificationService.handleIntent(this.app.getIntent());
        Starter.setInitialized(true);
        boolean initialized = false;
        try {
            // A failure of the class lookup, the method lookup or the invocation only leaves
            // initialized false.
            Class<?> adsClass = Class.forName("com.e1c.mobile.ads.google.AdvertisingManagerImpl");
            Method method = adsClass.getDeclaredMethod("initialize", Activity.class);

            initialized = (Boolean) method.invoke(adsClass, App.sActivity);

        } catch (Throwable ignored) {
        }

        // Fall back to the Huawei ads implementation when the Google one is unavailable
        if (!initialized) {
            try {
                // The second implementation is tried only when the first did not report success.
                Class<?> adsClass = Class.forName("com.e1c.mobile.ads.huawei.AdvertisingManagerImpl");

                Method method = adsClass.getDeclaredMethod("initialize", Activity.class);

                initialized = (Boolean) method.invoke(adsClass, App.sActivity);


            } catch (Throwable ignored) {
            }
        }
        // notify wakes at most one thread, and only one that is already waiting on this lock.
        synchronized (this.lock) {
            this.lock.notify();
        }
    }
}
