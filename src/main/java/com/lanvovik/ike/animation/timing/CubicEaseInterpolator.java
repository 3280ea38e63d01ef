package com.lanvovik.ike.animation.timing;

import android.view.animation.Interpolator;

/**
 * Interpolating function that is a modified cubic ease
 */

public class CubicEaseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        // Maps t from 0..1 onto -1..1 so the cubic is centred. 0 maps to 0, 0.5 to 0.5 and 1 to 1,
        // with zero slope at the midpoint.
        t = 2 * t - 1;
        return 0.5f * ((t * t * t) + 1);
    }
}
