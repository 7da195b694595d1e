// Stands in for the native engine: its files behind NativeFileInputStream handles, each the bytes a test or
// run put in files, read from a position kept per handle.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(NativeFileInputStream.class)
public class ShadowNativeFileInputStream {
    public static final Map<Long, byte[]> files = new HashMap<>();
    public static final Map<Long, Long> positions = new HashMap<>();

    /** The stand-in's reset (a shadow method named reset() would stand in for NativeFileInputStream.reset()). */
    public static synchronized void clear() {
        files.clear();
        positions.clear();
    }

    @Implementation
    protected static synchronized int NativeRead(long handle, byte[] data, int dataLength, int offset, int count) {
        byte[] file = files.get(handle);
        int pos = (int) (long) positions.getOrDefault(handle, 0L);
        int n = Math.min(count, file.length - pos);
        if (n <= 0)
            return -1;
        System.arraycopy(file, pos, data, offset, n);
        positions.put(handle, (long) pos + n);
        return n;
    }

    @Implementation
    protected static synchronized void NativeJump(long handle, long position) {
        positions.put(handle, position);
    }

    @Implementation
    protected static synchronized long NativeGetFileSize(long handle) {
        return files.get(handle).length;
    }
}
