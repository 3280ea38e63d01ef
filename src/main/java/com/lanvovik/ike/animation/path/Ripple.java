/*
 * Draws an expanding ring whose outer and inner edges each grow from innerR to outerR, the inner
 * edge starting delay ms later, so the band first widens and then narrows to nothing as it
 * spreads. The ripple finishes when the lagging inner animator ends, and draw reads both
 * animators' values each frame.
 */
package com.lanvovik.ike.animation.path;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lanvovik.ike.render.ObservableState;

public class Ripple extends ObservableState {

    protected static final String TAG = Ripple.class.getName();


    protected ValueAnimator outerAnimator;
    protected ValueAnimator innerAnimator;
    protected Paint paint;


    /**
     * Lag of the inner edge behind the outer one; the constructor always overwrites this default.
     */
    protected long delay = 50;
    protected float outerRadius = 0;
    protected float innerRadius = 0;


    public Ripple(float innerR, float outerR, Paint paint, long duration, long delay, long startDelay) {

        this.delay = delay;

        // Works on a copy, so the caller's paint keeps its style.
        this.paint = new Paint(paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);


        this.outerAnimator = ValueAnimator.ofFloat(innerR, outerR);

        this.outerAnimator.setDuration(duration);
        Interpolator decelerator = new DecelerateInterpolator();
        this.outerAnimator.setInterpolator(decelerator);
        this.outerAnimator.setStartDelay(startDelay);


        this.innerAnimator = ValueAnimator.ofFloat(innerR, outerR);

        this.innerAnimator.setDuration(duration);
        this.innerAnimator.setInterpolator(new DecelerateInterpolator());
        this.innerAnimator.setStartDelay(startDelay + delay);


        this.innerAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The inner animator starts later with the same duration, so it ends last.
                Ripple.this.finish();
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

        if (this.isRunning()) {

            this.outerRadius = (float) outerAnimator.getAnimatedValue();
            this.innerRadius = (float) innerAnimator.getAnimatedValue();
            // The stroke is centred on the mid radius so it covers exactly inner to outer: outer
            // 40 and inner 30 give width 10 drawn at radius 35.
            float thickness = outerRadius - innerRadius;
            this.paint.setStrokeWidth(thickness);
            canvas.drawCircle(x, y, thickness / 2 + innerRadius, paint);


        }

    }

    @Override
    public void start() {

        outerAnimator.start();
        innerAnimator.start();
        super.start();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
