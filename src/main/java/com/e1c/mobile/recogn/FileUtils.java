package com.e1c.mobile.recogn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the scanner's page files. Missing files are tolerated everywhere.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Decodes the image at path scaled to fit width x height, or null when the path is null or the
     * file cannot be decoded.
     */
    public static Bitmap createThumbnail(int width, int height, String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels; an unreadable file
        // reports a non-positive size.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles while half the size still covers the target: 4000x3000 into 500x500 stops at
        // sample 4, decoding 1000x750, then scaled by 0.5 to 500x375.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // At least 1 px, since a very thin image could round a side to 0, which createScaledBitmap
        // rejects.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** Writes bitmap as a JPEG to path; false when there is no bitmap or writing fails. */
    public static boolean writeFile(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // JPEG quality 90; a false result from compress is returned as is.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            // The result of delete is ignored.
            new File(path).delete();
        }
    }

    /** Copies src to dst; nothing happens when src does not exist. */
    public static void copyFile(String src, String dst) {
        File source = new File(src);
        if (!source.exists()) {
            return;
        }
        // dst is overwritten. An IOException is only printed, and dst may then hold part of the
        // data.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dst)) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteRecursively(File file) {
        // null for a plain or missing file; directories are emptied first because File.delete does
        // not remove a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
