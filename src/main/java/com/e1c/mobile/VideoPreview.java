/*
 * Shrinks one side so the measured size is the largest box inside the given space with the video's
 * aspect ratio; until both video sides are positive it takes the whole space.
 */
package com.e1c.mobile;

import android.content.Context;
import android.view.TextureView;

/**
 * TextureView the recorded video plays in; it keeps the video's aspect ratio once the player
 * reports the size.
 */
public final class VideoPreview extends TextureView {
    public int videoWidth;
    public int videoHeight;

    public VideoPreview(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the two ratios by cross-multiplying in long. For example, a 1000x1000 space
            // and a 1920x1080 video give 1,080,000 against 1,920,000, so h becomes 1000*1080/1920
            // = 562.
            if ((long) w * videoHeight > (long) h * videoWidth)
                w = (int) ((long) h * videoWidth / videoHeight);
            else
                h = (int) ((long) w * videoHeight / videoWidth);
        }
        setMeasuredDimension(w, h);
    }
}
