package com.e1c.mobile;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Describes one still taken by the camera bridge: the preview size it was taken with, the aspect
 * ratio (width / height) to show it in, whether it is mirrored (front camera), and where and how
 * it is written.
 */
public final class FrameEncoder {
    public Size previewSize;
    public float aspectRatio;
    public boolean mirrored;
    public String path;
    public String format;
    /**
     * Compression quality from 0 to 100; PNG is lossless and ignores it.
     */
    public int quality = 90;

    /**
     * Writes the camera's JPEG bytes as they are; without them the bitmap is compressed in the
     * format asked for ("png", otherwise JPEG). Returns the path written, or null on failure.
     */
    public String write(Bitmap bitmap, byte[] jpeg) {
        // The stream is closed on both the success and the failure path, and an existing file at
        // path is overwritten.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // When jpeg is given, the bitmap, format and quality are not used.
            if (jpeg != null)
                out.write(jpeg);
            else
                bitmap.compress("png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
