/*
 * Runs UI work handed over from another thread. For kind 0 it tears down the camera screen of a
 * CaptureActivity and rebuilds the activity's root layout as an image container, holding a
 * zoomable image, plus an overlay of controls. It then starts an ImageProcessingTask on the
 * captured bitmap. Target, bitmap, info and data are untyped, and any kind other than 0 does
 * nothing.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * kind selects the work: 0 swaps the camera preview for a still image and starts processing it.
 * The casts fail if kind and arguments do not match.
 */
public final class DeferredUiTask implements Runnable
{
    public final int kind;
    public final Object info;
    public final Object data;
    public final Object target;
    public final Object bitmap;
    
    public DeferredUiTask(final Object target, final Object bitmap, final Object info, final Object data, final int kind) {
        this.kind = kind;
        this.target = target;
        this.bitmap = bitmap;
        this.info = info;
        this.data = data;
    }
    
    @Override
    public void run() {
        switch (this.kind)
        {
            case 0:
            {
                final CaptureActivity captureActivity = (CaptureActivity)this.target;
                // The preview is paused and the camera stopped before the root layout is cleared
                // and rebuilt.
                captureActivity.cameraPreview.onPause();
                captureActivity.stopCamera();
                captureActivity.rootLayout.removeAllViews();
                captureActivity.imageContainer = new AspectFrameLayout(captureActivity);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;
                captureActivity.rootLayout.addView(captureActivity.imageContainer, layoutParams);
                captureActivity.imageView = new PinchImageView(captureActivity);
                final FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams2.gravity = Gravity.CENTER;
                final FrameEncoder frameEncoder = (FrameEncoder)this.info;
                // The aspect ratio is applied only when the encoder has a preview size; otherwise
                // the container's ratio is left unset here.
                if (frameEncoder.previewSize != null) {
                    final AspectFrameLayout container = captureActivity.imageContainer;
                    container.aspectRatio = frameEncoder.aspectRatio;
                    container.requestLayout();
                }
                captureActivity.imageContainer.addView(captureActivity.imageView, layoutParams2);
                final boolean mirrored = frameEncoder.mirrored;
                final PinchImageView imageView = captureActivity.imageView;
                // The cached bitmap is dropped before the new drawable is set. Then zoom is reset
                // and the matrix recomputed, so the new image starts unzoomed.
                imageView.cachedBitmap = null;
                final BitmapDrawable imageDrawable = new BitmapDrawable(imageView.getContext().getResources(), (Bitmap)this.bitmap);
                // Targeting the bitmap's own density keeps BitmapDrawable from rescaling it to the
                // screen density.
                imageDrawable.setTargetDensity(imageDrawable.getBitmap().getDensity());
                // Auto-mirroring follows the encoder's mirrored flag.
                imageDrawable.setAutoMirrored(mirrored);
                imageView.setImageDrawable(imageDrawable);
                imageView.resetZoom();
                imageView.updateImageMatrix();
                imageView.invalidate();
                captureActivity.imageContainer.setRotation(CaptureActivity.contentRotation);
                // The overlay is added after the image container, so the FrameLayout draws it
                // above the image; both containers get the same rotation.
                captureActivity.overlayContainer = new AspectFrameLayout(captureActivity);
                final FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams3.gravity = Gravity.CENTER;
                captureActivity.rootLayout.addView(captureActivity.overlayContainer, layoutParams3);
                captureActivity.addControls(captureActivity.overlayContainer);
                captureActivity.updateControls(captureActivity.overlayContainer, false);
                captureActivity.overlayContainer.setRotation(CaptureActivity.contentRotation);
                // The processing task receives the same bitmap, the encoder and the raw data
                // array; it is kept on the activity and started on the default AsyncTask executor.
                captureActivity.processingTask = new ImageProcessingTask(captureActivity, captureActivity.cameraPreview, (Bitmap)this.bitmap, (FrameEncoder)this.info, (byte[])this.data);
                captureActivity.processingTask.execute(new Void[0]);
                break;
            }
        }
    }
}
