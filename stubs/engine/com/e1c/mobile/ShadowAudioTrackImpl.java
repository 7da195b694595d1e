// Stands in for the native engine: the PCM source AudioTrackImpl pulls from. It hands over the
// bytes a test or run gives with supply(), in chunks of the buffer's capacity.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@Implements(AudioTrackImpl.class)
public class ShadowAudioTrackImpl {
    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private static int handedOver;
    /** How many bytes have been handed to the Java side so far. */
    public static volatile int bytesHandedOver;
    /** The handle of the last NativeGetData call (0 after stop()). */
    public static volatile long lastHandle;

    public static synchronized void supply(byte[] pcm) {
        pending.write(pcm, 0, pcm.length);
    }

    public static synchronized void reset() {
        pending.reset();
        handedOver = 0;
        bytesHandedOver = 0;
        lastHandle = 0;
    }

    @Implementation
    protected static synchronized int NativeGetData(long handle, ByteBuffer buffer) {
        lastHandle = handle;
        byte[] data = pending.toByteArray();
        int n = handle == 0 ? 0 : Math.min(buffer.capacity(), data.length - handedOver);
        for (int i = 0; i < n; i++)
            buffer.put(i, data[handedOver + i]);
        handedOver += n;
        bytesHandedOver = handedOver;
        return n;
    }
}
