package com.lanvovik.ike.animation.timing;

import android.graphics.Matrix;
import android.graphics.Path;

import com.lanvovik.ike.components.math.Vector2;

import java.util.ArrayList;

/**
 * Builder class to help generate paths for ValueAnimator that have capabilities like  ease-in and ease-out while moving
 * non-interpolated lines in either direction
 */

public class KeyframePathBuilder {
    private float startY = 0;
    /**
     * These are set only by buildPath. getDuration and getEndY return 0 until it has run.
     */
    private float endX, endY;
    private ArrayList<Keyframe> keyframes = new ArrayList<>();
    private Path path;

    /**
     * Checks if weight is in valid range and throws an exception if it is not
     * @param weight the weight to check
     */
    private void checkWeight(float weight) {
        // Both ends are inclusive, so 0 and 1.0 are accepted.
        if (weight < 0 || 1.0f < weight) {
            throw new IllegalArgumentException("Weight values should be between 0 and 1.0");
        }
    }

    /**
     * Check to ensure that we are not trying to add backwards in time
     * @param time the time value to check
     */
    private void checkTime(float time) {
        if (keyframes.size() > 0) {
            // Equal times are allowed, which gives a zero-width interval. Only decreasing times
            // are rejected.
            if (time < keyframes.get(keyframes.size() - 1).time) {
                throw new IllegalArgumentException("Time additions should be increasing");
            }
        }
    }

    /**
     * Immediately generate the path, but not necessarily normalized
     * @return the generated path
     */
    public Path buildPath() {
        // initialize utility values
        Vector2 delta = new Vector2();

        Vector2 in, out;

        float lastTime, lastValue; // keep track of our previous point so we can next it up
        lastTime = 0;
        lastValue = startY;

        // initialize path
        Path path = new Path();
        path.moveTo(0, startY); // initial point

        for (Keyframe keyframe : keyframes) {
            // The span from the previous point bounds both control points of this segment.
            delta.set(keyframe.time - lastTime, keyframe.value - lastValue);

            in = new Vector2(keyframe.inTangent);
            out = new Vector2(keyframe.outTangent);

            /* make sure control point isn't too large for the given interval */
            in.normalize();
            // The control point is scaled to the span length and then clamped so it doesn't
            // overshoot the span in x, or else in y. For a span of (2, 1) and tangent (1, 0), it
            // becomes (2.24, 0) and is clamped to (2, 0). A weight of 0.5 then gives (1, 0).
            in.scale(delta.length());
            // if tangent is out of time bounds
            if (in.x > delta.x) {
                in.scale(delta.x / in.x);
            }
            // if tangent is out of value bounds
            else if (in.y > delta.y) {
                in.scale(delta.y / in.y);
            }

            // put control point closer to our end point if we set an inWeight
            in.scale(keyframe.inWeight);

            /* make sure control point isn't too large for the given interval */
            out.normalize();
            out.scale(delta.length());
            // if tangent is out of time bounds
            if (out.x > delta.x) {
                out.scale(delta.x / out.x);
            }
            // if tangent is out of value bounds
            else if (out.y > delta.y) {
                out.scale(delta.y / out.y);
            }

            out.scale(keyframe.outWeight);

            // add fixed point keyframes if we have null control points
            if (in.x == 0 && in.y == 0) {
                path.quadTo(keyframe.time - out.x, keyframe.value - out.y, keyframe.time, keyframe.value);
            }
            // otherwise, use control point path constraints
            else {
                // The departure control is relative to the previous point and added. The arrival
                // control is relative to this point and subtracted.
                path.cubicTo(lastTime + in.x, lastValue + in.y,
                        keyframe.time - out.x, keyframe.value - out.y,
                        keyframe.time, keyframe.value);
            }

            lastTime = keyframe.time;
            lastValue = keyframe.value;
        }

        // remember so we can normalize the path later
        endX = lastTime;
        endY = lastValue;

        return path;
    }

    /**
     * Set the initial value to start our path from
     * @param startY initial value to start path from
     * @return this object to allow chain calls
     */
    public KeyframePathBuilder setStartY(float startY) {
        this.startY = startY;
        return this;
    }

    /**
     * Add a new keyframe point that is more convenient for non-interpolated values.
     * @param time the position & duration on the x-axis
     * @param value the value of the point
     * @param inTangent the tangent of the incoming curve
     * @param inWeight how close the end point touches the previous interval, values should be between 0 and 1.0f,
     *                 with a higher value giving a more extreme curve
     * @return this object to allow chain calls
     */
    public KeyframePathBuilder addKeyframe(float time, float value, Vector2 inTangent, float inWeight) {
        checkWeight(inWeight);
        checkTime(time);

        Vector2 tangent;
        float weight;

        // edge case for the initial key frame
        if (keyframes.size() > 0) {
            Keyframe lastKeyframe = keyframes.get(keyframes.size() - 1);
            // The previous keyframe's arrival tangent becomes this segment's departure tangent.
            // This places both controls around the shared point on one line, keeping the curve
            // smooth there. The caller's inTangent becomes this point's arrival tangent.
            tangent = lastKeyframe.outTangent;
            weight = lastKeyframe.outWeight; // take weight from last point
        } else {
            tangent = new Vector2(0, 0);
            weight = 0;
        }

        keyframes.add(new Keyframe(time, value, tangent, weight, inTangent, inWeight));

        return this;
    }

    /**
     * Add a new keyframe that has specific control points for both ends of the curve
     * @param time  the position & duration on the x-axis
     * @param value the value of the point
     * @param inTangent  the tangent of the incoming curve
     * @param inWeight  how close the end point touches the previous interval, values should be between 0 and 1.0f,
     *                  with a higher value giving a more extreme curve
     * @param outTangent the tangent of the outgoing curve
     * @param outWeight how close the end point touches the previous interval, values should be between 0 and 1.0f,
     *                  with a higher value giving a more extreme curve
     * @return this object to allow chain calls
     */
    public KeyframePathBuilder addKeyframe(float time, float value, Vector2 inTangent, float inWeight,
                                           Vector2 outTangent, float outWeight) {
        checkWeight(inWeight);
        checkWeight(outWeight);
        checkTime(time);

        keyframes.add(new Keyframe(time, value, inTangent, inWeight, outTangent, outWeight));

        return this;
    }

    /**
     * Generate and normalize the path to the range (0, 0) to (1.0f, 1.0f)
     * @return a new, normalized path
     */
    public Path toNormalizedPath() {
        // Needs at least one keyframe with positive time and an end value different from startY,
        // or the scale factors are infinite. For example, startY 10 and end (2, 30) shift to (2,
        // 20), then scale by (0.5, 0.05) to reach (1, 1).
        path = buildPath();

        // offset path so that the start point of the path is at y=0
        Matrix translation = new Matrix();
        translation.postTranslate(0, -startY);
        path.transform(translation);

        // next, invert on y-axis if necessary
        if (endY < startY) {
            Matrix invert = new Matrix();
            invert.postScale(1f, -1f);
            path.transform(invert);
        }

        // finally, scale width
        Matrix scaler = new Matrix();
        scaler.postScale(1f / endX, 1f / Math.abs(endY - startY));
        path.transform(scaler);

        // sanitize the end point
        path.setLastPoint(1, 1);

        return path;
    }

    public long getDuration() {
        // Keyframe times are read as seconds. 0.45 gives 450 ms.
        return (long) (endX * 1000);
    }

    public float getStartY() {
        return startY;
    }

    public float getEndY() {
        return endY;
    }

    /**
     * Convenience class for storing keyframe information
     */
    private class Keyframe {
        // value of the point
        float value, time;

        // control points for curves around the point. These are relative to the point
        // for instance: if our point is at {2.5f, 8.0f} and our inTangent is {-1.0f, 0.5f}
        // then our control point is at {1.5f, 8.5f}
        Vector2 inTangent, outTangent;

        // higher values force flatter curves. These should be normalized values between 0 and 1.
        // 0 tightens the control point to our specified point, making the curve sharper, while
        // leaving it at the full extent of the tangent keeps the curve full, but unflattened.
        float inWeight, outWeight;

        public Keyframe(float time, float value, Vector2 inTangent, float inWeight, Vector2 outTangent, float outWeight) {
            this.time = time;
            this.value = value;
            this.inTangent = inTangent;
            this.inWeight = inWeight;
            this.outTangent = outTangent;
            this.outWeight = outWeight;
        }
    }
}
