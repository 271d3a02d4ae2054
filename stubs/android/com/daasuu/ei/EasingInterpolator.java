// Stand-in for the EasingInterpolator library (not served by any registry), which ShineButton 0.1.7
// calls: an interpolator for the curve it is given.
package com.daasuu.ei;

import android.animation.TimeInterpolator;

public class EasingInterpolator implements TimeInterpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case QUART_OUT:
            default:
                float rest = 1 - input;
                return 1 - rest * rest * rest * rest;
        }
    }
}
