// Stands in for the native engine: its files behind NativeFileOutputStream handles, each a real
// temporary file opened on the first call for its handle.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@Implements(NativeFileOutputStream.class)
public class ShadowNativeFileOutputStream {
    private static final Map<Long, RandomAccessFile> files = new HashMap<>();
    private static final Map<Long, File> paths = new HashMap<>();

    private static synchronized RandomAccessFile file(long handle) {
        try {
            RandomAccessFile f = files.get(handle);
            if (f == null) {
                File path = File.createTempFile("engine-file", ".bin");
                path.deleteOnExit();
                f = new RandomAccessFile(path, "rw");
                files.put(handle, f);
                paths.put(handle, path);
            }
            return f;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the engine's file for handle holds now. */
    public static synchronized byte[] contents(long handle) throws IOException {
        file(handle);
        return Files.readAllBytes(paths.get(handle).toPath());
    }

    public static synchronized void reset() throws IOException {
        for (RandomAccessFile f : files.values())
            f.close();
        for (File p : paths.values())
            p.delete();
        files.clear();
        paths.clear();
    }

    @Implementation
    protected static synchronized long NativeGetFileSize(long handle) throws IOException {
        return file(handle).length();
    }

    @Implementation
    protected static synchronized void NativeJump(long handle, long position) throws IOException {
        file(handle).seek(position);
    }

    @Implementation
    protected static synchronized void NativeWrite(long handle, byte[] data, int dataLength, int offset, int count)
            throws IOException {
        file(handle).write(data, offset, count);
    }
}
