/*
 * Stand-in for MPAndroidChart's Easing (com.github.mikephil.charting; no registry serves the library):
 * timing curves for chart animations.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public final class Easing {
    /** Slow at both ends: quadratic in, then quadratic out. */
    public static final TimeInterpolator EaseInOutQuad = new TimeInterpolator() {
        @Override
        public float getInterpolation(float input) {
            return input < 0.5f ? 2 * input * input : 1 - 2 * (1 - input) * (1 - input);
        }
    };

    private Easing() {
    }
}
