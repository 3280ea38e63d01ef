/*
 * Draws a Ripple-style ring broken into dashCount dashes whose gaps widen as a sweep animator runs
 * from 0 to 0.8, so the solid ring breaks into shrinking arcs while it spreads. It flashes a
 * lightened color on two early frames and otherwise draws in the paint's original color; finishing
 * comes from Ripple's inner animator.
 */
package com.lanvovik.ike.animation.path;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class SpinningRing extends Ripple {

    private ValueAnimator sweepAnimator;
    int dashCount;
    float[] dashIntervals;
    private int baseColor;
    private int highlightColor = Color.WHITE;
    private int tickCount;

    public SpinningRing(float innerR, float outerR, int dashCount, Paint paint, long duration, long delay,
                        long startDelay) {

        super(innerR, outerR, paint, duration, delay, startDelay);

        paint.setStrokeCap(Paint.Cap.ROUND);

        Interpolator decelerator = new DecelerateInterpolator();

        this.dashCount = dashCount;

        dashIntervals = new float[4];

        // The sweep begins together with the inner edge's animator.
        this.sweepAnimator = ValueAnimator.ofFloat(0, 0.8f);
        this.sweepAnimator.setDuration(duration);
        this.sweepAnimator.setInterpolator(decelerator);
        this.sweepAnimator.setStartDelay(startDelay + delay);

        this.baseColor = paint.getColor();
        ArgbEvaluator evaluator = new ArgbEvaluator();
        float fraction = 0.9f;
        // highlightColor starts as Color.WHITE, so the highlight is the base color
        // moved 90% toward opaque white.
        this.highlightColor = (int) evaluator.evaluate(fraction, baseColor, this.highlightColor);

        paint.setColorFilter(null);
    }


    @Override
    public void draw(Canvas canvas, float x, float y) {

        if (isRunning()) {

            outerRadius = (float) outerAnimator.getAnimatedValue();
            innerRadius = (float) innerAnimator.getAnimatedValue();
            float thickness = outerRadius - innerRadius;
            paint.setStrokeWidth(thickness);
            float radius = innerRadius + thickness / 2;
            // Each segment holds one dash and its gap. Example: radius 35 and dashCount 10 give
            // segments of about 22, and sweep 0.5 gives {0, 5.5, 11, 5.5}, an 11 long arc between
            // half gaps.
            float totalLength = radius * 2 * 3.14159f;
            float segmentLength = totalLength / dashCount;

            float dashLength = ((float) sweepAnimator.getAnimatedValue()) * segmentLength;

            float offset = dashLength / 2;


            dashIntervals[1] = offset;
            dashIntervals[2] = segmentLength - dashLength;
            dashIntervals[3] = offset;

            // With no sweep yet the ring is drawn solid.
            if (offset > 0)
                paint.setPathEffect(new DashPathEffect(dashIntervals, 0));
            else
                paint.setPathEffect(null);


            // Briefly draw the whole ring in the highlight color
            // on the sixth and seventh frames
            tickCount++;


            // tickCount is never reset, so a restarted ring does not flash again.
            if (5 < tickCount && tickCount < 8)
                paint.setColor(highlightColor);
            else
                paint.setColor(baseColor);


            canvas.drawCircle(x, y, radius, paint);
        }
    }

    @Override
    public void start() {
        super.start();
        sweepAnimator.start();


    }
}
