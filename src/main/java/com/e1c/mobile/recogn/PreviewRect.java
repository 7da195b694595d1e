package com.e1c.mobile.recogn;

/**
 * A width and height in pixels, for example the display-oriented size of a preview frame.
 */
public final class PreviewRect {
    public final int width;
    public final int height;

    /**
     * kind is not kept; only width and height are stored.
     */
    public PreviewRect(int width, int height, int kind) {
        this.width = width;
        this.height = height;
    }
}
