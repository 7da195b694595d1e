package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by AudioTrackImpl in foreground mode; while the activity is paused AudioTrackImpl moves it
 * to the foreground so playback keeps running.
 */
public class AudioForegroundService extends Service {

    /** Hands the bound service itself to the connection in this process. */
    public final class LocalBinder extends Binder {
        /**
         * The caller gets the service object itself, so this works only for clients in the same
         * process.
         */
        public AudioForegroundService getService() {
            return AudioForegroundService.this;
        }
    }

    /**
     * One binder serves every bind, so all clients get this same service instance.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Unbinding ends the service; the foreground notification goes with it.
    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
