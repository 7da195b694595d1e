package com.e1c.mobile;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Hands the payload of a tapped push notification (the extras of the intent that opened App) to
 * the engine.
 */
public final class PushNotificationService {
    private PushNotificationService() {
    }

    public static void handleIntent(Intent intent) {
        if (intent == null)
            return;
        Bundle extras = intent.getExtras();
        // An intent without extras, such as a normal launch, sends nothing to the engine.
        if (extras == null || extras.isEmpty())
            return;
        JSONObject data = new JSONObject();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            try {
                // Every value goes as its string form, so numbers and booleans arrive as strings;
                // a null value becomes JSON null.
                data.put(key, value == null ? JSONObject.NULL : String.valueOf(value));
            } catch (org.json.JSONException ignored) {
            }
        }
        NativeOnNotification(data.toString());
    }

    static native void NativeOnNotification(String data);
}
