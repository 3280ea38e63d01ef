package com.lanvovik.ike.animation.timing;

import com.lanvovik.ike.billing.AppDefaults;

public class AnimationTiming {
    public static long scaleDuration(long duration, float scale) {
        // Truncates to whole milliseconds. For example, 450 at scale 1 and animationTimeScale 1.5 gives
        // 675.
        return (long) (duration * scale * AppDefaults.animationTimeScale);
    }
}
