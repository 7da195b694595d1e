/*
 * Shows the camera preview in a TextureView sized to fit its layout space. Once supported sizes
 * are set, each surface callback picks a preview size within 1920x1080 whose aspect matches the
 * surface, scales it to fit, stores the resulting view size for onMeasure and opens a new capture
 * session on the camera device. viewSize gates this work, so it runs once until setSizes or
 * surface destruction clears it.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CameraPreviewView extends TextureView implements TextureView.SurfaceTextureListener {
	public CameraNewImpl camera;
	public Size[] supportedSizes;
	public Size previewSize;
	public Point viewSize;

	public int desiredWidth;
	public int desiredHeight;
	/**
	 * Must be called before the surface becomes available, because configureSurface reads
	 * supportedSizes and dereferences camera. It also clears the cached sizes so the next callback
	 * recomputes them.
	 */
	public void setSizes(Size[] sizes) {
		supportedSizes = sizes;
		previewSize = null;
		viewSize = null;
		setSurfaceTextureListener(this);
	}

	@Override
	public final void onSurfaceTextureUpdated(SurfaceTexture st) {
		
	}

	@Override
	public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
		// Returning true lets the TextureView release the texture. The cleared sizes make the next
		// available surface configure again.
		previewSize = null;
		viewSize = null;
		return true;
	}

	/**
	 * Among sizes no larger than 1920x1080, keeps those whose short-to-long side ratio is closest
	 * to the surface's. From those it prefers the smallest that covers the surface, else the
	 * largest that doesn't. Example: surface 1080x2160 gives target 0.5; 1920x1080 and 1280x720
	 * both have 0.5625, and 1920x1080 covers when turned, so it wins.
	 */
	public static Size chooseOptimalSize(Size[] sizes, int surfaceWidth, int surfaceHeight) {
		int screenHeight;
		int screenWidth;
		if (surfaceWidth < surfaceHeight) {
			screenWidth = surfaceWidth;
			screenHeight = surfaceHeight;
		} else {
			screenWidth = surfaceHeight;
			screenHeight = surfaceWidth;
		}
		boolean surfacePortrait = surfaceWidth < surfaceHeight;

		float targetRatio = (float)screenWidth / screenHeight;

		List<Size> res = new ArrayList<>();
		List<Size> small = new ArrayList<>();

		float min = Float.MAX_VALUE;

		for (Size size : sizes) {
			if (size.getWidth() > 1920 || size.getHeight() > 1080)
				continue;
			float ratio;
			if (size.getWidth() < size.getHeight()) {
				ratio = size.getWidth();
				ratio /= size.getHeight();
			} else {
				ratio = size.getHeight();
				ratio /= size.getWidth();
			}
			float dif = Math.abs(targetRatio - ratio);
			if (dif < min)
				min = dif;
		}

		for (Size size : sizes) {
			if (size.getWidth() > 1920 || size.getHeight() > 1080)
				continue;
			boolean isPortrait = false;
			if (size.getWidth() < size.getHeight()) {
				isPortrait = true;
			}
			float ratio;
			if (isPortrait) {
				ratio = size.getWidth();
				ratio /= size.getHeight();
			} else {
				ratio = size.getHeight();
				ratio /= size.getWidth();
			}

			float dif = targetRatio - ratio;
			if (Math.abs(dif) != min)
				continue;

			// Operator precedence makes the second clause a turned fit that is checked for any
			// size orientation, while the first clause needs matching orientation. Reaching 1920
			// or 1080 counts as covering.
			if ((surfacePortrait == isPortrait && (size.getWidth() >= surfaceWidth || size.getWidth() >= 1920) && (size.getHeight() >= surfaceHeight || size.getHeight() >= 1080))
			 || (size.getWidth() >= surfaceHeight || size.getWidth() >= 1080) && (size.getHeight() >= surfaceWidth || size.getHeight() >= 1920)) {
				res.add(size);
			} else {
				small.add(size);
			}
		}

		if (res.size() > 0)
            return Collections.min(res, new SizeComparator());

        if (small.size() > 0)
            return Collections.max(small, new SizeComparator());

        for (Size size : sizes) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080)
                return size;
        }
        // When every size exceeds the limits, the first entry is returned; an empty array throws
        // here.
        return sizes[0];
	}

	public final void configureSurface(int width, int height) {
		if (viewSize == null) {
			desiredWidth = width;
			desiredHeight = height;
			if (previewSize == null)
				previewSize = chooseOptimalSize(supportedSizes, width, height);

			float previewWidth = previewSize.getWidth();
			float previewHeight = previewSize.getHeight();

			if ((previewHeight < previewWidth && height > width) || (previewHeight > previewWidth && height < width)) {
				previewWidth = previewSize.getHeight();
				previewHeight = previewSize.getWidth();
			}

			// The scale is the smaller of the height and width factors, so the preview fits inside
			// the view. A 1080x1920 view with a 1920x1080 preview turned to 1080x1920 gives scale
			// 1.
			float scale = height / previewHeight;

			float widthScale = width / previewWidth;
			if (!(scale < widthScale))
				scale = widthScale;

			previewHeight *= scale;
			previewWidth *= scale;
			Point point = new Point();
			// viewSize always stores the short side in x and the long side in y.
			if (previewHeight < previewWidth) {
				point.x = (int) previewHeight;
				point.y = (int) previewWidth;
			} else {
				point.x = (int) previewWidth;
				point.y = (int) previewHeight;
			}
			viewSize = point;
			// requestLayout makes onMeasure pick up the new viewSize.
			requestLayout();
			CameraNewImpl cam = camera;
			if (cam.cameraDevice != null) {
				Size previewSize = cam.previewView.getPreviewSize();
				if (previewSize != null)
					try {
						SurfaceTexture surfaceTexture = cam.previewView.getSurfaceTexture();
						// The buffer uses the unturned preview size chosen for the camera.
						surfaceTexture.setDefaultBufferSize(
									previewSize.getWidth(), previewSize.getHeight());
						Surface surface = new Surface(surfaceTexture);
						// The image reader's surface is added to the session only when a reader exists.
						cam.previewRequestBuilder = cam.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
						cam.previewRequestBuilder.addTarget(surface);
						CameraDevice device = cam.cameraDevice;
						ImageReader reader = cam.imageReader;
						List<Surface> surfaces;
						if (reader != null)
							surfaces = Arrays.asList(surface, reader.getSurface());
						else
							surfaces = Arrays.asList(surface);
						device.createCaptureSession(surfaces, new CameraSessionCallback(cam, 0), null);
					} catch (CameraAccessException e) {
						// A CameraAccessException is only printed. viewSize stays set, so nothing
						// retries until it is cleared.
						e.printStackTrace();
					}
			}
		}
	}

	@Override
	public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		configureSurface(width, height);
	}

	@Override
	public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
		configureSurface(width, height);
	}

	public CameraPreviewView(Context context) {
		super(context);
	}

	public Size getPreviewSize() {
		return previewSize;
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w;
		int h;
		Point point = viewSize;
		if (point == null) {
			w = View.MeasureSpec.getSize(widthMeasureSpec);
			h = View.MeasureSpec.getSize(heightMeasureSpec);
		} else {
			w = point.x;
			h = point.y;
		}
		setMeasuredDimension(w, h);
	}

	static class SizeComparator implements java.util.Comparator<Size> {

		@Override
        public int compare(Size a, Size b) {
            // Areas are multiplied as long to avoid int overflow before the sign is taken.
            return Long.signum((long) a.getWidth() * a.getHeight() - (long) b.getWidth() * b.getHeight());
        }
	}
}
