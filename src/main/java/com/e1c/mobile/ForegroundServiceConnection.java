/*
 * Lets an AudioTrackImpl hold the AudioForegroundService it is bound to: on connect the service
 * taken from its LocalBinder goes into the owner's foregroundService, and on disconnect that field
 * is set back to null.
 */
package com.e1c.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection whose owner is picked by type:
 *   1 - AudioTrackImpl, bound to AudioForegroundService while playing in foreground mode
 */
public final class ForegroundServiceConnection implements ServiceConnection {
    public final Object owner;
    public final int type;

    public ForegroundServiceConnection(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only type 1 is handled; a binder of any other class leaves the field unchanged.
        if (type == 1 && binder instanceof AudioForegroundService.LocalBinder)
            ((AudioTrackImpl) owner).foregroundService = ((AudioForegroundService.LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (type == 1)
            ((AudioTrackImpl) owner).foregroundService = null;
    }
}
