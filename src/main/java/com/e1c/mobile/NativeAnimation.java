package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * An animation of one property of an engine view; its end is reported to the engine by handle.
 */
public interface NativeAnimation {
    /**
     * The engine handle that onAnimationEnd reports to.
     */
    void setNativeHandle(long handle);

    /** One bit per animated property: 2 background, 4 border, 8 bounds, 16 position, 32 rotation, 64 scale. */
    int getAnimationKind();

    /** True for the two color animations. */
    boolean isColorAnimation();

    /** Applies the set's final value and reports the end to the engine, at most once. */
    void onAnimationEnd(AnimationSet set, boolean cancelled);
}
