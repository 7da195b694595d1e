// Stands in for the native engine: keeps the push payloads the Java side hands it.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService {
    public static final List<String> payloads = Collections.synchronizedList(new ArrayList<String>());

    public static void reset() {
        payloads.clear();
    }

    @Implementation
    protected static void NativeOnNotification(String data) {
        payloads.add(data);
    }
}
