package com.lanvovik.ike.components.math;

import java.util.Random;

/**
 * Extension of java's {@link java.util.Random} class, adds the
 * ability to get a random float within a given range
 */
public class RandomRange extends Random {


    /**
     * Returns a random floating point that is
     * between the given lower and upper limits.
     * @param lower the lower limit, inclusive
     * @param upper the upper limit, exclusive
     * @return the random number
     */
    public float nextInRange(float lower, float upper) {
        // nextFloat is in [0, 1), so lower 2 and upper 5 give a value in [2, 5).
        return (super.nextFloat() * (upper - lower) + lower);
    }

}
