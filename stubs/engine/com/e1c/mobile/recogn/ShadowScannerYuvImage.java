// Stands in for the camera device's frame encoder next to the scanner's engine stand-in: the host's
// YuvImage has no native JPEG encoder here, so an NV21 preview frame is turned into pixels and handed
// to Bitmap's JPEG encoder.
package com.e1c.mobile.recogn;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowScannerYuvImage {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Always reads NV21 with width as row stride, unlike Android's YuvImage, which honours
        // YUY2 and given strides.
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        int chroma = width * image.getHeight();
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int uv = chroma + (y / 2) * width + (x / 2) * 2;
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                bitmap.setPixel(x - rect.left, y - rect.top, Color.rgb(r, g, b));
            }
        }
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
