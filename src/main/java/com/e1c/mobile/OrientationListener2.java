/*
 * Counter-rotates the capture activity's root layout when the screen orientation changes while the
 * activity is in multi-window mode. Outside that mode, every layout pass does nothing.
 */
package com.e1c.mobile;

import android.content.pm.ActivityInfo;
import android.view.ViewTreeObserver;

public final class OrientationListener2
    implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CaptureActivity activity;

    public OrientationListener2(final CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        final CaptureActivity activity = this.activity;
        if (activity.isInMultiWindowMode()) {
            final int screenOrientation = Utils.getScreenOrientation();
            // This runs only when the orientation differs from the last one stored, so repeated
            // layout passes do not reapply the rotation. An orientation other than the four listed
            // leaves the rotation as it is but is still stored.
            if (activity.orientation != screenOrientation) {
                switch (screenOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                        activity.rootLayout.setRotation(-90.0f);
                        break;
                    }
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                        activity.rootLayout.setRotation(0.0f);
                        break;
                    }
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                        activity.rootLayout.setRotation(-270.0f);
                        break;
                    }
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                        activity.rootLayout.setRotation(-180.0f);
                        break;
                    }
                }
                activity.orientation = screenOrientation;
            }
        }
    }
}
