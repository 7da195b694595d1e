// Stands in for the native engine behind the document scanner: the natives that
// com.e1c.mobile.recogn.CaptureActivity declares. It finds the document as the bright region of a
// frame or photo (the whole frame inset by a tenth when there is none), writes <basePath>_doc.jpg
// from the page's _photo.jpg cropped, turned and filtered as asked, keeps the page state, records
// what the Java side hands it and posts the callbacks to the main thread after the call.
package com.e1c.mobile.recogn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity {
    /** Engine calls in order, e.g. "preview 480x640", "photo /x/1i rot=1 stage=0 filter=0", "break". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** NativePageRecognitionResult: "<id> <scanningResult> doc=<b> cropped=<b>". */
    public static final List<String> pageResults = Collections.synchronizedList(new ArrayList<String>());
    /** NativeOnScanCompletion: one entry a call, the pages' scanning results in order. */
    public static final List<List<String>> completions = Collections.synchronizedList(new ArrayList<List<String>>());
    /** The page the engine works on, with its corners (photo pixels), base rotation and filter. */
    public static volatile String currentBasePath;
    public static volatile float[] corners;
    public static volatile int baseRot;
    public static volatile int filter;

    public static void reset() {
        calls.clear();
        pageResults.clear();
        completions.clear();
        currentBasePath = null;
        corners = null;
        baseRot = 0;
        filter = 0;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The bright region's bounding quad (clockwise from top-left), or the frame inset by a tenth. */
    static float[] findDocument(Bitmap bmp, int width, int height) {
        int left = width, top = height, right = -1, bottom = -1;
        if (bmp != null) {
            for (int y = 0; y < height; y += 2) {
                for (int x = 0; x < width; x += 2) {
                    int c = bmp.getPixel(x, y);
                    if (Color.red(c) + Color.green(c) + Color.blue(c) > 3 * 160) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        if (right - left < width / 8 || bottom - top < height / 8) {
            left = width / 10;
            top = height / 10;
            right = width - width / 10;
            bottom = height - height / 10;
        }
        return new float[] {left, top, right, top, right, bottom, left, bottom};
    }

    /** Quality 0..10 from the share of the image the document covers: half or more gives 10. */
    static float quality(float[] quad, int width, int height) {
        float area = (quad[2] - quad[0]) * (quad[5] - quad[1]);
        return Math.min(10f, 20f * area / ((float) width * height));
    }

    /** Writes _doc.jpg: the photo cropped to the quad's bounds, turned by rot quarters, filtered. */
    static boolean writeDocument(String basePath, float[] quad, int rot, int filterKind) {
        Bitmap photo = BitmapFactory.decodeFile(basePath + "_photo.jpg");
        if (photo == null) {
            return false;
        }
        float[] q = quad != null ? quad : findDocument(photo, photo.getWidth(), photo.getHeight());
        int x0 = (int) Math.max(0, Math.min(Math.min(q[0], q[6]), photo.getWidth() - 1));
        int y0 = (int) Math.max(0, Math.min(Math.min(q[1], q[3]), photo.getHeight() - 1));
        int x1 = (int) Math.min(photo.getWidth(), Math.max(Math.max(q[2], q[4]), x0 + 1));
        int y1 = (int) Math.min(photo.getHeight(), Math.max(Math.max(q[5], q[7]), y0 + 1));
        Matrix turn = new Matrix();
        turn.setRotate(rot * 90f);
        Bitmap doc = Bitmap.createBitmap(photo, x0, y0, x1 - x0, y1 - y0, turn, false)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (filterKind == 1 || filterKind == 2) {
            for (int y = 0; y < doc.getHeight(); y++) {
                for (int x = 0; x < doc.getWidth(); x++) {
                    int c = doc.getPixel(x, y);
                    int grey = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
                    if (filterKind == 2) {
                        grey = grey > 127 ? 255 : 0;
                    }
                    doc.setPixel(x, y, Color.rgb(grey, grey, grey));
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(basePath + "_doc.jpg")) {
            return doc.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static void processPreview(long handle, byte[] frame, int width, int height) {
        calls.add("preview " + width + "x" + height);
        Bitmap bmp = frame == null || frame.length == 0 ? null : BitmapFactory.decodeByteArray(frame, 0, frame.length);
        // The points are in the raw (landscape) frame; the sight box in the display-oriented size.
        int rawW = bmp != null ? bmp.getWidth() : Math.max(width, height);
        int rawH = bmp != null ? bmp.getHeight() : Math.min(width, height);
        float[] quad = findDocument(bmp, rawW, rawH);
        float q = quality(quad, rawW, rawH);
        boolean ready = q >= 7f;
        float[] sight = {width / 4f, height / 4f, width * 3 / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f,
                width / 4f, height * 3 / 4f};
        String hint = ready ? "Hold still" : "Move closer";
        String title = "Document " + Math.round(q * 10) + "%";
        post(() -> CaptureActivity.onResultPreviewRecognition(quad, ready ? 0xFF00C853 : 0xFFFFC107, sight, ready,
                hint, title, q));
    }

    @Implementation
    protected static void processPhoto(long handle, String basePath, int photoRot, int stage, int filterKind) {
        calls.add("photo " + new File(basePath).getName() + " rot=" + photoRot + " stage=" + stage + " filter=" + filterKind);
        currentBasePath = basePath;
        baseRot = photoRot;
        filter = filterKind;
        Bitmap photo = BitmapFactory.decodeFile(basePath + "_photo.jpg");
        float[] quad = photo == null ? null : findDocument(photo, photo.getWidth(), photo.getHeight());
        corners = quad;
        boolean doc = quad != null && writeDocument(basePath, quad, (photoRot + stage) % 4, filterKind);
        float q = quad == null ? 0f : quality(quad, photo.getWidth(), photo.getHeight());
        String hint = q < 7f ? "Move closer to the page" : "";
        post(() -> CaptureActivity.onResultShotRecognition(quad, photoRot, doc, 0L, q, q, q, q, q, hint,
                doc ? "Page found" : "No page"));
    }

    @Implementation
    protected static float[] getContourForPhoto(long handle, int width, int height) {
        calls.add("contour " + width + "x" + height);
        return findDocument(null, width, height);
    }

    @Implementation
    protected static void extractDocumentEx(long handle, float[] contour, int rotation, int filterKind) {
        calls.add("extract rot=" + rotation + " filter=" + filterKind + (contour != null ? " contour" : ""));
        if (contour != null) {
            corners = contour;
        }
        filter = filterKind;
        String basePath = currentBasePath;
        boolean doc = writeDocument(basePath, corners, rotation, filterKind);
        Bitmap photo = BitmapFactory.decodeFile(basePath + "_photo.jpg");
        float q = photo == null || corners == null ? 0f : quality(corners, photo.getWidth(), photo.getHeight());
        post(() -> CaptureActivity.onResultExtractDocument(doc, 0L, q, q, q, q, q, doc ? "Page found" : "No page"));
    }

    @Implementation
    protected static void savePageForPostprocessing(long handle) {
        calls.add("save " + new File(currentBasePath).getName());
        StringBuilder state = new StringBuilder().append(baseRot).append(' ').append(filter);
        if (corners != null) {
            for (float v : corners) {
                state.append(' ').append(v);
            }
        }
        try {
            Files.write(new File(currentBasePath + "_state.private").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    @Implementation
    protected static void backToPagePostprocessing(long handle, String basePath) {
        calls.add("back " + new File(basePath).getName());
        currentBasePath = basePath;
        File stateFile = new File(basePath + "_state.private");
        if (stateFile.exists()) {
            try {
                String[] parts = new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8).split(" ");
                baseRot = Integer.parseInt(parts[0]);
                filter = Integer.parseInt(parts[1]);
                float[] quad = null;
                if (parts.length >= 10) {
                    quad = new float[8];
                    for (int i = 0; i < 8; i++) {
                        quad[i] = Float.parseFloat(parts[2 + i]);
                    }
                }
                corners = quad;
            } catch (Exception ignored) {
            }
        }
    }

    @Implementation
    protected static void onVisualContextBreak(long handle) {
        calls.add("break");
    }

    @Implementation
    protected static void NativePageRecognitionResult(long handle, String scanningResult, int id, boolean docIsCaptured,
            boolean cropped, float generalizedQuality, float perspectiveDistortionQuality, float whitePaperQuality,
            float textContrastQuality, float borderQuality, long tips) {
        pageResults.add(id + " " + scanningResult + " doc=" + docIsCaptured + " cropped=" + cropped);
    }

    @Implementation
    protected static void NativeOnScanCompletion(long handle, boolean returnAllPages, Gallery$Item[] pages) {
        List<String> result = new ArrayList<>();
        for (Gallery$Item page : pages) {
            result.add(page.getScanningResult());
        }
        completions.add(result);
    }
}
