package com.e1c.mobile;

/**
 * Easing helpers shared by the animations.
 */
public final class Easing {
    private Easing() {
    }

    public static final class Interpolation {
        private Interpolation() {
        }

        /** Returns (to - from) * t + from when called as interpolate(to, from, t, from). */
        public static float interpolate(float to, float from, float t, float base) {
            return (to - from) * t + base;
        }
    }
}
