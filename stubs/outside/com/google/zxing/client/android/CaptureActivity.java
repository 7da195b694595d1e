/*
 * Replacement for outside code: the barcode screen of the ZXing Barcode Scanner app
 * (com.google.zxing.client.android.CaptureActivity), which no registry serves. It keeps only the
 * orientation part that the app's files use (a(int), x, w, u, v, d, t and the creation of the
 * orientation listener and its auto-rotation observer), and the camera preview that the app's
 * AutoFocusManager keeps in focus. It is not a barcode decoder.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.database.ContentObserver;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.TextureView;

import java.io.IOException;

import com.e1c.mobile.AutoFocusManager;
import com.e1c.mobile.OrientationListener;
import com.e1c.mobile.recogn.AutoRotationObserver;

public class CaptureActivity extends Activity implements TextureView.SurfaceTextureListener {
    /** Pending screen orientation (ActivityInfo constant). */
    public int x;
    /** Applied screen orientation (ActivityInfo constant). */
    public int w;
    /** True while the system auto-rotation is off. */
    public boolean u;
    /** Time of the last change of x, 0 when nothing is pending. */
    public long v;
    /** Watches the auto-rotation setting; created before t. */
    public ContentObserver d;
    /** Debounces the device orientation for this screen. */
    public OrientationListener t;
    public TextureView preview;
    public Camera camera;
    public AutoFocusManager autoFocus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d = new AutoRotationObserver(this, new Handler(), 1);
        t = new OrientationListener(this, this);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        setContentView(preview);
    }

    /** Opens the back camera on the preview's texture and keeps it focused. */
    public void openCamera(SurfaceTexture texture) {
        camera = Camera.open();
        if (camera == null)
            return;
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
        autoFocus = new AutoFocusManager(camera);
    }

    public void closeCamera() {
        if (camera != null) {
            autoFocus.stopAutoFocus();
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        openCamera(texture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        closeCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        t.enable();
        if (camera == null && preview.isAvailable())
            openCamera(preview.getSurfaceTexture());
    }

    @Override
    protected void onPause() {
        t.disable();
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(d);
        super.onDestroy();
    }

    /**
     * Maps a quarter-turn index (Surface.ROTATION_*) to the ActivityInfo screen orientation,
     * for a display whose natural orientation is portrait or landscape.
     */
    public int a(int rotation) {
        int r = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean naturalPortrait = (r == 0 || r == 2) == (dm.widthPixels <= dm.heightPixels);
        switch (rotation & 3) {
            case 0: return naturalPortrait ? 1 : 0;
            case 1: return naturalPortrait ? 0 : 9;
            case 2: return naturalPortrait ? 9 : 8;
            default: return naturalPortrait ? 8 : 1;
        }
    }
}
