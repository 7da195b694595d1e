/*
 * Fades the left and right edges of its children to transparent. The children are drawn into an
 * offscreen layer, and gradient rectangles drawn with DST_IN then scale their alpha from none at
 * the outer edge to full further in. updateFadeState turns the ratios into pixel widths and
 * creates the paints and rectangles. dispatchDraw rebuilds a side's gradient only when that side's
 * dirty bit is set, and changes of width or padding set those bits too. updateFadeState has to run
 * with fadingEnabled true, after the view has a width, before any fading draw, because the paints
 * and rectangles exist only from then on.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.FrameLayout;

public abstract class FadingEdgeFrameLayout extends FrameLayout {

	public FadingEdgeFrameLayout(Context context) {
		super(context);
	}

	public boolean fadingEnabled;
	public float leftFadeRatio;
	public float rightFadeRatio;
	public int leftFadeWidth;
	public int rightFadeWidth;

	public Paint leftFadePaint;
	public Paint rightFadePaint;
	public Rect leftFadeRect;
	public Rect rightFadeRect;

	// Edges whose gradient has to be rebuilt before the next draw
	public int dirtyFlags;

	private final static int dirtyThicknessLeft = 0x01;
	private final static int dirtyThicknessRight= 0x02;
	public final static int[] gradientColors = new int[]{
		0x00000000,
		0xFF000000
	};

	public final void updateFadeState()
	{
		if(fadingEnabled)
		{
			leftFadeWidth = Math.round(getWidth() * leftFadeRatio);
			// The right width comes from the complement of its ratio. For a width of 200, a left
			// ratio of 0.1 gives 20, and a right ratio of 0.9 also gives 20.
			rightFadeWidth = Math.round(getWidth() * (1 - rightFadeRatio));

			// A side with zero width is not marked, and dispatchDraw skips its rectangle.
			if(leftFadeWidth > 0)
				dirtyFlags |= dirtyThicknessLeft;
			if(rightFadeWidth > 0)
				dirtyFlags |= dirtyThicknessRight;

			// The gradients mask the already drawn children (DST_IN keeps destination by source alpha)
			PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

			leftFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			leftFadePaint.setXfermode(xfermode);

			rightFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			rightFadePaint.setXfermode(xfermode);

			leftFadeRect = new Rect();
			rightFadeRect = new Rect();
		}
		else
		{
			// Disabling drops the paints and rectangles and clears every dirty bit, so
			// dispatchDraw then only draws the children.
			leftFadeWidth = 0;
			rightFadeWidth = 0;

			leftFadePaint = null;
			rightFadePaint = null;
			leftFadeRect = null;
			rightFadeRect = null;

			dirtyFlags = 0;
		}
	}

	@Override
	public final void dispatchDraw(Canvas canvas) {

		int width = getWidth();
		int height = getHeight();

		boolean doDraw = 	getVisibility() != GONE
						&&	width != 0
						&&	height != 0
						&&	fadingEnabled;

		if (!doDraw)
		{
			super.dispatchDraw(canvas);
			return;
		}

		if((dirtyFlags & dirtyThicknessLeft) == dirtyThicknessLeft)
		{
			dirtyFlags &= ~dirtyThicknessLeft;

			width = getWidth() - getPaddingLeft() - getPaddingRight();
			// The fade is clamped to the content width. A width of 200 with padding 10 on each
			// side gives 180, so a fade of 300 covers x from 10 to 190.
			int fadeWidth = Math.min(leftFadeWidth, width);

			int start_x = getPaddingLeft();
			int start_y = getPaddingTop();
			int end_x = getPaddingLeft() + fadeWidth;
			int end_y = getHeight() - getPaddingBottom();

			leftFadeRect.set(start_x, start_y, end_x, end_y);
			LinearGradient leftFadeGradient = new LinearGradient
			(
					start_x, start_y, end_x, start_y,
					gradientColors, null,
					Shader.TileMode.CLAMP
			);
			leftFadePaint.setShader(leftFadeGradient);
		}

		if((dirtyFlags & dirtyThicknessRight) == dirtyThicknessRight)
		{
			dirtyFlags &= ~dirtyThicknessRight;

			width = getWidth() - getPaddingLeft() - getPaddingRight();
			int fadeWidth = Math.min(rightFadeWidth, width);

			// The right gradient starts at the inner edge of the right padding and runs leftwards,
			// so its transparent end sits at the right.
			int start_x = getWidth() - getPaddingRight();
			int start_y = getPaddingTop();
			int end_x = start_x - fadeWidth;
			int end_y = getHeight() - getPaddingBottom();

			// Rect takes left before right, so the inner end is passed first here.
			rightFadeRect.set(end_x, start_y, start_x, end_y);
			LinearGradient rightFadeGradient = new LinearGradient
			(
					start_x, start_y, end_x, start_y,
					gradientColors, null,
					Shader.TileMode.REPEAT
			);
			rightFadePaint.setShader(rightFadeGradient);
		}

		// The layer confines the DST_IN masking to this view's own drawing; without it, the
		// gradients would also act on what is already on the canvas behind the view.
		int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

		super.dispatchDraw(canvas);
		if(fadingEnabled && leftFadeWidth > 0)
			canvas.drawRect(leftFadeRect, leftFadePaint);
		if(fadingEnabled && rightFadeWidth > 0)
			canvas.drawRect(rightFadeRect, rightFadePaint);

		canvas.restoreToCount(sc);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change matters, because the gradients run horizontally; the fade widths
		// keep the values updateFadeState gave them.
		if (w != oldw)
			dirtyFlags |= dirtyThicknessLeft | dirtyThicknessRight;
	}

	@Override
	public final void setPadding(int left, int top, int right, int bottom)
	{
		// Only the side whose padding changes is marked, before super stores the new values.
		if(getPaddingLeft() != left)
			dirtyFlags |= dirtyThicknessLeft;
		if(getPaddingRight() != right)
			dirtyFlags |= dirtyThicknessRight;

		super.setPadding(left, top, right, bottom);
	}

}
