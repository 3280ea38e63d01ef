package com.lanvovik.ike.animation.path;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.support.v4.view.animation.PathInterpolatorCompat;

import com.lanvovik.ike.render.CompletionState;
import com.lanvovik.ike.render.ObservableState;
import com.lanvovik.ike.animation.timing.AnimationTiming;
import com.lanvovik.ike.animation.timing.KeyframePathBuilder;
import com.lanvovik.ike.animation.timing.PathOffsetTracker;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.components.math.Vector2;

/**
 * Draws a stroke that runs round a ring and then off along a straight tail. Head and tail follow
 * the same path, with the tail starting later, and only the part between them is shown. Stage
 * changes are reported through setState.
 */
public class TickAnimation extends ObservableState {

    private static final String TAG = TickAnimation.class.getName();

    private Paint strokePaint, fillPaint;

    private float tailLength = 2000f, fadeRange = 500f;
    private float trailSpeed = 4500f / AppDefaults.animationTimeScale;
    private long duration = AnimationTiming.scaleDuration(350, 1f);
    /**
     * Dash intervals alternate on and off: zero on, tailOffset off, the visible length on, then
     * off for the rest. draw() rewrites slots 1 and 2 on each frame.
     */
    private float[] dashPattern = new float[]{0f, 0f, 0f, Float.MAX_VALUE};

    /** Distances along the ring path of the head and the tail of the drawn stroke. */
    private float headOffset, tailOffset;

    private float totalLength, radius, arcLength, baseStrokeWidth;
    private float arcEnd;

    private PathOffsetTracker pathTransform;

    private boolean startReached = false;
    private boolean endReached = false;
    private ValueAnimator headAnimator, tailAnimator, widthAnimator;

    private Path mainPath, ringPath, strokePath;

    public enum Stage {

        /**
         * draw() reports these values through setState in this order as the head moves.
         */
        START(0), REACHED_START(1), REACHED_END(2) {};

        private int value;

        Stage(int value) {
            this.value = value;
        }

        /**
         * Returns null when no stage has the given value.
         */
        public static Stage fromValue(int value) {
            for(int i = 0; i < Stage.values().length; i++) {
                if(Stage.values()[i].getValue() == value) {
                    return Stage.values()[i];
                }
            }

            return null;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * slideAmount scales tail length, fade range and trail speed together, so their ratios stay
     * fixed. length becomes the y of the first keyframe's slant vector.
     */
    public TickAnimation(float radius, float length, long startDelay, long duration, Paint basePaint, CompletionState completionState, float slideAmount) {

        this.strokePaint = new Paint(basePaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        // With BUTT caps, draw() paints the rounded ends as filled circles. On the dash path the
        // ROUND cap supplies them instead.
        if(AppDefaults.supportsNewApi) {
            strokePaint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        strokePaint.setAntiAlias(AppDefaults.antiAlias);

        this.fillPaint = new Paint(basePaint);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0);
        fillPaint.setAntiAlias(AppDefaults.antiAlias);

        this.duration = duration;
        this.tailLength = 1.69f * slideAmount;
        this.fadeRange = 0.422f * slideAmount;
        this.trailSpeed = 3.8f * slideAmount;
        Vector2 slantForce = new Vector2(1, length);
        this.radius = radius;
        // Full circumference: a radius of 10 gives about 62.83.
        this.arcLength = ((radius * 2) * 3.14159f);
        this.baseStrokeWidth = basePaint.getStrokeWidth();
        this.headOffset = 0;
        this.tailOffset = 0;

        // The head stops three quarters of the way round the ring, plus the radius. A radius of 10
        // gives 10 + 47.12 = 57.12.
        this.arcEnd = radius + (arcLength * 0.75f);
        this.totalLength = arcEnd + tailLength;

        // The landing keyframe takes half the time of the arc flight.
        float landingDuration = AppDefaults.animationTimeScale * (this.duration / 2000f);
        float arcFlightDuration = ((this.duration / 1000f)) * AppDefaults.animationTimeScale;
        // tailLength / trailSpeed is 1.69 / 3.8, about 0.445, whatever slideAmount is. A duration
        // of 550 gives (0.55 + 0.445) times animationTimeScale.
        float deathDuration = (((this.duration) / 1000f) + (tailLength / trailSpeed)) *
                AppDefaults.animationTimeScale;

        KeyframePathBuilder mainPathBuilder = new KeyframePathBuilder();
        mainPathBuilder.addKeyframe(landingDuration, arcLength * 0.5f, slantForce, 0.3f,
                new Vector2(1, 150f), 0.6f);
        mainPathBuilder.addKeyframe(arcFlightDuration, arcEnd,
                new Vector2(1, trailSpeed), 0.5f);
        mainPathBuilder.addKeyframe(deathDuration, tailLength + arcEnd,
                new Vector2(1, trailSpeed), 1f);
        mainPath = mainPathBuilder.toNormalizedPath();

        // Animation Path Ring
        this.ringPath = buildCirclePath(radius, completionState);
        this.strokePath = new Path(ringPath);

        pathTransform = new PathOffsetTracker();

        // Position based animations
        headAnimator = ValueAnimator.ofFloat(mainPathBuilder.getStartY(),
                mainPathBuilder.getEndY());
        headAnimator.setDuration(mainPathBuilder.getDuration());
        headAnimator.setInterpolator(PathInterpolatorCompat.create(mainPath));

        // Same range and interpolator as the head, so the tail retraces the head's motion.
        tailAnimator = ValueAnimator.ofFloat(mainPathBuilder.getStartY(),
                mainPathBuilder.getEndY());
        tailAnimator.setDuration(mainPathBuilder.getDuration());
        tailAnimator.setInterpolator(PathInterpolatorCompat.create(mainPath));

        headAnimator.setStartDelay(AppDefaults.animationTimeScale * startDelay);
        // The tail starts 100 times animationTimeScale later than the head, which keeps it behind the
        // head.
        tailAnimator.setStartDelay((100L + startDelay) * AppDefaults.animationTimeScale);

        // Path for modifying stroke width
        KeyframePathBuilder widthPathBuilder = new KeyframePathBuilder();
        // Width swells to 1.2 times just before the arc flight ends, drops to half just after, and
        // holds there until the end.
        widthPathBuilder.setStartY(baseStrokeWidth);
        widthPathBuilder.addKeyframe(arcFlightDuration - (0.1f * AppDefaults.animationTimeScale), baseStrokeWidth * 1.2f,
                new Vector2(1, 0), 0.1f, new Vector2(1, 0), 0.5f);
        widthPathBuilder.addKeyframe((0.1f * AppDefaults.animationTimeScale) + arcFlightDuration, baseStrokeWidth * 0.5f,
                new Vector2(1, 0), 1f, new Vector2(1, 0), 0.2f);
        widthPathBuilder.addKeyframe(deathDuration, baseStrokeWidth * 0.5f,
                new Vector2(1, 0), 0.01f);
        Path widthPath = widthPathBuilder.toNormalizedPath();

        widthAnimator = ValueAnimator.ofFloat(widthPathBuilder.getStartY(),
                widthPathBuilder.getEndY());
        widthAnimator.setDuration(widthPathBuilder.getDuration());
        widthAnimator.setInterpolator(PathInterpolatorCompat.create(widthPath));
        widthAnimator.setStartDelay(AppDefaults.animationTimeScale * startDelay);
    }

    /**
     * Builds a path that runs in from the left, loops over an arc and ends in a vertical line.
     * The path is mirrored vertically when uncompleting.
     */
    public Path buildArcPath(float leadLength, float offsetY, float radius, CompletionState completionState) {

        Path path = new Path();

        // With offsetY 0 the first arc has the ring's own radius.
        float reachPoint = offsetY / 2 + radius;
        path.moveTo(-leadLength, offsetY);
        path.lineTo(0f, offsetY);
        path.arcTo(new RectF(0 - reachPoint, offsetY - (reachPoint * 2), reachPoint + 0, offsetY),
                90f, -180f, false);

        path.arcTo(new RectF(0 - radius, 0 - radius * 2, 0 + radius, 0),
                -90f, -90f, false);
        path.lineTo(0 - radius, tailLength);

        // Scaling y by -1 about the origin turns the shape upside down for uncompleting.
        if(completionState == CompletionState.UNCOMPLETING) {
            Matrix matrix = new Matrix();
            matrix.postScale(1, -1);
            path.transform(matrix);
        }
        return path;
    }

    /**
     * Builds a circle of the given radius that ends in a vertical line.
     * The path is mirrored vertically when uncompleting.
     */
    public Path buildCirclePath(float radius, CompletionState completionState) {

        Path path = new Path();

        path.moveTo(0, 0);
        path.arcTo(new RectF(0 - radius, 0 - 2 * radius, 0 + radius, 0), 90f, -270f, false);
        path.lineTo(0 - radius, tailLength);

        if(completionState == CompletionState.UNCOMPLETING) {
            Matrix matrix = new Matrix();
            matrix.postScale(1, -1);
            path.transform(matrix);
        }
        return path;
    }

    /**
     * If the animation is running, updates the head and tail offsets from the animators
     * and draws the ring stroke.
     *
     * @param canvas        The canvas to draw on
     * @param startX        The initial x coordinate to draw the animation at
     * @param startY        The initial y coordinate to draw the animation at
     * @param slantForce    Extra distance added to the end point of the ring path
     */
    public void draw(Canvas canvas, float startX, float startY, float slantForce) {

        if (isRunning()) {
            float xForce = Math.abs(slantForce);
            // The slantForce distance lengthens where the head stops. Its sign is ignored.
            float endPoint = arcLength * 0.75f + radius + xForce;

            headOffset = (float) headAnimator.getAnimatedValue();
            tailOffset = (float) tailAnimator.getAnimatedValue();

            // Fires once, when the head passes half the circumference.
            if(headOffset > arcLength * 0.5 && !startReached) {
                startReached = true;
                setState(Stage.REACHED_START.getValue());
            }

            if(headOffset > endPoint) {
                headOffset = endPoint;

                if(!endReached) {
                    setState(Stage.REACHED_END.getValue());
                    endReached = true;
                }
            }
            // The tail passing the head's stop point ends the animation.
            if(tailOffset > endPoint) {
                tailOffset = endPoint;
                finish();
            }
            if(tailOffset > totalLength) {
                finish();
            }
            pathTransform.trackPosition(startX, startY);
            // Head and tail positions and the segment below are measured on ringPath, so the
            // offset must be applied first.
            pathTransform.applyOffset(ringPath);

            float curWidth = (float) widthAnimator.getAnimatedValue();
            strokePaint.setStrokeWidth(curWidth);

            // Stays opaque until the head is within fadeRange of totalLength, then falls linearly.
            // With fadeRange 810, a head 405 short gives alpha about 127.
            int fade = (int) (Math.max(0f, Math.min(255f, (totalLength - headOffset) * 255f / fadeRange)));
            strokePaint.setAlpha(fade);

            if(AppDefaults.supportsNewApi) {
                float[] headTransform = getHeadPosition(ringPath);
                float[] tailTransform = getTailPosition(ringPath);

                fillPaint.setAlpha(fade);
                float halfWidth = curWidth * 0.5f;
                canvas.drawCircle(headTransform[0], headTransform[1], halfWidth, fillPaint);
                canvas.drawCircle(tailTransform[0], tailTransform[1], halfWidth, fillPaint);

                PathMeasure measure = new PathMeasure(ringPath, false);

                Path strokeSegmentPath = new Path();
                // getSegment returns false for a zero-length range, such as when head and tail are
                // still equal, and then nothing is drawn.
                boolean result = measure.getSegment(tailOffset, headOffset, strokeSegmentPath, true);

                if(result) {
                    canvas.drawPath(strokeSegmentPath, strokePaint);
                }
            } else {
                // Relies on headOffset being at or beyond tailOffset, which the delayed tail
                // animator keeps.
                dashPattern[1] = tailOffset;
                dashPattern[2] = headOffset - tailOffset;

                strokePaint.setPathEffect(new DashPathEffect(dashPattern, 0));
                canvas.drawPath(ringPath, strokePaint);
            }
        }
    }

    /**
     * Get the current X and Y position of the head point
     *
     * @param animationPath  The animation path to use for the calculation
     * @return               The current position of the head point
     */
    public float[] getHeadPosition(Path animationPath) {

        float[] resultPoint = new float[2];
        PathMeasure measure = new PathMeasure(animationPath, false);
        // PathMeasure pins offsets beyond the path's length to its end.
        measure.getPosTan(headOffset, resultPoint, null);
        return resultPoint;
    }

    @Override
    public void start() {

        headAnimator.start();
        tailAnimator.start();
        widthAnimator.start();

        super.start();
    }

    /**
     * Get the current X and Y position of the tail point
     *
     * @param animationPath  The animation path to use for the calculation
     * @return               The current position of the tail point
     */
    public float[] getTailPosition(Path animationPath) {

        float[] resultPoint = new float[2];
        PathMeasure measure = new PathMeasure(animationPath, false);
        measure.getPosTan(tailOffset, resultPoint, null);
        return resultPoint;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /** @return The tail offset of the animation path */
    public float getTailOffset() {
        return tailOffset;
    }

    /** @return The radius of the animation path */
    public float getRadius() {
        return radius;
    }

    /** @return The stroke width of the animation path. */
    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }
}
