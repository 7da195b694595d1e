package com.e1c.mobile;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;

import java.util.function.Consumer;

/**
 * Calls into newer platform APIs, each kept in its own holder.
 */
public final class AppHooks {
    private AppHooks() {
    }

    /** API 33: receivers must say whether other apps may send to them. */
    public static final class ReceiverCompat {
        public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    /** API 30: a foreground service names its type. */
    public static final class ForegroundServiceApi30 {
        public static void startForeground(Service service, Notification notification) {
            service.startForeground(1895825408, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
    }

    /** Tells a permission callback that its request ended without a grant. */
    public static final class CleanupUtils {
        @SuppressWarnings("unchecked")
        public static void release(Consumer<?> callback) {
            ((Consumer<Boolean>) callback).accept(Boolean.FALSE);
        }
    }
}
