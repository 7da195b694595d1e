package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.e1c.mobile.recogn.FlingRunnable;
import com.e1c.mobile.recogn.GestureListener;
import com.e1c.mobile.recogn.ScaleListener;

/**
 * Zoomable and pannable image of the capture screen's photo review. The image is fitted into the
 * view at scale 1 and can be zoomed up to 3x; pinch, double tap and fling go through the recogn
 * gesture listeners with kind 1.
 */
public class PinchImageView extends ImageView
{
    public final Matrix matrix = new Matrix();
    public final float[] matrixValues = new float[9];
    public int viewWidth;
    public int viewHeight;
    // 0 none, 1 drag, 2 zoom, 3 fling, 4 animated zoom.
    public int state;
    public float currentScale = 1.0f;
    public FlingRunnable fling;
    // Size of the image fitted into the view at scale 1.
    public float fittedWidth;
    public float fittedHeight;
    public Bitmap cachedBitmap;
    public final PointF lastPoint = new PointF();
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    public PinchImageView(Context context)
    {
        super(context);
        // ImageView uses setImageMatrix only with the MATRIX scale type.
        setScaleType(ImageView.ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureListener(this, 1));
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 1));
    }

    public static void setState(PinchImageView view, int state)
    {view.state = state;}

    /**
     * Displayed width is the fitted width times the zoom: 400 px fitted at scale 2 shows 800 px.
     */
    public static float getImageWidth(PinchImageView view)
    {return view.fittedWidth * view.currentScale;}

    public static float getImageHeight(PinchImageView view)
    {return view.fittedHeight * view.currentScale;}

    public static void imageToView(PinchImageView view, float x, float y, PointF out)
    {
        float[] pt = {x, y};
        view.matrix.mapPoints(pt);
        out.set(pt[0], pt[1]);
    }

    // Maps a view point to drawable coordinates; with clampToImage the result stays on the image.
    public void viewToImage(float x, float y, boolean clampToImage, PointF out)
    {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] pt = {x, y};
        inverse.mapPoints(pt);
        if (clampToImage && getDrawable() != null)
        {
            // Clamped to the drawable's intrinsic size, 0..width and 0..height.
            pt[0] = Math.min(Math.max(pt[0], 0.0f), getDrawable().getIntrinsicWidth());
            pt[1] = Math.min(Math.max(pt[1], 0.0f), getDrawable().getIntrinsicHeight());
        }
        out.set(pt[0], pt[1]);
    }

    // Back to scale 1 with the image fitted and centred.
    public void resetZoom()
    {
        currentScale = 1.0f;
        setState(this, 0);
        updateImageMatrix();
    }

    // Rebuilds the matrix from the fitted size and currentScale, with the image centred.
    public void updateImageMatrix()
    {
        Drawable d = getDrawable();
        // There is nothing to fit until the view is laid out and the drawable has a size.
        // onSizeChanged calls this again.
        if (d == null || viewWidth == 0 || viewHeight == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        // A 1000x500 image in a 400x400 view: fit = min(0.4, 0.8) = 0.4, fitted size 400x200,
        // offset 100 px from the top.
        float fit = Math.min(viewWidth / (float) d.getIntrinsicWidth(), viewHeight / (float) d.getIntrinsicHeight());
        fittedWidth = d.getIntrinsicWidth() * fit;
        fittedHeight = d.getIntrinsicHeight() * fit;
        matrix.setScale(fit * currentScale, fit * currentScale);
        matrix.postTranslate((viewWidth - getImageWidth(this)) / 2.0f, (viewHeight - getImageHeight(this)) / 2.0f);
        setImageMatrix(matrix);
    }

    /**
     * Keeps the image on the view: a side larger than the view may move between viewSize - imageSize
     * and 0, a side that fits is centred.
     */
    public void fixTranslation()
    {
        matrix.getValues(matrixValues);
        // Matrix values [2] and [5] are the x and y translation.
        float dx = fixTranslation(matrixValues[2], viewWidth, getImageWidth(this));
        float dy = fixTranslation(matrixValues[5], viewHeight, getImageHeight(this));
        if (dx != 0.0f || dy != 0.0f)
            matrix.postTranslate(dx, dy);
    }

    public static float fixTranslation(float trans, float viewSize, float imageSize)
    {
        // A 200 px image in a 400 px view is centred at 100. An 800 px image may sit from -400 to
        // 0, so a translation of -500 gets +100.
        if (imageSize <= viewSize)
            return (viewSize - imageSize) / 2.0f - trans;
        if (trans < viewSize - imageSize)
            return viewSize - imageSize - trans;
        if (trans > 0.0f)
            return -trans;
        return 0.0f;
    }

    // Scales about the focus point within 1..3, or within 0.75..3.75 while a gesture stretches it.
    public void scaleImage(float deltaScale, float focusX, float focusY, boolean stretchToSuper)
    {
        float lower = stretchToSuper ? 0.75f : 1.0f;
        float upper = stretchToSuper ? 3.75f : 3.0f;
        float origScale = currentScale;
        // At scale 2.5, a delta of 1.5 would give 3.75. It is capped to 3, and the delta becomes
        // 1.2 so the matrix agrees with currentScale.
        currentScale *= deltaScale;
        if (currentScale > upper)
        {
            currentScale = upper;
            deltaScale = upper / origScale;
        }
        else if (currentScale < lower)
        {
            currentScale = lower;
            deltaScale = lower / origScale;
        }
        matrix.postScale(deltaScale, deltaScale, focusX, focusY);
        // Scaling about the focus can push the image off the view; this pulls it back, and an
        // image smaller than the view is centred.
        fixTranslation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Refits at the current scale and re-centres, which drops any pan.
        updateImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // Touches move the image only while idle, dragging or flinging.
        if (state == 0 || state == 1 || state == 3)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    lastPoint.set(event.getX(), event.getY());
                    // A touch down during a fling stops it and returns the fling's owner to idle
                    // before the drag starts.
                    if (fling != null && fling.scroller != null)
                    {
                        setState((PinchImageView) fling.owner, 0);
                        fling.scroller.forceFinished(true);
                    }
                    setState(this, 1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (state == 1)
                    {
                        // A side that fits inside the view is not panned.
                        float dx = getImageWidth(this) <= viewWidth ? 0.0f : event.getX() - lastPoint.x;
                        float dy = getImageHeight(this) <= viewHeight ? 0.0f : event.getY() - lastPoint.y;
                        matrix.postTranslate(dx, dy);
                        fixTranslation();
                        // Updated on each move so the next delta is measured from here.
                        lastPoint.set(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends the drag; the remaining finger pans only after a new
                    // ACTION_DOWN.
                    setState(this, 0);
                    break;
            }
        }
        // Applied on every event, whatever the state.
        setImageMatrix(matrix);
        // Consuming every event keeps the whole gesture coming to this view.
        return true;
    }
}
