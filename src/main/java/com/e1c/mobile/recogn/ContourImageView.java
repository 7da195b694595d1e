package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable and pannable page image that can also show a four-corner contour in image (photo pixel)
 * coordinates. Its corners and edge midpoints are dragged through ImageTouchListener.
 */
public final class ContourImageView extends ImageView {
    /**
     * Changes to matrix reach the drawn image and cornersOnView only when setImageMatrix(matrix)
     * is called afterwards; scaleImage and fixTranslation do not call it.
     */
    public final Matrix matrix = new Matrix();
    /**
     * Scratch for matrix.getValues; indices 2 and 5 are the x and y translation.
     */
    public final float[] matrixValues = new float[9];
    public int viewWidth;
    public int viewHeight;
    // 0 idle, 1 pan, 2 contour drag, 3 pinch, 4 fling, 5 animated zoom.
    public int state;
    /**
     * Zoom relative to the fitted size: 1 shows the whole image fitted, 2 shows it twice that
     * size.
     */
    public float currentScale = 1.0f;
    public FlingRunnable fling;
    // Size of the image fitted into the view at scale 1.
    public float fittedWidth;
    public float fittedHeight;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    // Corners and edge midpoints in image coordinates, and their copies on the view; null while no
    // contour is set. Edge i runs from corner i to corner i + 1.
    public PointF[] corners;
    public PointF[] cornersOnView;
    public PointF[] edgeMidpoints;
    public PointF[] edgeMidpointsOnView;
    /**
     * -1 means no corner or edge is being dragged.
     */
    public int activeCorner = -1;
    public int activeEdge = -1;
    /**
     * Handles are drawn at half (corners) and a third (midpoints) of this; 24 dp is 72 px at
     * density 3.
     */
    public final float touchRadius;
    public final Paint contourPaint;
    public final Paint handlePaint;

    public ContourImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
        float density = context.getResources().getDisplayMetrics().density;
        this.touchRadius = 24.0f * density;
        this.contourPaint = new Paint();
        this.contourPaint.setAntiAlias(true);
        // Rounded to whole pixels: 2 dp at density 1.5 gives 3 px.
        this.contourPaint.setStrokeWidth(Math.round(2 * density));
        this.contourPaint.setColor(Color.WHITE);
        this.contourPaint.setStyle(Paint.Style.STROKE);
        this.handlePaint = new Paint();
        this.handlePaint.setAntiAlias(true);
        this.handlePaint.setColor(Color.WHITE);
        this.handlePaint.setStyle(Paint.Style.FILL);
        this.gestureDetector = new GestureDetector(context, new GestureListener(this, 0));
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 0));
        setOnTouchListener(new ImageTouchListener(this));
    }

    public static void setState(ContourImageView view, int state) {
        view.state = state;
    }

    public static float getImageWidth(ContourImageView view) {
        // On-view size, for example fitted 1080 at scale 2 gives 2160 px.
        return view.fittedWidth * view.currentScale;
    }

    public static float getImageHeight(ContourImageView view) {
        return view.fittedHeight * view.currentScale;
    }

    public static void imageToView(ContourImageView view, float x, float y, PointF out) {
        float[] pt = {x, y};
        view.matrix.mapPoints(pt);
        out.set(pt[0], pt[1]);
    }

    // Maps a view point to image coordinates; with clampToImage the result stays on the image.
    public final void viewToImage(float x, float y, boolean clampToImage, PointF out) {
        // If matrix cannot be inverted, invert returns false and inverse stays identity, so the
        // view point passes through unchanged.
        Matrix inverse = new Matrix();
        this.matrix.invert(inverse);
        float[] pt = {x, y};
        inverse.mapPoints(pt);
        if (clampToImage && getDrawable() != null) {
            // Intrinsic size equals the bitmap's pixel size because setImageURI sets the target
            // density, so clamping keeps the point inside the photo.
            pt[0] = Math.min(Math.max(pt[0], 0.0f), getDrawable().getIntrinsicWidth());
            pt[1] = Math.min(Math.max(pt[1], 0.0f), getDrawable().getIntrinsicHeight());
        }
        out.set(pt[0], pt[1]);
    }

    // Sets the contour from 8 floats (x, y of four corners) in image coordinates.
    public final void setContour(float[] xy) {
        // xy needs at least 8 values, or indexing throws; extra values are ignored. Fresh arrays
        // each time, so references to the old ones stop updating.
        this.corners = new PointF[4];
        this.cornersOnView = new PointF[4];
        this.edgeMidpoints = new PointF[4];
        this.edgeMidpointsOnView = new PointF[4];
        for (int i = 0; i < 4; i++) {
            this.corners[i] = new PointF(xy[i * 2], xy[i * 2 + 1]);
            this.cornersOnView[i] = new PointF();
            this.edgeMidpoints[i] = new PointF();
            this.edgeMidpointsOnView[i] = new PointF();
        }
        // The view copies must exist before the redraw, since onDraw reads only them.
        updateCornersOnView();
        invalidate();
    }

    // The contour as 8 floats in image coordinates, or null when none is set.
    public final float[] getContour() {
        if (this.corners == null) {
            return null;
        }
        // A new array each call; editing it does not move the contour.
        float[] xy = new float[this.corners.length * 2];
        for (int i = 0; i < this.corners.length; i++) {
            xy[i * 2] = this.corners[i].x;
            xy[i * 2 + 1] = this.corners[i].y;
        }
        return xy;
    }

    /**
     * Needs corners set. Edge 3 wraps from corner 3 back to corner 0; corners (0,0) and (100,40)
     * give midpoint (50,20).
     */
    public final void updateMidpoints() {
        for (int i = 0; i < this.corners.length; i++) {
            PointF a = this.corners[i];
            PointF b = this.corners[(i + 1) % this.corners.length];
            this.edgeMidpoints[i].set((a.x + b.x) / 2.0f, (a.y + b.y) / 2.0f);
            imageToView(this, this.edgeMidpoints[i].x, this.edgeMidpoints[i].y, this.edgeMidpointsOnView[i]);
        }
    }

    public final void updateCornersOnView() {
        // Also runs from setImageMatrix while no contour exists, hence the null check.
        if (this.corners != null) {
            for (int i = 0; i < this.corners.length; i++) {
                imageToView(this, this.corners[i].x, this.corners[i].y, this.cornersOnView[i]);
            }
            updateMidpoints();
        }
    }

    // Rebuilds the matrix at scale 1 with the image fitted and centred.
    public final void fitImageToView() {
        Drawable d = getDrawable();
        // Zoom resets even on an early return; the matrix and fitted size then keep their old
        // values.
        this.currentScale = 1.0f;
        if (d == null || this.viewWidth == 0 || this.viewHeight == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // View 1080x1920 and image 3000x4000 give fit = min(0.36, 0.48) = 0.36, a 1080x1440 image
        // moved down by 240.
        float fit = Math.min(this.viewWidth / (float) d.getIntrinsicWidth(), this.viewHeight / (float) d.getIntrinsicHeight());
        this.fittedWidth = d.getIntrinsicWidth() * fit;
        this.fittedHeight = d.getIntrinsicHeight() * fit;
        this.matrix.setScale(fit, fit);
        this.matrix.postTranslate((this.viewWidth - this.fittedWidth) / 2.0f, (this.viewHeight - this.fittedHeight) / 2.0f);
        // Goes through the override so the contour follows the new fit.
        setImageMatrix(this.matrix);
    }

    /**
     * Keeps the image on the view: a side larger than the view may move between viewSize - imageSize
     * and 0, a side that fits is centred.
     */
    public final void fixTranslation() {
        this.matrix.getValues(this.matrixValues);
        // Assumes the matrix scale is fit x currentScale with no rotation, as getImageWidth
        // computes.
        float dx = fixTranslation(this.matrixValues[2], this.viewWidth, getImageWidth(this));
        float dy = fixTranslation(this.matrixValues[5], this.viewHeight, getImageHeight(this));
        if (dx != 0.0f || dy != 0.0f) {
            this.matrix.postTranslate(dx, dy);
        }
    }

    /**
     * Returns the correction to add, not the new translation. View 1080, image 2160: allowed range
     * -1080..0, so 100 gives -100 and -1200 gives 120. Image 800 is centred: translation 0 gives
     * 140.
     */
    public static float fixTranslation(float trans, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2.0f - trans;
        }
        if (trans < viewSize - imageSize) {
            return viewSize - imageSize - trans;
        }
        if (trans > 0.0f) {
            return -trans;
        }
        return 0.0f;
    }

    // Scales about the focus point within 1..3, or within 0.75..3.75 while a gesture stretches it.
    public final void scaleImage(float deltaScale, float focusX, float focusY, boolean stretchToSuper) {
        // The wider bounds let a gesture overshoot; outside one, the ordinary bounds apply.
        float lower = stretchToSuper ? 0.75f : 1.0f;
        float upper = stretchToSuper ? 3.75f : 3.0f;
        float origScale = this.currentScale;
        this.currentScale *= deltaScale;
        if (this.currentScale > upper) {
            this.currentScale = upper;
            // Recomputed so the scale lands exactly on the bound: 2.5 x 1.5 caps at 3, so the
            // delta becomes 1.2.
            deltaScale = upper / origScale;
        } else if (this.currentScale < lower) {
            this.currentScale = lower;
            deltaScale = lower / origScale;
        }
        // Scaling about the focus keeps the point under the fingers in place before fixTranslation
        // moves the image back into bounds.
        this.matrix.postScale(deltaScale, deltaScale, focusX, focusY);
        fixTranslation();
    }

    // Every change of the matrix moves the contour on the view with the image.
    @Override
    public void setImageMatrix(Matrix m) {
        super.setImageMatrix(m);
        // cornersOnView is computed from this.matrix, not m, so callers pass this.matrix.
        updateCornersOnView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Any new drawable resets zoom and pan to the fitted view.
        fitImageToView();
    }

    // The image is shown at its pixel size, so the contour's photo pixel corners match the
    // drawable's intrinsic size on every screen density.
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (getDrawable() instanceof BitmapDrawable) {
            // Wraps the same bitmap. Target density equal to the bitmap density keeps intrinsic
            // size equal to pixel size; otherwise a density-160 bitmap on a 480 dpi screen would
            // report three times its width.
            BitmapDrawable image = new BitmapDrawable(getResources(), ((BitmapDrawable) getDrawable()).getBitmap());
            image.setTargetDensity(image.getBitmap().getDensity());
            setImageDrawable(image);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        // Any resize, rotation included, drops the current zoom and refits.
        fitImageToView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.corners != null) {
            // Draws from the view copies; edge i joins corner i to the next, and the wrap closes
            // the quadrilateral.
            int count = this.cornersOnView.length;
            for (int i = 0; i < count; i++) {
                PointF a = this.cornersOnView[i];
                PointF b = this.cornersOnView[(i + 1) % count];
                canvas.drawLine(a.x, a.y, b.x, b.y, this.contourPaint);
                canvas.drawCircle(a.x, a.y, this.touchRadius / 2.0f, this.handlePaint);
                canvas.drawCircle(this.edgeMidpointsOnView[i].x, this.edgeMidpointsOnView[i].y, this.touchRadius / 3.0f, this.handlePaint);
            }
        }
    }
}
