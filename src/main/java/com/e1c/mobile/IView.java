package com.e1c.mobile;

import android.graphics.PointF;

/**
 * An engine-made view as the animations see it: every frame writes through these setters.
 */
public interface IView {
    void setPosition(float x, float y);

    /** Writes the point that rotations and scales turn around, in the view's own coordinates. */
    void getPivot(PointF out);

    void setBorderColor(int color);

    void setBackgroundColor(int color);

    /**
     * The four values are edges, not a size.
     */
    void setBounds(float left, float top, float right, float bottom);
}
