/*
 * Draws one ray of a burst as a line from a center point outward at a fixed angle: in a first
 * phase a dash grows outward from the inner radius to full length, and in a second it slides off
 * the outer end, after which the ray finishes. Two ValueAnimators drive the dash pattern and draw
 * reads their current values each frame.
 */
package com.lanvovik.ike.animation.path;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lanvovik.ike.render.ObservableState;
import com.lanvovik.ike.billing.AppDefaults;

public class Ray extends ObservableState {

    private Path path;
    private Paint paint;
    private float outerX;
    private float outerY;
    private float innerX;
    private float innerY;
    private float radius;

    private float[] dashPattern = {0, 0, 0, Float.MAX_VALUE};

    private ValueAnimator dashAnimator;
    private ValueAnimator extendAnimator;

    /**
     * angle is in degrees; the inner and outer points lie on circles of radius and radius + length
     * around the origin.
     */
    public Ray(float radius, float length, float angle, long duration, Paint paint, long delay) {
        innerX = (float) (Math.cos(Math.toRadians(angle)) * radius);
        innerY = (float) (Math.sin(Math.toRadians(angle)) * radius);
        outerX = (float) (Math.cos(Math.toRadians(angle)) * (radius + length));
        outerY = (float) (Math.sin(Math.toRadians(angle)) * (radius + length));


        this.radius = radius;


        this.paint = new Paint(paint);
        this.path = new Path();

        this.path.moveTo(0, 0);
        this.path.lineTo(outerX, outerY);


        // Both phases take half of duration, truncated, e.g. 301 gives 150; the dash phase starts
        // when the extend phase ends.
        extendAnimator = ValueAnimator.ofFloat(0, length);
        extendAnimator.setDuration(8 * duration / 16);
        Interpolator decelerator = new DecelerateInterpolator();
        extendAnimator.setInterpolator(decelerator);
        extendAnimator.setStartDelay(delay);


        dashAnimator = ValueAnimator.ofFloat(0, length + radius);
        dashAnimator.setInterpolator(new DecelerateInterpolator());
        dashAnimator.setDuration(8 * duration / 16);
        dashAnimator.setStartDelay(8 * duration / 16 + delay);
        dashAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The ray ends when the later dash phase ends.
                Ray.this.finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


    }

    public void draw(Canvas canvas, float x, float y) {

        if (isRunning()) {

            path = new Path();

            path.moveTo(x, y);
            // Y is subtracted because screen y grows downward, so positive angles point up.
            path.lineTo(outerX + x, y - outerY);


            // fill the dash pattern; the last element stays Float.MAX_VALUE
            dashPattern[1] = ((float) dashAnimator.getAnimatedValue()) + radius;
            // Off for radius + dash, then on for the extension: with radius 10 and length 30 the
            // visible part grows to 10..40, then at dash 20 shrinks to 30..40 and is gone from
            // dash 30.
            dashPattern[2] = (float) extendAnimator.getAnimatedValue();


            // apply the dash pattern as a path effect
            paint.setPathEffect(new DashPathEffect(dashPattern, 0));

            paint.setStyle(Paint.Style.STROKE);

            if (AppDefaults.supportsNewApi)
                paint.setStrokeCap(Paint.Cap.BUTT);
            else
                paint.setStrokeCap(Paint.Cap.ROUND);


            canvas.drawPath(path, paint);

        }
    }

    @Override
    public void start() {

        extendAnimator.start();
        dashAnimator.start();
        super.start();

    }

    @Override
    public void finish() {
        super.finish();
    }
}
