package com.lanvovik.ike.animation.holder;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;

import com.lanvovik.ike.R;
import com.lanvovik.ike.render.CompletionState;
import com.lanvovik.ike.render.StateListener;
import com.lanvovik.ike.animation.path.Comet;
import com.lanvovik.ike.animation.path.Ripple;
import com.lanvovik.ike.animation.path.SlideOut;
import com.lanvovik.ike.animation.path.TickAnimation;
import com.lanvovik.ike.animation.timing.AnimationTiming;
import com.lanvovik.ike.animation.timing.AppBarClipper;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.tasklist.TaskListAdapter.Action;

/**
 * Runs the completion effect for one task row: three tick arcs, three dots and three rings, drawn
 * while the row slides out. The holder finishes when the middle dot finishes.
 */
public class CompletionViewHolder extends TaskViewEffect {

    private static final String TAG = CompletionViewHolder.class.getName();
    private static final long SHOW_DURATION = AnimationTiming.scaleDuration(150, 1f);
    private static final long SLIDE_DURATION = AnimationTiming.scaleDuration(550, 1f);
    private static final long FADE_DURATION = AnimationTiming.scaleDuration(350, 1f);
    private static final long NO_DELAY = AnimationTiming.scaleDuration(0, 1f);
    private static final long HIDE_DURATION = AnimationTiming.scaleDuration(80, 1f);
    private static final long RESET_DURATION = AnimationTiming.scaleDuration(150, 1f);
    private static final float SCALE = 200L / AppDefaults.animationTimeScale;

    private AppBarClipper itemHelper;
    private int itemHeight;
    private Comet firstRing, secondRing, thirdRing;
    private Ripple outerDot, middleDot, innerDot;

    private TickAnimation outerArc, middleArc, innerArc;
    private SlideOut completionAnimator;
    private float scrollOffset, baseY, halfY;
    private float secondRingX, firstRingX, thirdRingX;

    private CompletionState mode;
    private boolean firstFrame = true;
    Path innerPath, middlePath, outerPath;

    private float distance = 0;
    private float itemCenterY = 0, centerY = 0, centerX = 0, trackY = 0;

    public CompletionViewHolder() {

        this.mode = CompletionState.IN_PLACE;
        setUp();
    }

    /**
     * Creates a new CompletionViewHolder that contains a RecyclerView ViewHolder that will
     * display animations for completing a task.
     *
     * @param viewHolder The ViewHolder of the task item being animated
     * @param mode       The animation mode to use when completing this task
     */
    public CompletionViewHolder(RecyclerView.ViewHolder viewHolder, CompletionState mode) {

        super(viewHolder);

        this.mode = mode;
        setUp();
    }

    private void drawDots(Canvas canvas) {

        final float startX = centerX;
        outerDot.draw(canvas, startX - outerArc.getRadius(), itemCenterY);
        middleDot.draw(canvas, startX - middleArc.getRadius(), itemCenterY);
        innerDot.draw(canvas, startX - innerArc.getRadius(), itemCenterY);
    }

    private void drawRings(Canvas canvas) {

        firstRing.draw(canvas, firstRingX, trackY, centerX, centerY);
        secondRing.draw(canvas, secondRingX, trackY, centerX, centerY);
        thirdRing.draw(canvas, thirdRingX, trackY, centerX, centerY);
    }

    private void drawArcs(Canvas canvas) {

        outerArc.draw(canvas, centerX, centerY, distance);
        middleArc.draw(canvas, centerX, centerY, distance);
        innerArc.draw(canvas, centerX, centerY, distance);
    }

    private void setUp() {

        // Swiping stays off until resetItem runs on finish or cancel.
        taskItem.setSwiping(true);

        itemHelper = new AppBarClipper(taskItem);
        itemHelper.attach();
        itemHelper.setScrollOffset(viewHolder.itemView.getTop());

        float height = taskItem.itemView.getHeight();
        // Layout type 1 draws everything at 60% of the row height.
        if(taskItem.getItemViewType() == 1) {
            height = height * 0.6f;
        }

        // Holds the task item's width.
        itemHeight = taskItem.getWidth();
        // Integer arithmetic: a width of 1080 gives 675.
        centerX = itemHeight * 5 / 8;
        // Integer division drops the fraction: 1080 over 150 gives 7.
        float swipeSpeed = itemHeight / SHOW_DURATION;

        // One paint is reconfigured for each effect in turn, so every width and colour must be set
        // before the constructor that takes it.
        Paint basePaint = new Paint();
        basePaint.setAntiAlias(AppDefaults.antiAlias);
        basePaint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#e8e8e8"),
                PorterDuff.Mode.MULTIPLY));

        if(!AppDefaults.supportsNewApi) {
            // The shadow is applied only when the newer drawing path is off, and is removed again
            // before the rings are made.
            basePaint.setShadowLayer(8f, 2f, 5f, 0xC0606060);
        }

        Display display = ((Activity) taskItem.itemView.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int maxSize = Math.max(size.x, size.y);

        // The outer arc and dot take the row background colour. The cast needs a plain colour
        // background.
        basePaint.setColor(((ColorDrawable) viewHolder.itemView.findViewById(R.id.item_layout).getBackground()).getColor());
        basePaint.setStrokeWidth(height * 0.56f);
        // Radii scale with height: outer 1.2, middle 1.0, inner 0.5. The outer arc starts at once,
        // the inner after HIDE_DURATION, the middle after RESET_DURATION.
        outerArc = new TickAnimation(height * 1.2f, SCALE, NO_DELAY, SLIDE_DURATION, basePaint,
                mode, (maxSize));
        basePaint.setStrokeWidth(height * 0.25f);
        // outerArc.getStrokeWidth() is read before any draw, so it still returns the constructor
        // width, height * 0.56.
        outerDot = new Ripple(outerArc.getStrokeWidth() / 2f, taskItem.itemView.getHeight() *
                0.53f, basePaint, FADE_DURATION, 50L * AppDefaults.animationTimeScale, NO_DELAY);

        basePaint.setColor(Color.LTGRAY);
        basePaint.setAlpha(255);
        basePaint.setStrokeWidth(height * 0.14f);
        innerArc = new TickAnimation(height * 0.5f, SCALE, HIDE_DURATION, SLIDE_DURATION, basePaint,
                mode, (maxSize));
        basePaint.setStrokeWidth(height * 0.05f);
        innerDot = new Ripple(innerArc.getStrokeWidth() / 2f, taskItem.itemView.getHeight() * 0.4f, basePaint,
                FADE_DURATION - (80L * AppDefaults.animationTimeScale), 50L * AppDefaults.animationTimeScale, HIDE_DURATION);

        View revealView = taskItem.completeLayout;
        scrollOffset = -taskItem.offsetFor(0);

        int paintColor = ((ColorDrawable) revealView.getBackground()).getColor();
        basePaint.setColor(paintColor);

        // Stroke width of the middle arc
        basePaint.setStrokeWidth(height * 0.7f);
        middleArc = new TickAnimation(height, SCALE, RESET_DURATION, SLIDE_DURATION, basePaint,
                mode, (maxSize));

        basePaint.setStrokeWidth(height * 0.07f);
        middleDot = new Ripple(middleArc.getStrokeWidth() / 2f, height * 0.6f, basePaint,
                FADE_DURATION, 50L * AppDefaults.animationTimeScale, RESET_DURATION);

        basePaint.setColor(paintColor);

        // Create the paths for each slant of the ticking ring
        baseY = taskItem.itemView.getHeight() * -0.4f;
        // Each ring path starts at a different height: inner at baseY, middle at half of it, outer
        // at zero.
        halfY = baseY * 0.5f;
        innerPath = innerArc.buildArcPath(centerX * 1.1f, baseY, innerArc.getRadius(), mode);
        middlePath = middleArc.buildArcPath(centerX * 1.2f, halfY, middleArc.getRadius(), mode);
        outerPath = outerArc.buildArcPath(centerX, 0f, outerArc.getRadius(), mode);

        float animationRadius = taskItem.getWidth() * 0.1f;

        if(AppDefaults.supportsNewApi) {
            basePaint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            basePaint.setShadowLayer(0f, 0f, 0f, 0x000000);
            basePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        // The rings get no colour filter.
        basePaint.setColorFilter(null);

        basePaint.setColor(0x9CC0C0C0);
        // Rounded to a whole pixel: a height of 90 gives 6.75 + 0.5, stored as 7.
        basePaint.setStrokeWidth((int) (height * 0.075 + 0.5));
        basePaint.setStyle(Paint.Style.STROKE);
        firstRing = new Comet(0, animationRadius, 0f, 200, basePaint);
        firstRing.setPath(innerPath);

        secondRing = new Comet(0, animationRadius, 0f, 200, basePaint);
        secondRing.setPath(middlePath);

        thirdRing = new Comet(0, animationRadius, 0f, 200, basePaint);
        thirdRing.setPath(outerPath);

        completionAnimator = new SlideOut(taskItem, swipeSpeed, Action.COMPLETE);

        final StateListener dotListener = new StateListener() {
            @Override
            public void onStart() {}

            @Override
            public void onStateChanged(int state) {

                // The dots start only once the outer arc's head reaches its end, and they start on
                // the UI thread.
                if(state == TickAnimation.Stage.REACHED_END.getValue()) {
                    ((Activity) taskItem.itemView.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outerDot.start();
                            middleDot.start();
                            innerDot.start();
                        }
                    });
                }
                // Every stage from the outer arc is forwarded to this holder's listeners.
                CompletionViewHolder.this.setState(state);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {}

            @Override
            public void onRelease() {}
        };
        final StateListener finishListener = new StateListener() {
            @Override
            public void onStart() {}

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onFinish() {
                // The holder ends when the middle dot ends, not when the arcs do.
                CompletionViewHolder.this.finish();
            }

            @Override
            public void onCancel() {}

            @Override
            public void onRelease() {}
        };
        final StateListener visibilityListener = new StateListener() {
            private boolean cancelled = false;

            @Override
            public void onStart() {}

            @Override
            public void onStateChanged(int state) {}

            @Override
            public void onFinish() {
                // After a cancel the row is never hidden, even if a finish arrives later.
                if(!cancelled) {
                    itemHelper.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            taskItem.itemView.setVisibility(View.INVISIBLE);
                            taskItem.itemView.setTranslationX(taskItem.getSwipeWidth());
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                cancelled = true;
                itemHelper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        taskItem.itemView.setVisibility(View.VISIBLE);
                        taskItem.itemView.setTranslationX(taskItem.getSwipeWidth());
                    }
                });
            }

            @Override
            public void onRelease() {}
        };

        outerArc.addListener(dotListener);
        completionAnimator.addListener(visibilityListener);
        middleDot.addListener(finishListener);
    }

    @Override
    public void draw(Canvas canvas) {

        if(!isRunning()) return;

        centerY = itemHelper.getScrollOffset() + itemHelper.getParentTop() + viewHolder.itemView.getHeight() / 2f;
        trackY = Math.abs(completionAnimator.getVelocity());
        itemCenterY = itemHelper.getParentTop() + taskItem.itemView.getTop() + viewHolder.itemView.getHeight() / 2f;
        // Vertical gap between the row's current centre and the tracked centre. It lengthens each
        // arc's stop point.
        distance = Math.abs(itemCenterY - this.centerY);

        float offsetX = taskItem.itemView.getTranslationX() + scrollOffset;

        // Manages the animation point of origin
        if (firstFrame && offsetX < centerX) {
            firstRingX = Math.max(offsetX, 0);
            secondRingX = Math.max(offsetX, 0);
            thirdRingX = Math.max(offsetX, 0);
        } else {
            firstFrame = false;
            firstRingX = innerArc.getTailOffset() + centerX;
            secondRingX = middleArc.getTailOffset() + centerX;
            thirdRingX = outerArc.getTailOffset() + centerX;
        }

        if(mode == CompletionState.COMPLETING) {
            itemHelper.clipCanvas(canvas);
            drawDots(canvas);

            // Rings and arcs are skipped once the row's top is more than half its height above
            // zero.
            if(taskItem.itemView.getTop() >= 0 - viewHolder.itemView.getHeight() / 2) {
                drawRings(canvas);
                drawArcs(canvas);
            }
        } else {

            // Drawing order sets stacking: with the row's top at or below zero the effects cover
            // the row, otherwise the row covers them.
            if (taskItem.itemView.getTop() >= 0) {
                itemHelper.clipCanvas(canvas);
                drawDots(canvas);
                drawRings(canvas);
                drawArcs(canvas);
            } else {
                drawDots(canvas);
                drawRings(canvas);
                drawArcs(canvas);
                itemHelper.clipCanvas(canvas);
            }
        }
    }

    @Override
    public void start() {

        // Start the arcs, the slide-out and the rings.
        middleArc.start();
        outerArc.start();
        innerArc.start();

        completionAnimator.start();

        firstRing.start();
        secondRing.start();
        thirdRing.start();

        super.start();
    }

    @Override
    public void finish() {

        resetItem();
        cancelAnimations();
        super.finish();
    }

    @Override
    public void cancel() {

        // The row is restored even when nothing is running. Animations and super are cancelled
        // only while running.
        resetItem();

        if(isRunning()) {
            cancelAnimations();
            super.cancel();
        }
    }

    public void cancelAnimations() {

        firstRing.stop();
        secondRing.stop();
        thirdRing.stop();
        outerArc.cancel();
        middleArc.cancel();
        innerArc.cancel();
        completionAnimator.cancel();
        outerDot.finish();
        // Cancelled, not finished: the middle dot's finish would finish this holder.
        middleDot.cancel();
        innerDot.cancel();
    }

    public void resetItem() {

        itemHelper.release();
        taskItem.setSwiping(false);
    }

    public int getCenterOffset() {

        // Rounded to the nearest pixel: centerX 675 and radius 40 give 635.
        return (int) (centerX + 0.5f - middleArc.getRadius());
    }
}
