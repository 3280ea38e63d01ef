/*
 * Draws an animated onboarding highlight: a translucent grey disc that grows and slides from a
 * start point toward an end point, with a transparent hole cut at the start point. startReveal
 * stores the geometry and runs an overshooting 0-to-1 animation, and startFadeOut runs the same
 * fraction back from 1 to 0. Both animators only update the shared animationFraction field and
 * request a redraw, and onDraw turns that fraction into alpha, radius and position. Nothing is
 * drawn until startReveal has set a positive inner radius.
 */
package com.lanvovik.ike.components.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

public class OnboardOverlayView extends ImageView{

    private  int outerRadius;
    private int innerRadius;
    float animationFraction;
    float startX;
    float startY;
    float endX;
    float endY;

    public OnboardOverlayView(Context context) {
        super(context);
        initLayerType();
    }

    public OnboardOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayerType();
    }

    public OnboardOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayerType();
    }

    public OnboardOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayerType();
    }

    /**
     * A software layer makes the CLEAR transfer mode in onDraw erase this view's own pixels, which
     * cuts the hole in the disc.
     */
    private void initLayerType(){
        if (Build.VERSION.SDK_INT >= 11)
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void startReveal(float startX, float startY, float endX, float endY, int taskIconWidth, int circleSize, int duration, int delay){

        // Resets the fraction so the immediate redraw below starts from an empty disc while the
        // start delay runs.
        animationFraction = 0.f;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.innerRadius = taskIconWidth;
        this.outerRadius = circleSize;

        ValueAnimator animator = ValueAnimator.ofFloat(0.f, 1.f).setDuration(duration);
        // OvershootInterpolator lets the fraction rise above 1 before settling, so the disc
        // briefly grows past outerRadius and past the end point.
        animator.setInterpolator(new OvershootInterpolator());
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animationFraction = animation.getAnimatedFraction();
                OnboardOverlayView.this.postInvalidate();
            }
        });

        animator.start();
        this.postInvalidate();
    }

    public void startFadeOut(int duration){
        ValueAnimator animator = ValueAnimator.ofFloat(0.f, 1.f).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Reverses the reveal: the disc fades, shrinks and slides back toward the start
                // point, and the hole shrinks with it.
                animationFraction = 1.f - animation.getAnimatedFraction();
                OnboardOverlayView.this.postInvalidate();
            }
        });
        animator.start();
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if(innerRadius > 0.f){
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Only the alpha is clamped to 0..1, so overshoot can never exceed 245; radius and
            // position still use the raw fraction.
            float percent = animationFraction > 1.f ? 1.f : animationFraction < 0.f ? 0.f : animationFraction;
            paint.setColor(Color.argb((int) (245 * percent), 100, 100, 100));
            RectF circleOuterBounding = new RectF();
            float radius = animationFraction * outerRadius;
            // Linear interpolation of the disc centre, e.g. start (0,0), end (100,200), fraction
            // 0.5 and outerRadius 300 give centre (50,100), radius 150 and alpha 122.
            float x = startX + (endX - startX) * animationFraction;
            float y = startY + (endY - startY) * animationFraction;
            circleOuterBounding.set(x - radius, y - radius, x + radius, y + radius);
            canvas.drawRoundRect(circleOuterBounding, radius, radius, paint);
            RectF circleInnerBounding = new RectF();
            float innerRadius = this.innerRadius * animationFraction;
            // The hole stays centred on the start point, not on the moving disc centre.
            circleInnerBounding.set(startX - innerRadius, startY - innerRadius, startX + innerRadius, startY + innerRadius);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRoundRect(circleInnerBounding, innerRadius, innerRadius, paint);
        }

    }
}
