package com.lanvovik.ike.animation.holder;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lanvovik.ike.render.StateListener;
import com.lanvovik.ike.animation.path.Comet;
import com.lanvovik.ike.animation.path.SlideOut;
import com.lanvovik.ike.animation.path.SpinningRing;
import com.lanvovik.ike.animation.path.Sunburst;
import com.lanvovik.ike.animation.timing.AnimationTiming;
import com.lanvovik.ike.animation.timing.AppBarClipper;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.tasklist.TaskListAdapter;

/**
 * Effect performed with the delete action.
 */
public class DeleteIconEffect extends TaskViewEffect {
    private static final String TAG = DeleteIconEffect.class.getName();

    /**
     * Both durations go through AnimationTiming.scaleDuration, so they also scale with
     * AppDefaults.animationTimeScale, and every phase below changes with it.
     */
    private static final long SHORT_DURATION = AnimationTiming.scaleDuration(135, 1.0f);
    private static final long LONG_DURATION = AnimationTiming.scaleDuration(450, 1.0f);

    private Path topPath, middlePath, bottomPath;

    private ValueAnimator rotationAnimator;
    private float slideDistance;
    private float centerX, centerY, slideOffset;
    private float topOffset, middleOffset, bottomOffset;
    private float topStartX, middleStartX, bottomStartX;
    private float topStrokeY, middleStrokeY;

    private float startOffsetX;

    private SpinningRing outerSpinner;
    private Sunburst innerSpinner;

    private SlideOut removeDriver;

    private Comet topStroke, middleStroke, bottomStroke;
    private int iconRight;
    private boolean active = true;

    private AppBarClipper appBarClipper;

    /**
     * setUp reads the item's current height and width, so the holder's size at construction sets
     * every radius, offset and speed.
     */
    public DeleteIconEffect(RecyclerView.ViewHolder viewHolder) {
        super(viewHolder);

        centerX = 0;
        centerY = 0;
        slideOffset = 0;

        setUp();
    }

    private void drawStrokes(Canvas canvas) {
        topStroke.draw(canvas, topOffset, slideOffset, 0, centerY);
        middleStroke.draw(canvas, middleOffset, slideOffset, 0, centerY);
        bottomStroke.draw(canvas, bottomOffset, slideOffset, 0, centerY);
    }

    /**
     * The rotation is undone after the spinners so that anything drawn on the canvas afterwards,
     * such as the clip in draw(), is not rotated.
     */
    private void drawSpinner(Canvas canvas) {
        float angle = (float) rotationAnimator.getAnimatedValue();

        canvas.rotate(angle, centerX, centerY);
        outerSpinner.draw(canvas, centerX, centerY);
        innerSpinner.draw(canvas, centerX, centerY);
        canvas.rotate(-angle, centerX, centerY);
    }

    private void setUp() {
        appBarClipper = new AppBarClipper(taskItem);
        appBarClipper.attach();

        // The 60% reduction for size mode 1 only affects stroke widths. The spinner radii below
        // always use the full row height.
        float iconSize = taskItem.itemView.getHeight();
        if (taskItem.getItemViewType() == 1) {
            iconSize = iconSize * 0.6f;
        }

        slideDistance = taskItem.getWidth();
        // This is the speed in pixels per millisecond. For example, a 1080 px row over 135 ms
        // gives 8 px/ms.
        float slideVelocity = slideDistance / SHORT_DURATION;

        removeDriver = new SlideOut(taskItem, slideVelocity, TaskListAdapter.Action.REMOVE);

        float startX = taskItem.offsetFor(2);
        // The delay is the time the slide needs to reach offsetFor(2), so the spinners and
        // rotation begin when the row gets there. For example, (300 - 0) / 8 gives 37 ms.
        long delay = (long) ((startX - removeDriver.getStartX()) / removeDriver.getVelocity());

        /* spinners */
        Paint spinnerPaint = new Paint();
        spinnerPaint.setAntiAlias(true);

        if (!AppDefaults.supportsNewApi) {
            // This shadow is cleared again before the same Paint is reused for the strokes.
            spinnerPaint.setShadowLayer(4f, 2f, 5f, 0x78606060);
        }

        spinnerPaint.setColor(((ColorDrawable) taskItem.deleteLayout.getBackground()).getColor());
        spinnerPaint.setColor(((ColorDrawable) taskItem.deleteLayout.getBackground()).getColor());
        spinnerPaint.setStrokeWidth(0.05f * iconSize);
        spinnerPaint.setStrokeCap(Paint.Cap.ROUND);

        // Radii are fractions of row height. A 100 px row gives an inner burst of 30 to 40 px and
        // an outer ring of 75 px.
        innerSpinner = new Sunburst(0.3f * taskItem.itemView.getHeight(), 0.4f * taskItem.itemView.getHeight(),
                spinnerPaint, LONG_DURATION * 3 / 4, delay);

        float outerRadius = 0.75f * taskItem.itemView.getHeight();

        // TODO this starting offset for the outer radius is a little weird. Should be less arbitrary
        outerSpinner = new SpinningRing(0, outerRadius, 6, spinnerPaint, LONG_DURATION,
                LONG_DURATION / 4, delay);

        DecelerateInterpolator decelerator = new DecelerateInterpolator();
        // This turns 0 to -90 degrees, slowing down, around the spinner centre in drawSpinner.
        rotationAnimator = ValueAnimator.ofFloat(0, -90);
        rotationAnimator.setDuration(LONG_DURATION);
        rotationAnimator.setInterpolator(decelerator);
        rotationAnimator.setStartDelay(delay);

        /* strokes */
        topStrokeY = 0.4f * -taskItem.itemView.getHeight();
        // For a 100 px row, the three stroke rows sit at -40, -20 and 0 relative to the row
        // centre.
        middleStrokeY = 0.5f * topStrokeY;

        float endOffsetX = -taskItem.offsetFor(2);

        startOffsetX = endOffsetX + slideDistance;

        // 0.8 of the outer radius, rounded to a pixel. A 75 px radius gives 60.
        iconRight = (int) (0.8f * outerRadius + 0.5f);

        // Staggered starts at 100%, 90% and 80% of the slide distance give the three strokes
        // different lengths.
        topStartX = slideDistance;
        middleStartX = slideDistance * 0.9f;
        bottomStartX = slideDistance * 0.8f;

        topPath = new Path();
        topPath.moveTo(topStartX, topStrokeY);
        topPath.lineTo(iconRight, topStrokeY);

        middlePath = new Path();
        middlePath.moveTo(middleStartX, middleStrokeY);
        middlePath.lineTo(iconRight, middleStrokeY);

        bottomPath = new Path();
        bottomPath.moveTo(bottomStartX, 0);
        bottomPath.lineTo(iconRight, 0);

        // length of each trail
        float cometLength = 0.1f * taskItem.getWidth();

        // setup path effects and line properties
        Paint strokePaint = spinnerPaint; // reuse it

        if (AppDefaults.supportsNewApi) {
            strokePaint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            strokePaint.setShadowLayer(0, 0, 0, 0);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        strokePaint.setColorFilter(null);
        strokePaint.setColor(0x9cc0c0c0);
        // The width is 7.5% of the icon size, rounded. A 60 px icon gives 5 px.
        strokePaint.setStrokeWidth((int) ((iconSize * 0.075) + 0.5));
        strokePaint.setStyle(Paint.Style.STROKE);

        // The top and bottom trails scale both length and duration by 1.2 and 0.8, so their speed
        // matches the middle one.
        topStroke = new Comet(0, 1.2f * cometLength, 0, (long) (200 * 1.2f), strokePaint);
        topStroke.setPath(topPath);

        middleStroke = new Comet(0, cometLength, 0, 200, strokePaint);
        middleStroke.setPath(middlePath);

        bottomStroke = new Comet(0, 0.8f * cometLength, 0, (long) (200 * 0.8f), strokePaint);
        bottomStroke.setPath(bottomPath);

        // create our listeners
        StateListener strokeMonitor = new StateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onFinish() {
                topStroke.stop();
                middleStroke.stop();
                bottomStroke.stop();
            }

            @Override
            public void onCancel() {
                appBarClipper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        taskItem.itemView.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onRelease() {
            }
        };

        // Only the outer spinner reports to this listener.
        StateListener endMonitor = new StateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onFinish() {
                // only attached to the outer spinner, which ends the effect
                DeleteIconEffect.this.finish();
            }

            @Override
            public void onCancel() {
                appBarClipper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        taskItem.itemView.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onRelease() {
            }
        };

        removeDriver.addListener(strokeMonitor);
        outerSpinner.addListener(endMonitor);
    }

    private void stopAnimations() {
        // Child animations are cancelled on the UI thread. The app bar offset listener is removed
        // right away.
        appBarClipper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outerSpinner.cancel();
                innerSpinner.cancel();
                topStroke.cancel();
                middleStroke.cancel();
                bottomStroke.cancel();

                removeDriver.cancel();
            }
        });

        appBarClipper.removeOffsetListener();
    }

    @Override
    public void draw(Canvas canvas) {
        if (isRunning()) {
            float itemTranslate = viewHolder.itemView.getTranslationY();
            centerX = 20;
            // The row centre in canvas space includes translationY and the list parent's top. For
            // example, 0 + (200 + 50) + 56 gives 306.
            centerY = itemTranslate
                    + (viewHolder.itemView.getTop() + viewHolder.itemView.getHeight() / 2.0f)
                    + appBarClipper.getParentTop();

            slideOffset = Math.abs(removeDriver.getVelocity());

            // stroke animation
            float translationOffset = startOffsetX + taskItem.itemView.getTranslationX();
            // Capped at 1.5 times the slide distance. Each stroke's offset is its start minus
            // this, never below 0. With distance 1000 and offset 300, the offsets are 700, 600 and
            // 500.
            translationOffset = Math.min(translationOffset, slideDistance * 1.5f);

            topOffset = Math.max(topStartX - translationOffset, 0);
            middleOffset = Math.max(middleStartX - translationOffset, 0);
            bottomOffset = Math.max(bottomStartX - translationOffset, 0);

            drawStrokes(canvas);

            // clear the area above the list before or after drawing the spinner
            if (taskItem.itemView.getTop() >= 0) {
                appBarClipper.clipCanvas(canvas);
                drawSpinner(canvas);
            } else {
                drawSpinner(canvas);
                appBarClipper.clipCanvas(canvas);
            }
        }
    }

    @Override
    public void start() {
        // Spinners and rotation carry their own start delay, so they can start together with the
        // slide.
        outerSpinner.start();
        innerSpinner.start();
        rotationAnimator.start();
        topStroke.start();
        middleStroke.start();
        bottomStroke.start();

        removeDriver.start();
        super.start();
    }

    @Override
    public void finish() {
        // Both finish and cancel stop all child animations before the base class is told.
        stopAnimations();
        super.finish();
    }

    @Override
    public void cancel() {
        stopAnimations();
        super.cancel();
    }
}
