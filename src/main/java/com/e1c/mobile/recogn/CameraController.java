/*
 * Owns the Camera used by CaptureActivity. openCamera opens it, sets the display orientation,
 * picture and preview sizes and the preview view's size, then registers this object for preview
 * frames. Each accepted frame is compressed to JPEG, kept in lastJpeg and passed with oriented
 * dimensions to the native processPreview. The public flags focusing, takePictureWhenFocused and
 * processingFrame are shared with AutoFocusListener, PictureTakenListener and CameraErrorListener,
 * and decide whether autofocus, capture or frame processing may start.
 */
package com.e1c.mobile.recogn;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

public final class CameraController
implements Camera.PreviewCallback {
    public Camera camera;
    /**
     * While true, onPreviewFrame ignores incoming frames.
     */
    public boolean processingFrame;
    public Camera.Parameters parameters;
    /**
     * True from startAutoFocus until AutoFocusListener or CameraErrorListener clears it; a second
     * autofocus request is refused meanwhile.
     */
    public boolean focusing;
    /**
     * Asks for a capture once focus completes; while set, new autofocus requests and preview
     * processing are skipped. PictureTakenListener, a failed takePicture and CameraErrorListener
     * clear it.
     */
    public boolean takePictureWhenFocused;
    /**
     * Display rotation in quarter turns; openCamera multiplies it by 90 to get degrees.
     */
    public int rotation;
    /**
     * JPEG of the latest processed preview frame; CaptureAnimRunner decodes it for the capture
     * animation.
     */
    public byte[] lastJpeg;
    public final CaptureActivity activity;

    /**
     * Prefers continuous-picture focus, falls back to auto, and leaves the parameters unchanged
     * when neither is supported.
     */
    public static void applyFocusMode(Camera.Parameters parameters) {
        List<String> list = parameters.getSupportedFocusModes();
        String mode = "continuous-picture";
        if (!list.contains("continuous-picture")) {
            mode = "auto";
            if (!list.contains("auto")) return;
        }
        parameters.setFocusMode(mode);
    }

    /**
     * Does nothing when a camera is already open or Camera.open returns null. Any exception during
     * setup is swallowed, so the camera can stay open without a running preview.
     */
    public final void openCamera(int rotation, CameraPreviewSurface cameraPreviewSurface) {
        CaptureActivity activity = this.activity;
        if (this.camera != null) return;
        this.rotation = rotation;
        this.camera = Camera.open();
        if (this.camera == null) return;
        this.camera.setErrorCallback(new CameraErrorListener(this));
        try {
            int degrees = this.rotation * 90;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int orientation = 0;
            Camera.getCameraInfo(0, info);
            int facing = info.facing;
            // Example: a back camera (facing 0) with sensor orientation 90 at rotation 1 gives 360
            // - 90 + 90 = 360, and 360 % 360 = 0. A front camera with orientation 270 at rotation
            // 0 gives 360 - 0 - 270 + 360 = 450, which becomes 90.
            if (facing == 0) {
                orientation = 360 - degrees + info.orientation;
            } else if (facing == 1) {
                orientation = 360 - degrees - info.orientation + 360;
            }
            this.camera.setDisplayOrientation(orientation % 360);
            Camera.Parameters parameters = this.camera.getParameters();
            Point screen = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
            List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
            Camera.Size pictureSize;
            if (supportedPictureSizes != null) {
                Camera.Size current = parameters.getPictureSize();
                // Height over width of the current picture size. The int height is divided by a
                // double, and the max with 1.0 avoids dividing by zero.
                double ratio = current.height / Math.max(current.width, 1.0);
                // Collections.min returns the size that PreviewSizeComparator ranks first for this
                // ratio.
                pictureSize = Collections.min(supportedPictureSizes, new PreviewSizeComparator(ratio));
            } else {
                pictureSize = null;
            }
            if (pictureSize == null) {
                pictureSize = parameters.getPictureSize();
            }
            Point picture = new Point(pictureSize.width, pictureSize.height);
            parameters.setPictureSize(picture.x, picture.y);
            parameters.setJpegQuality(90);
            // The preview size is picked to fit the screen and to match the chosen picture's
            // aspect ratio.
            Point preview = CameraController.choosePreviewSize(parameters, picture.x, picture.y, screen);
            float screenWidth = screen.x;
            float screenHeight = screen.y;
            int previewX = preview.x;
            float width = previewX;
            int previewY = preview.y;
            float height = previewY;
            // match the preview orientation to the screen orientation
            if (screenWidth > screenHeight && previewX < previewY || screenWidth < screenHeight && previewX > previewY) {
                float swap = height;
                height = width;
                width = swap;
            }
            // Example: a portrait screen of 1080x2340 with a 1920x1080 preview is swapped to 1080
            // wide and 1920 high. The scale is min(2340/1920, 1080/1080) = 1, so the view becomes
            // 1080x1920, centred.
            float scale = Math.min(screenHeight / height, screenWidth / width);
            Point fitted = new Point((int)(width * scale), (int)(height * scale));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fitted.x, fitted.y);
            params.gravity = Gravity.CENTER;
            cameraPreviewSurface.setLayoutParams(params);
            parameters.setPreviewSize(preview.x, preview.y);
            CameraController.applyFocusMode(parameters);
            this.camera.setParameters(parameters);
            // Registers this controller so that onPreviewFrame receives each frame.
            this.camera.setPreviewCallback(this);
            this.camera.startPreview();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Ignored while a focus pass or a capture is pending. With takePicture true, AutoFocusListener
     * captures once focus completes; otherwise it only restores the preferred focus mode.
     */
    public final void startAutoFocus(boolean takePicture) {
        Camera camera = this.camera;
        if (camera == null) return;
        if (this.focusing) return;
        if (this.takePictureWhenFocused) {
            return;
        }
        this.takePictureWhenFocused = takePicture;
        this.focusing = true;
        Camera.Parameters parameters = camera.getParameters();
        // Auto mode is needed for the one-shot autoFocus call. AutoFocusListener or
        // CameraStartRunnable later reapplies applyFocusMode.
        if (parameters.getSupportedFocusModes().contains("auto")) {
            parameters.setFocusMode("auto");
            this.camera.setParameters(parameters);
        }
        this.camera.autoFocus(new AutoFocusListener(this));
    }

    /**
     * Returns false when no camera is open or no flash modes are listed; otherwise it reports
     * whether torch mode is supported.
     */
    public final boolean hasFlash() {
        Camera camera = this.camera;
        boolean supported = false;
        if (camera == null) return supported;
        List<String> list = camera.getParameters().getSupportedFlashModes();
        if (list != null && list.contains("torch")) {
            supported = true;
        }
        return supported;
    }

    public final void setTorch(boolean on) {
        Camera camera = this.camera;
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        try {
            String mode = on ? "torch" : "off";
            // Parameters are written only when the mode differs. A null current flash mode makes
            // compareTo throw, and the catch then leaves the torch unchanged.
            if (mode.compareTo(parameters.getFlashMode()) != 0) {
                parameters.setFlashMode(mode);
                this.camera.setParameters(parameters);
            }
        }
        catch (Exception exception) {
        }
    }

    public CameraController(CaptureActivity captureActivity) {
        this.activity = captureActivity;
    }

    /**
     * Picks the supported preview size whose width is at most the longer screen side, whose height
     * is at most the shorter side, and whose short-to-long ratio is closest to that of width x
     * height. If nothing fits, it returns the current preview size.
     */
    public static Point choosePreviewSize(Camera.Parameters parameters, int width, int height, Point screen) {
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        Camera.Size size = null;
        if (list != null) {
            // Short side over long side, so the ratio lies in (0, 1] whatever the orientation; for
            // example 4000x3000 gives 0.75.
            float ratio = width > height ? (float)height / (float)width : (float)width / (float)height;
            int maxSide = Math.max(screen.x, screen.y);
            int minSide = Math.min(screen.x, screen.y);
            float bestDiff = Float.MAX_VALUE;
            for (Camera.Size candidate : list) {
                int candidateWidth = candidate.width;
                if (candidateWidth > maxSide) continue;
                int candidateHeight = candidate.height;
                if (candidateHeight > minSide) continue;
                // Example: with ratio 0.75 on a 2340x1080 screen, 1920x1080 differs by 0.1875 and
                // 1440x1080 by 0, so 1440x1080 wins. Strict less-than keeps the earliest of
                // equally close sizes.
                float diff = Math.abs(ratio - (candidateHeight > candidateWidth ? (float)candidateWidth / (float)candidateHeight : (float)candidateHeight / (float)candidateWidth));
                if (diff < bestDiff) {
                    size = candidate;
                    bestDiff = diff;
                }
            }
        }
        if (size == null) {
            size = parameters.getPreviewSize();
        }
        return new Point(size.width, size.height);
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // Drops frames while one is being processed or a capture is pending.
        if (this.processingFrame) return;
        if (this.takePictureWhenFocused) {
            return;
        }
        this.processingFrame = true;
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // NV21 is the default camera preview format.
        YuvImage image = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
        Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 90 matches the JPEG quality that openCamera sets for still pictures.
        image.compressToJpeg(rect, 90, byteArrayOutputStream);
        byte[] jpeg = this.lastJpeg = byteArrayOutputStream.toByteArray();
        int frameWidth = image.getWidth();
        int frameHeight = image.getHeight();
        CaptureActivity captureActivity = this.activity;
        // Runs only for the first frame. When auto capture is allowed it shows the auto-capture on
        // or off text, and it clears processingFrame again.
        if (captureActivity.firstRun) {
            captureActivity.firstRun = false;
            if (captureActivity.allowAutoCapture) {
                boolean autoCaptureOn = captureActivity.autoCaptureOn;
                captureActivity.showMessage(autoCaptureOn ? -5799 : -1, autoCaptureOn ? captureActivity.captureOnText : captureActivity.captureOffText, 2000);
            }
            captureActivity.cameraController.processingFrame = false;
        }
        try {
            captureActivity.previewWidth = frameWidth;
            captureActivity.previewHeight = frameHeight;
            PreviewRect size;
            // Rotations 0 and 2 swap the dimensions passed to native code, so a 1920x1080 frame is
            // sent as 1080x1920; rotations 1 and 3 keep them. Any other value sends 0x0.
            switch (captureActivity.displayRotation) {
                case 0: 
                case 2: {
                    size = new PreviewRect(frameHeight, frameWidth, 1);
                    break;
                }
                case 1: 
                case 3: {
                    size = new PreviewRect(frameWidth, frameHeight, 1);
                    break;
                }
                default: {
                    size = new PreviewRect(0, 0, 1);
                    break;
                }
            }
            CaptureActivity.processPreview(captureActivity.nativeHandle, jpeg, size.width, size.height);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
