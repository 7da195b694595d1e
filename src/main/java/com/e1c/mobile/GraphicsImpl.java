package com.e1c.mobile;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * Images the engine keeps for drawing, addressed by index; cleared at shutdown.
 */
public final class GraphicsImpl {
    /**
     * Vector synchronizes each single call; indexes shift when an earlier image is removed.
     */
    public static final Vector<Bitmap> images = new Vector<>();

    private GraphicsImpl() {
    }
}
