package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Consumer;

/**
 * One runtime permission request: run on the UI thread it notes the names in prefs.dat and asks
 * the user; App answers it from onRequestPermissionsResult.
 */
public final class PermissionRequest implements Runnable {
    public final String[] permissions;
    public final long requestId;
    public final int requestCode;
    public final Consumer<Boolean> callback;
    public PermissionResult result;

    public PermissionRequest(String[] permissions, long requestId, int requestCode, Consumer<Boolean> callback) {
        this.permissions = permissions;
        this.requestId = requestId;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Each name is stored as true before the dialog appears. commit() writes synchronously, so
        // the mark is saved before the request is made.
        SharedPreferences.Editor editor = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).edit();
        for (String permission : permissions)
            editor.putBoolean(permission, true);
        editor.commit();
        // Queued before asking, so App can find the request when onRequestPermissionsResult
        // arrives.
        App.permissionRequests.add(this);
        App.sActivity.requestPermissions(permissions, requestCode);
    }
}
