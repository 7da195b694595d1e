/*
 * Reads an engine file through native calls, keeping position in step with the bytes returned so
 * available() and reset() can use it.
 */
package com.e1c.mobile;

import java.io.InputStream;

/**
 * Reads an engine file (a request body); reset() goes back to the start of the file.
 */
public class NativeFileInputStream extends InputStream {

	public static native int NativeRead(long handle, byte[] data, int dataLength, int offset, int count);
	public static native void NativeJump(long handle, long position);
	public static native long NativeGetFileSize(long handle);

	public long fileHandle;
	public long position;

	public NativeFileInputStream(long fileHandle) {
		this.fileHandle = fileHandle;
	}

	@Override
	public int read() {
		byte[] b = new byte[1];
		// Masking to 0..255 keeps a 0xFF byte apart from -1, the end-of-stream value.
		return read(b, 0, 1) == 1 ? (b[0] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0)
			return 0;
		int n = NativeRead(fileHandle, b, b.length, off, len);
		if (n > 0)
			position += n;
		return n;
	}

	@Override
	public int available() {
		// The remaining bytes are the file size minus position, capped at Integer.MAX_VALUE so a
		// huge file cannot overflow the int.
		return (int) Math.min(Integer.MAX_VALUE, NativeGetFileSize(fileHandle) - position);
	}

	@Override
	public void reset() {
		NativeJump(fileHandle, 0);
		position = 0;
	}
}
