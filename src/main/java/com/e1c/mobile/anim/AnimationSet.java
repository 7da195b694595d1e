package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.NativeAnimation;

import java.util.List;

/**
 * Runs the animations of one engine view and holds the values they end at. Each animation ends
 * once: when its time is over, or cancelled when a newer one of its kind replaces it or the view
 * stops animating.
 */
public class AnimationSet extends android.view.animation.AnimationSet {
    public final IView view;
    public int backgroundColor;
    public int borderColor;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float targetX;
    public float targetY;
    public float targetRotation;
    public float targetScaleX = 1f;
    public float targetScaleY = 1f;
    private final Transformation childTransformation = new Transformation();

    public AnimationSet(IView view) {
        // False: each child keeps its own interpolator.
        super(false);
        this.view = view;
    }

    // The engine may start or stop animations from an end report, so each loop re-reads the size.

    /** Ends the running animations whose kind bit is in kinds. */
    public void end(int kinds, boolean cancelled) {
        List<Animation> animations = getAnimations();
        // Clamping the index to the new size keeps the loop in range when an end report removes
        // entries. For example, at i = 3 with size down to 2, the next i is 1. Animations added
        // during a report are not visited in this pass.
        for (int i = animations.size() - 1; i >= 0; i = Math.min(i, animations.size()) - 1) {
            NativeAnimation animation = (NativeAnimation) animations.get(i);
            if ((animation.getAnimationKind() & kinds) != 0) {
                // Removed before reporting so the report cannot see or end the same animation
                // again.
                animations.remove(i);
                animation.onAnimationEnd(this, cancelled);
            }
        }
    }

    /** Composes the running animations' frames; an animation whose time is over ends here. */
    @Override
    public boolean getTransformation(long currentTime, Transformation t) {
        List<Animation> animations = getAnimations();
        // Cleared so only this frame's running animations are composed.
        t.clear();
        for (int i = animations.size() - 1; i >= 0; i = Math.min(i, animations.size()) - 1) {
            Animation animation = animations.get(i);
            childTransformation.clear();
            if (animation.getTransformation(currentTime, childTransformation, getScaleFactor())) {
                t.compose(childTransformation);
            } else {
                animations.remove(i);
                ((NativeAnimation) animation).onAnimationEnd(this, false);
            }
        }
        // False once the set is empty, so the view stops drawing it.
        return !animations.isEmpty();
    }
}
