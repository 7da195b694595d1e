// Stands in for the native engine: the natives App declares (start, stop, unload, permission
// answers, orientation and settings notices).
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(App.class)
public class ShadowApp extends ShadowActivity {
    /** Every engine call in the order it came, e.g. "init", "term", "unload", "permission 7 true". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** The thread NativeAppInit ran on. */
    public static volatile String initThread;

    public static void reset() {
        calls.clear();
        initThread = null;
    }

    @Implementation
    protected static void NativeAppInit(String param) {
        initThread = Thread.currentThread().getName();
        calls.add("init");
    }

    @Implementation
    protected static void NativeAppTerm() {
        calls.add("term executor=" + (UIThread.executor != null));
    }

    @Implementation
    protected static void NativeUnLoadLibs() {
        calls.add("unload executor=" + (UIThread.executor != null));
    }

    @Implementation
    protected static void NativeOnPermission(long requestId, boolean granted) {
        calls.add("permission " + requestId + " " + granted);
    }

    /** The engine accepts the turn and applies it. */
    @Implementation
    protected static void NativeOnOrientationChanged(int orientation) {
        calls.add("orientation " + orientation);
        App.setInterfaceOrientation(orientation);
    }

    @Implementation
    protected static void NativeOnSettingsChanged(int what) {
        calls.add("settings " + what);
    }
}
