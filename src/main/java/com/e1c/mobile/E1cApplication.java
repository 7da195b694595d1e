package com.e1c.mobile;

import android.app.Application;

/**
 * The application: reports any uncaught exception through CrashHandler.
 */
public class E1cApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }
}
