/*
 * Reacts to system setting changes for the App in a mode fixed at construction. Mode 0 enables or
 * disables the app's orientation listener as the auto-rotation setting changes, mode 1 sends
 * settings-changed code 0, and any other mode sends code 2. The two notifying modes send only once
 * the app has a main view.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public final class RotationSettingsObserver extends ContentObserver {
    public final int mode;
    public final App app;

    /**
     * Observes system settings; mode 0 follows the auto-rotation setting.
     */
    public RotationSettingsObserver(App app, Handler handler, int mode) {
        super(handler);
        this.mode = mode;
        this.app = app;
    }

    @Override
    public void onChange(boolean selfChange) {
        switch (this.mode) {
            case 0: {
                // Without an orientation listener there is nothing to switch, so the change is
                // ignored.
                if (app.orientationListener != null) {
                    ContentResolver resolver = app.getContentResolver();

                    int autoRotation = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);

                    // ACCELEROMETER_ROTATION is 0 when auto-rotation is off, which locks the
                    // rotation; an unreadable setting also counts as locked.
                    boolean locked = autoRotation == 0;
                    // Only a change in lock state acts, and rotationLocked is updated before
                    // enable is called, because OrientationListener.enable checks it and would
                    // otherwise refuse.
                    if (app.rotationLocked != locked) {
                        app.rotationLocked = locked;
                        if (locked) {
                            app.orientationListener.disable();
                        } else {
                            app.orientationListener.enable();
                        }
                    }
                }
                return;
            }
            case 1: {
                if (app.mainView != null)
                    App.notifySettingsChanged(0);
                return;
            }
            default: {
                if (app.mainView != null)
                    App.notifySettingsChanged(2);
            }
        }
    }
}
