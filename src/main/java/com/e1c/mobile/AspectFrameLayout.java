package com.e1c.mobile;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps aspectRatio (width / height; 0 fills the space) and, when turned by a
 * quarter turn, measures with the parent's sides swapped so its content is not clipped.
 */
public class AspectFrameLayout extends FrameLayout {
    public float aspectRatio;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    /**
     * Swaps the specs at a quarter turn, then shrinks one side to keep the ratio. Example:
     * 1000x500 available, ratio 1.5: 1000 > 750, so 750x500.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 90 and 270 degrees give 90 and swap the sides; 0 and 180 give 0. A negative rotation
        // such as -90 gives -90 and swaps as well.
        int turn = Math.round(getRotation()) % 180;
        if (turn != 0) {
            int spec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = spec;
        }
        if (aspectRatio > 0) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            if (w > h * aspectRatio)
                w = Math.round(h * aspectRatio);
            else
                h = Math.round(w / aspectRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
