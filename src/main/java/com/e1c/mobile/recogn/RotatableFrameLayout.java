package com.e1c.mobile.recogn;

import android.content.Context;
import android.widget.FrameLayout;

public final class RotatableFrameLayout extends FrameLayout
{
	public float rotation;

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Поворот выполняется вокруг центра с учётом текущих размеров
		setPivotX(getWidth() >> 1);
		setPivotY(getHeight() >> 1);
		// The stored angle is applied through the superclass, because this class's own setRotation
		// only records it and requests layout.
		super.setRotation(rotation);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float a = rotation;
		// При повороте на 90 или 270 градусов ширина и высота меняются местами
		if (a == 90f || a == 270f)
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setRotation(float angle)
	{
		// The rotation is applied in onLayout once the size is known, so the pivot sits at the new
		// centre.
		rotation = angle;
		requestLayout();
	}

	public RotatableFrameLayout(Context context)
	{super(context);}
}
