package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.e1c.mobile.anim.AnimationSet;

/**
 * The view the engine makes and lays out itself (also the app's root view). It animates its
 * properties on the engine's request and reports each animation's end to the engine.
 */
public class UIView extends FrameLayout implements IView {
    /** Set by OrientationListener when the screen orientation is applied. */
    static boolean orientationChanged;

    public int borderColor;
    private final Paint borderPaint = new Paint();
    /**
     * Created on the first animation and kept, so later animations join the same running set.
     */
    private AnimationSet animationSet;
    /** The bounds the engine set last, kept through later layout passes; null until it sets any. */
    private Rect bounds;

    public UIView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    static native void NativeOnAnimationEnd(long handle, boolean cancelled);

    @Override
    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    @Override
    public void getPivot(PointF out) {
        out.set(getPivotX(), getPivotY());
    }

    @Override
    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    @Override
    public void setBounds(float left, float top, float right, float bottom) {
        // Until this first call, onMeasure and onLayout leave this view to its LayoutParams.
        if (bounds == null)
            bounds = new Rect();
        // Rounded to whole pixels: 10.4 becomes 10, 10.5 becomes 11.
        bounds.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /** Engine views with bounds of their own are measured to those bounds, not to their LayoutParams. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Engine-bounded children are measured again after super so their exact sizes are not
        // overwritten.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            Rect b = boundsOf(getChildAt(i));
            if (b != null)
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(b.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(b.height(), MeasureSpec.EXACTLY));
        }
    }

    /** Engine views with bounds of their own stay where the engine put them. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The engine's bounds are applied after super so the frame's own placement does not move
        // these children.
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            Rect b = boundsOf(getChildAt(i));
            if (b != null)
                getChildAt(i).layout(b.left, b.top, b.right, b.bottom);
        }
    }

    private static Rect boundsOf(View child) {
        return child instanceof UIView ? ((UIView) child).bounds : null;
    }

    /** Ends the running animations of the given kinds as replaced and returns the set to add to. */
    private AnimationSet replace(int kinds) {
        if (animationSet == null)
            animationSet = new AnimationSet(this);
        // The older animation of the same kind reports cancelled before its replacement sets the
        // end values on the set.
        animationSet.end(kinds, true);
        return animationSet;
    }

    private void run(Animation animation, int durationMs, long handle) {
        animation.setDuration(durationMs);
        ((NativeAnimation) animation).setNativeHandle(handle);
        animationSet.addAnimation(animation);
        // Started only when not already running, so adding to a running set leaves the others'
        // timing alone.
        if (getAnimation() != animationSet)
            startAnimation(animationSet);
    }

    /** Engine: animates the background color; the end is reported with handle. */
    public void animateBackgroundColor(int color, int durationMs, long handle) {
        replace(2).backgroundColor = color;
        Drawable background = getBackground();
        // A background that is not a plain colour animates from 0.
        int from = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
        run(new ColorAnimation(from, color, this), durationMs, handle);
    }

    public void animateBorderColor(int color, int durationMs, long handle) {
        replace(4).borderColor = color;
        run(new BorderColorAnimation(borderColor, color, this), durationMs, handle);
    }

    public void animateBounds(float left, float top, float right, float bottom, int durationMs, long handle) {
        BoundsAnimation animation = new BoundsAnimation();
        animation.view = this;
        AnimationSet set = replace(8);
        // Read after replace, so whatever the replaced bounds animation does on ending is already
        // in place.
        animation.currentLeft = animation.startLeft = getLeft();
        animation.currentTop = animation.startTop = getTop();
        animation.currentRight = animation.startRight = getRight();
        animation.currentBottom = animation.startBottom = getBottom();
        set.left = animation.endLeft = left;
        set.top = animation.endTop = top;
        set.right = animation.endRight = right;
        set.bottom = animation.endBottom = bottom;
        run(animation, durationMs, handle);
    }

    public void animatePosition(float x, float y, int durationMs, long handle) {
        PositionAnimation animation = new PositionAnimation();
        animation.view = this;
        AnimationSet set = replace(16);
        animation.startX = getX();
        animation.startY = getY();
        set.targetX = animation.endX = x;
        set.targetY = animation.endY = y;
        run(animation, durationMs, handle);
    }

    /** The frames turn the view through the matrix, so its own rotation is zero meanwhile. */
    public void animateRotation(float degrees, int durationMs, long handle) {
        RotateAnimation2 animation = new RotateAnimation2();
        animation.view = this;
        AnimationSet set = replace(32);
        animation.fromRotation = getRotation();
        set.targetRotation = animation.toRotation = degrees;
        // Set only after fromRotation is read.
        setRotation(0f);
        run(animation, durationMs, handle);
    }

    public void animateScale(float scaleX, float scaleY, int durationMs, long handle) {
        ScaleAnimation2 animation = new ScaleAnimation2();
        animation.view = this;
        AnimationSet set = replace(64);
        animation.fromScaleX = getScaleX();
        animation.fromScaleY = getScaleY();
        set.targetScaleX = animation.toScaleX = scaleX;
        set.targetScaleY = animation.toScaleY = scaleY;
        // Reset to 1 after the start scale is read, as with rotation.
        setScaleX(1f);
        setScaleY(1f);
        run(animation, durationMs, handle);
    }

    /** Engine: stops every running animation; each reports its end as cancelled. */
    public void stopAnimations() {
        if (animationSet != null)
            animationSet.end(-1, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A border colour of 0 draws no border.
        if (borderColor != 0) {
            borderPaint.setColor(borderColor);
            // The half-pixel inset keeps the hairline stroke on the view's edge pixels.
            canvas.drawRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, borderPaint);
        }
    }
}
