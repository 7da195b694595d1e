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
        public static float interpolate(float a, float b, float t, float c) {
            return (a - b) * t + c;
        }
    }
}
