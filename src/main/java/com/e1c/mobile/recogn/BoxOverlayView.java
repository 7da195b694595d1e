/*
 * Overlay view that draws two closed outlines, each with its own paint, from flat arrays of
 * interleaved x,y coordinates. Callers assign sightPoints and currentPoints and set the colours,
 * and onDraw strokes both outlines. scalePoints can map points from a reference frame into view
 * pixels. The sight outline stays invisible until setSightBoxColor replaces its transparent
 * colour.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

// Оверлейный слой, рисующий две замкнутые ломаные:
//  - рамку прицела;
//  - текущую рамку.
public final class BoxOverlayView extends View
{
	public final Paint sightPaint, currentPaint;
	public float[] sightPoints, currentPoints;

	public BoxOverlayView(Context context)
	{
		super(context);
		Paint sightPaint = new Paint();
		sightPaint.setAntiAlias(true);
		// Stroke width is 2 dp rounded to whole pixels, so it is 4 px at density 2.
		sightPaint.setStrokeWidth(Math.round(2 * getContext().getResources().getDisplayMetrics().density));
		sightPaint.setColor(Color.TRANSPARENT);
		sightPaint.setStyle(Paint.Style.STROKE);
		this.sightPaint = sightPaint;
		Paint currentPaint = new Paint();
		currentPaint.setAntiAlias(true);
		currentPaint.setStrokeWidth(Math.round(2 * getContext().getResources().getDisplayMetrics().density));
		currentPaint.setColor(Color.RED);
		currentPaint.setStyle(Paint.Style.STROKE);
		this.currentPaint = currentPaint;
	}

	public static void drawPolyline(Canvas cv, Paint p, float[] rawPoly)
	{
		// The array needs at least two points and an even length; otherwise nothing is drawn.
		if (rawPoly != null && rawPoly.length >= 4 && rawPoly.length % 2 == 0)
		{
			// Starting from the last point closes the outline: for four points the segments run 4
			// to 1, 1 to 2, 2 to 3 and 3 to 4.
			float x0 = rawPoly[rawPoly.length - 2];
			float y0 = rawPoly[rawPoly.length - 1];
			for (int i = 0; i < rawPoly.length; i += 2)
			{
				float x1 = rawPoly[i];
				float y1 = rawPoly[i + 1];
				cv.drawLine(x0, y0, x1, y1, p);
				x0 = rawPoly[i];
				y0 = rawPoly[i + 1];
			}
		}
	}

	// Масштабирует точки из системы координат ref_w x ref_h в размеры представления
	public float[] scalePoints(float[] points, int ref_w, int ref_h)
	{
		// Null, too short or odd-length input becomes an empty array, which drawPolyline skips; a
		// zero reference size returns the input array unscaled.
		if (points == null || points.length < 2 || (points.length % 2) == 1)
			points = new float[0];
		else
		if (ref_w != 0 && ref_h != 0)
		{
			// Each axis scales on its own: a 1080x1920 view with a 540x960 reference doubles both
			// axes, so (10, 20) becomes (20, 40).
			float resize_x = getWidth() / (float) ref_w;
			float resize_y = getHeight() / (float) ref_h;
			float[] resized = new float[points.length];
			for (int i = 0; i < points.length; i += 2)
			{
				resized[i] = points[i] * resize_x;
				resized[i + 1] = points[i + 1] * resize_y;
			}
			points = resized;
		}
		return points;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		drawPolyline(canvas, sightPaint, sightPoints);
		drawPolyline(canvas, currentPaint, currentPoints);
	}

	public void setCurrentBoxColor(int color)
	{currentPaint.setColor(color);}

	public void setSightBoxColor(int color)
	{sightPaint.setColor(color);}
}
