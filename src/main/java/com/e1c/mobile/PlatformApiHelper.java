/*
 * Static wrappers around Android framework calls: creating an AudioRecord builder, getting the
 * NotificationManager, starting fingerprint authentication, setting a StaticLayout text direction
 * and listing audio devices.
 */
package com.e1c.mobile;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

public abstract class PlatformApiHelper {

    public static AudioRecord.Builder newAudioRecordBuilder() {
        return new AudioRecord.Builder();
    }

    public static Object getNotificationService(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    public static void authenticateFingerprint(FingerprintManager fm, FingerprintManager.CryptoObject crypto, CancellationSignal cancellationSignal, FingerprintAuthCallback callback) {
        int flags = 0;
        // Zero flags and a null handler make FingerprintManager deliver the callback results on
        // the main looper.
        Handler handler = null;
        fm.authenticate(crypto, cancellationSignal, flags,
                callback, handler);
    }

    public static void setTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic heuristic){
        builder.setTextDirection(heuristic);
    }

    public static AudioDeviceInfo[] getAudioDevices(AudioManager audioManager) {
        // GET_DEVICES_ALL returns both input and output devices in one array.
        return audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
    }
}
