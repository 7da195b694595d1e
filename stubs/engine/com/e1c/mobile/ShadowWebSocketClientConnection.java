// Stands in for the native engine on the WebSocketClientConnection side: keeps every event the connection
// reports, in order, as "<pointer> <event> <data>" (events after close() come with pointer 0).
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(WebSocketClientConnection.class)
public class ShadowWebSocketClientConnection {
    public static final List<String> events = new ArrayList<>();

    public static synchronized void reset() {
        events.clear();
    }

    /** Waits up to timeoutMs until at least count events have come; returns a copy of them. */
    public static synchronized List<String> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (events.size() < count && System.currentTimeMillis() < end)
            ShadowWebSocketClientConnection.class.wait(Math.max(1, end - System.currentTimeMillis()));
        return new ArrayList<>(events);
    }

    private static synchronized void add(long p, String event) {
        events.add(p + " " + event);
        ShadowWebSocketClientConnection.class.notifyAll();
    }

    @Implementation
    protected static void NativeOnWebSocketOnOpenEvent(long p) {
        add(p, "open");
    }

    @Implementation
    protected static void NativeOnWebSocketOnMessageEvent(long p, String s) {
        add(p, "message " + s);
    }

    @Implementation
    protected static void NativeOnWebSocketOnBinaryMessageEvent(long p, byte[] b) {
        add(p, "binary " + new String(b, StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected static void NativeOnWebSocketClose(long p, String reason) {
        add(p, "close " + reason);
    }

    @Implementation
    protected static void NativeOnWebSocketError(long p, String msg) {
        add(p, "error " + msg);
    }
}
