/*
 * Draws a circular progress ring over a ProgressBar that is always measured square. After each
 * layout pass a listener derives the ring bounds and stroke width from the progress drawable's
 * bounds, and onDraw sweeps an arc clockwise from the top in proportion to progress/max. The
 * colour setters share progressColor and progressAlpha. setRingColor and setBackgroundColor tint
 * named layers of a LayerDrawable background. setRingColor also repaints the arc as an opaque
 * blend of progress colour over ring colour.
 */
package com.lanvovik.ike.components.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.lanvovik.ike.R;

public class RadialRoundProgressBar extends ProgressBar {
    /** Paint used to draw the progress arc */
    private Paint ringPaint = new Paint();

    /** Bounding for the progress ring */
    private RectF ringBounds;

    /**
     * Stays 0 until the first global layout has run.
     */
    private float ringThickness = 0f;

    private int progressColor;
    private int progressAlpha;
    private int backgroundColor;

    public RadialRoundProgressBar(final Context context) {
        super(context);
        initView();
    }

    public RadialRoundProgressBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RadialRoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        this.progressColor = Color.WHITE;
        this.progressAlpha = 200;

        // Update our view bounds once we know our view's size
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ringBounds = new RectF(getProgressDrawable().getBounds());
                // Thickness is 1/8 as wide as we are
                ringThickness = (Math.abs(ringBounds.right - ringBounds.left) / 8);
                // Pad the bounds by 1/2 the thickness so the ring hugs the edges
                float halfThickness = ringThickness * 0.5f;
                ringBounds.set(ringBounds.left + halfThickness, ringBounds.top + halfThickness,
                        ringBounds.right - halfThickness, ringBounds.bottom - halfThickness);
                // Stroke is one pixel wider than the ring thickness
                ringPaint.setStrokeWidth(ringThickness + 1f);
            }
        });
        // The default is white at alpha 200, the same progressAlpha that
        // setProgressBackgroundColor blends with.
        ringPaint.setColor(this.progressColor);
        ringPaint.setAlpha(this.progressAlpha);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getRingThickness() {
        return ringThickness;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skips drawing until the layout listener has set the bounds.
        if (ringBounds != null) {
            // Draw the angle arc
            float angle = 360 * ((float)getProgress() / (float)getMax());
            if (angle > 0)
                canvas.drawArc(ringBounds, 270, angle, false, ringPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Pick the size from an exact width, then an exact height, else the smaller one
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            width = widthSize;
        }
        else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            width = heightSize;
        }
        else {
            // Neither side is exact, e.g. AT_MOST 300 by 200 gives 200, so the ring fits the
            // tighter side.
            width = Math.min(widthSize, heightSize);
        }

        // Ensure we are always square
        int measureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }

    @Override
    public void setBackgroundColor(int color){
        Drawable drawable = getBackground();
        if(drawable instanceof LayerDrawable){
            LayerDrawable layerDrawable = (LayerDrawable)drawable;
            Drawable drawableCircle = layerDrawable.findDrawableByLayerId(R.id.circle_progress_bg);
            if(drawableCircle instanceof GradientDrawable){
                GradientDrawable backGradientDrawable = (GradientDrawable)drawableCircle;
                backGradientDrawable.setColor(color);
            }
        }
    }

    public void setProgressAlpha(int progressAlphaValue){
        this.progressAlpha = progressAlphaValue;
        // Keeps the RGB of the current progress colour and replaces only its alpha.
        this.progressColor = Color.argb(
                progressAlphaValue,
                Color.red(this.progressColor),
                Color.green(this.progressColor),
                Color.blue(this.progressColor)
        );
        if(ringPaint != null){
            ringPaint.setColor(this.progressColor);
        }
    }

    public void setProgressBackgroundColor(int color){
        this.backgroundColor = color;
        // Manually composites progressColor over the given colour with progressAlpha as weight,
        // e.g. alpha 200 gives white over black as opaque (200,200,200). The result replaces the
        // paint colour but not progressColor.
        float colorAlpha = ((float)this.progressAlpha / (float)255);
        float backAlpha = ((float)(255 - this.progressAlpha) / (float)255);

        int red = (int) ((float)Color.red(this.progressColor) * colorAlpha + (float)Color.red(this.backgroundColor) * backAlpha);
        int green = (int) ((float)Color.green(this.progressColor) * colorAlpha + (float)Color.green(this.backgroundColor) * backAlpha);
        int blue = (int) ((float)Color.blue(this.progressColor) * colorAlpha + (float)Color.blue(this.backgroundColor) * backAlpha);

        if(ringPaint != null){
            ringPaint.setAlpha(255);
            ringPaint.setColor(Color.argb(255, red, green, blue));
        }
    }

    public void setProgressColor(int color){
        this.progressColor = color;
        if(ringPaint != null) {
            ringPaint.setColor(this.progressColor);
        }
    }

    /**
     * Tints the ring_bg layer and then re-blends the arc colour against the same colour so the arc
     * matches the ring behind it.
     */
    public void setRingColor(int color){
        Drawable drawable = getBackground();
        if(drawable instanceof LayerDrawable){
            LayerDrawable layerDrawable = (LayerDrawable)drawable;
            Drawable drawableCircle = layerDrawable.findDrawableByLayerId(R.id.ring_bg);
            if(drawableCircle instanceof GradientDrawable){
                GradientDrawable backGradientDrawable = (GradientDrawable)drawableCircle;
                backGradientDrawable.setColor(color);
            }
        }

        setProgressBackgroundColor(color);

    }
}
