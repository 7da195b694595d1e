/*
 * Watches the device's physical orientation and applies a new screen orientation once it has
 * settled, either for the main App activity (mode 0) or for a CaptureActivity (mode 1). Each
 * constructor seeds the current and pending orientation from a default, requests that orientation,
 * reads the auto-rotation system setting, registers a content observer on that setting, and
 * disables the listener when rotation is locked. Each sensor callback sorts the angle into one of
 * four quarter turns, restarts a timer when the result changes, and applies it once the timer has
 * run out. enable refuses to start sensing while rotation is locked.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.google.zxing.client.android.CaptureActivity;

public final class OrientationListener extends OrientationEventListener {

    /**
     * Fixed by the constructor: 0 for the App path and 1 for the CaptureActivity path; it picks
     * the branch in enable and onOrientationChanged.
     */
    public final int mode;
    /**
     * Holds the activity argument; the second Context argument is only passed to the superclass.
     */
    public final Activity context;

    public OrientationListener(App activity, Activity context) {
        super(context);
        this.mode = 0;
        this.context = activity;
        // Pending and current start out equal, so no change is pending at start.
        int defaultRotation = Utils.getDefaultOrientation();
        App.pendingOrientation = defaultRotation;
        App.currentOrientation = defaultRotation;
        activity.setRequestedOrientation(defaultRotation);
        ContentResolver resolver = activity.getContentResolver();
        // When the setting cannot be read the default 0 is returned, so rotation counts as locked.
        int autoRotation = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);

        activity.rotationLocked = autoRotation == 0;
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, activity.rotationObserver);
        // A locked rotation leaves the listener disabled from the start.
        if (activity.rotationLocked)
            this.disable();
    }

    public OrientationListener(CaptureActivity activity, Activity context) {
        // This path passes SENSOR_DELAY_NORMAL as the sensor rate; the App constructor uses the
        // superclass default.
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.mode = 1;
        this.context = activity;
        int defaultRotation = activity.a(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation());

        activity.x = defaultRotation;
        activity.w = defaultRotation;

        activity.setRequestedOrientation(defaultRotation);
        int autoRotation = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        activity.u = autoRotation == 0;
        activity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, activity.d);

        if (activity.u) {
            this.disable();
        }
    }

    /**
     * Overridden so that enabling is refused while rotation is locked; RotationSettingsObserver
     * sets rotationLocked before calling this, so an unlock takes effect.
     */
    public final void enable() {
        switch (this.mode) {
            case 0: {
                Activity activity = this.context;
                if (!((App) activity).rotationLocked)
                    super.enable();
                return;
            }
            case 1: {
                Activity activity = this.context;
                if (!((CaptureActivity) activity).u)
                    super.enable();
            }
            default:
                break;
        }
    }

    // A new orientation is applied only after it has been stable for more than 555 ms
    @Override
    public final void onOrientationChanged(int orientation) {
        switch (this.mode) {
            case 0: {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // Adding 45 centres each quarter turn on a 90-degree step. For example, 320
                    // degrees gives 85 / 90 = 0, 100 gives 305 / 90 = 3, and 180 gives 225 / 90 =
                    // 2, so 0 covers 315 to 45 degrees and 3 covers 46 to 134 degrees.
                    int computedOrientation = Utils.rotationToOrientation(((405 - orientation) % 360) / 90);

                    if (App.pendingOrientation != computedOrientation) {
                        App.orientationChangeTime = System.currentTimeMillis();
                        App.pendingOrientation = computedOrientation;
                    }
                } else if (App.pendingOrientation != App.currentOrientation) {
                    App.orientationChangeTime = System.currentTimeMillis();
                    App.pendingOrientation = App.currentOrientation;
                }

                // A zero time means no change is waiting, so only a timer that was started can
                // fire.
                if (App.orientationChangeTime != 0L && System.currentTimeMillis() - App.orientationChangeTime > 555L) {
                    App.orientationChangeTime = 0L;

                    if (App.currentOrientation != App.pendingOrientation) {
                        UIView.orientationChanged = true;
                        Activity context = this.context;

                        // Once a main view exists, the native side is told of the change; before
                        // that, the interface orientation is set directly.
                        if (((App) context).mainView != null) {
                            App.currentOrientation = App.pendingOrientation;
                            App.NativeOnOrientationChanged(App.currentOrientation);
                        } else {
                            App.currentOrientation = App.pendingOrientation;
                            App.setInterfaceOrientation(App.currentOrientation);
                        }
                    }
                }

                break;
            }
            case 1: {
                // This branch follows the same steps as mode 0, but keeps its state on the capture
                // activity and applies the result through setRequestedOrientation.
                CaptureActivity capture = (CaptureActivity) this.context;

                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    int newOrientation = capture.a(((405 - orientation) % 360) / 90);

                    if (capture.x != newOrientation) {
                        capture.v = System.currentTimeMillis();

                        capture.x = newOrientation;
                    }
                } else if (capture.x != capture.w) {
                    capture.v = System.currentTimeMillis();

                    capture.x = capture.w;
                }

                if (capture.v != 0L && System.currentTimeMillis() - capture.v > 555L) {
                    capture.v = 0L;

                    if (capture.w != capture.x) {
                        capture.w = capture.x;

                        capture.setRequestedOrientation(capture.x);
                    }
                }
            }
            default:
                break;
        }

    }
}
