/*
 * Holds an image view's translation, scale and scale type as plain fields.
 */
package com.e1c.mobile.recogn;

import android.widget.ImageView;

public final class TransformState {
    public float translateX;
    public float translateY;
    public ImageView.ScaleType scaleType;
    public float scale;
}
