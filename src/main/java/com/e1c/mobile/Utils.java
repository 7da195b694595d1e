package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Engine texts and screen-orientation helpers.
 */
public final class Utils {
    private Utils() {
    }

    /** The engine's text for a string id such as "IDS_CANCEL". */
    public static native String NativeLoadString(String id);

    /** The orientation that matches how the display is turned now. */
    public static int getDefaultOrientation() {
        return rotationToOrientation(display().getRotation());
    }

    /**
     * Turns a Surface.ROTATION_* quarter turn into an ActivityInfo.SCREEN_ORIENTATION_* value,
     * taking account of devices whose natural orientation is landscape.
     */
    public static int rotationToOrientation(int rotation) {
        Display display = display();
        // Compared with the current configuration to tell which way the display is naturally
        // turned.
        int turn = display.getRotation();
        boolean portraitNow = App.sActivity.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        // Natural orientation: the current one, swapped when the display is turned a quarter.
        boolean naturalPortrait = (turn == Surface.ROTATION_0 || turn == Surface.ROTATION_180) == portraitNow;
        // On a landscape-natural device one quarter is added: rotation 0 gives quarter 1, so
        // LANDSCAPE. Masking with 3 wraps 3 + 1 to 0, so PORTRAIT.
        int quarter = (rotation + (naturalPortrait ? 0 : 1)) & 3;
        switch (quarter) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            // Covers ROTATION_0, the only value left after masking.
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /** The SCREEN_ORIENTATION_* value the screen shows now (0, 1, 8 or 9). */
    public static int getScreenOrientation() {
        return getDefaultOrientation();
    }

    private static Display display() {
        return ((WindowManager) App.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
