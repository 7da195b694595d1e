package com.e1c.mobile;

import java.io.OutputStream;

/**
 * An output stream over a file that native code opened; every write goes to the native file
 * handle at its current position.
 */
public class NativeFileOutputStream extends OutputStream {

    public final long fileHandle;

    public static native long NativeGetFileSize(long handle);

    // Moves the native file position to an absolute offset.
    public static native void NativeJump(long handle, long position);

    // Writes count bytes of data, starting at offset, at the current position.
    public static native void NativeWrite(long handle, byte[] data, int dataLength, int offset, int count);

    public NativeFileOutputStream(long fileHandle) {
        this.fileHandle = fileHandle;
    }

    @Override
    public void write(int b) {
        // Only the low 8 bits of b are written, as OutputStream requires.
        NativeWrite(fileHandle, new byte[] { (byte) b }, 1, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int count) {
        // The whole array length goes with offset and count, so native code sees the array's
        // bounds.
        NativeWrite(fileHandle, data, data.length, offset, count);
    }

    // Native writes are unbuffered, so there is nothing to flush.
    @Override
    public void flush() {
    }
}
