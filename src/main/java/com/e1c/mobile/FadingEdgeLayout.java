package com.e1c.mobile;

import android.content.Context;

/**
 * Engine container whose children fade out toward its left and right edges.
 */
public class FadingEdgeLayout extends FadingEdgeFrameLayout {
    public FadingEdgeLayout(Context context) {
        super(context);
    }

    /** Engine: fades the given parts of the width at each edge; zero on both turns fading off. */
    public void setFadingEdges(float leftRatio, float rightRatio) {
        fadingEnabled = leftRatio > 0 || rightRatio > 0;
        leftFadeRatio = leftRatio;
        // FadingEdgeFrameLayout reads the right fade as where it starts: the part of the width before it.
        rightFadeRatio = 1 - rightRatio;
        updateFadeState();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The fade widths follow the width, which is known only after layout.
        if (changed && fadingEnabled)
            updateFadeState();
    }
}
