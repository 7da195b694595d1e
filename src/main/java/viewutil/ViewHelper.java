package viewutil;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * View property helpers that work on every API level the app supports.
 */
public final class ViewHelper {
    private ViewHelper() {
    }

    public static void setElevation(View view, float elevation) {
        ViewCompat.setElevation(view, elevation);
    }
}
