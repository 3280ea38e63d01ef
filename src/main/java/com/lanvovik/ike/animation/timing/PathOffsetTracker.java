/*
 * Remembers the last tracked point and shifts a path by the movement since the call before it; for
 * example, tracking (10,5) then (14,2) translates by (4,-3). The first delta is measured from
 * (0,0).
 */
package com.lanvovik.ike.animation.timing;

import android.graphics.Matrix;
import android.graphics.Path;

public class PathOffsetTracker {
    private float lastX = 0, lastY = 0;
    private float deltaX = 0, deltaY = 0;

    public void trackPosition(float x, float y) {
        deltaX = x - lastX;
        deltaY = y - lastY;

        lastX = x;
        lastY = y;
    }

    public void applyOffset(Path path) {
        if (deltaX != 0 || deltaY != 0) {
            Matrix translation = new Matrix();
            translation.preTranslate(deltaX, deltaY);
            path.transform(translation);
        }
    }
}
