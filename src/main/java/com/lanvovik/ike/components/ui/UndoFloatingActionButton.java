/*
 * Runs a floating undo button through the states NONE, ANIM_IN, HOLD and ANIM_OUT. showUndo brings
 * the button in with an overshooting animation, and only on the first show it displays a tooltip.
 * The button then holds for 4000 ms through a Handler runnable that calls animateOut. Further
 * showUndo or pulse calls restart that timer and play a pulse, and can cancel a hide that is
 * already running. When the hide finishes, the button becomes invisible, the state returns to NONE
 * and HideListener is told.
 */
package com.lanvovik.ike.components.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;

import it.sephiroth.android.library.tooltip.Tooltip;

public class UndoFloatingActionButton extends FloatingActionButton {

    /**
     * The cycle runs NONE (hidden), ANIM_IN (show animation running), HOLD (visible, auto-hide
     * pending), ANIM_OUT (hiding), and back to NONE.
     */
    public enum ButtonState {
        NONE,
        ANIM_IN,
        HOLD,
        ANIM_OUT
    }

    /**
     * Used only below API 21, where hiding fades alpha by hand instead of playing hideAnim.
     */
    private ValueAnimator hideAnimator;

    private Context context;

    private Animation pulseInAnim, pulseOutAnim, showAnim, hideAnim;

    private PreferenceStore prefs;

    private Runnable holdRunnable;

    private Handler holdHandler;

    private ButtonState state;

    private HideListener listener;


    public UndoFloatingActionButton(Context context) {
        super(context);
        setup(context);
    }


    public UndoFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }


    public UndoFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }


    /**
     * Shared by all three constructors: it loads the four animations once and starts the button in
     * NONE.
     */
    private void setup(Context context) {
        this.context = context;
        this.prefs = new PreferenceStore(context);

        showAnim = AnimationUtils.loadAnimation(context, R.anim.undo_anim_in);
        showAnim.setInterpolator(new OvershootInterpolator());

        hideAnim = AnimationUtils.loadAnimation(context, R.anim.undo_anim_out);

        pulseInAnim = AnimationUtils.loadAnimation(context, R.anim.undo_pulse_in);
        pulseInAnim.setInterpolator(new DecelerateInterpolator(1.4f));

        pulseOutAnim = AnimationUtils.loadAnimation(context, R.anim.undo_pulse_out);
        pulseOutAnim.setInterpolator(new AccelerateInterpolator());

        state = ButtonState.NONE;
    }


    /**
     * Must be called before showAnim starts so that the end callback is registered. That callback
     * moves the button to HOLD and schedules the 4000 ms auto-hide.
     */
    private void startHoldWithTooltip() {
        final UndoFloatingActionButton button = this;
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                if (!prefs.isUndoTooltipShown()) { // only the first time, show a tooltip about what this button does
                    prefs.setUndoTooltipShown(true);

                    // Tooltip from the tooltip library, anchored above the button, closed by touch
                    // or by its 4000 ms timeout, and showing the undo string in upper case.
                    Tooltip.Builder builder = new Tooltip.Builder(0)
                            .anchor(button, Tooltip.Gravity.TOP)
                            .closePolicy(new Tooltip.ClosePolicy()
                                            .insidePolicy(true, true)
                                            .outsidePolicy(true, false),
                                    4000L)
                            .activateDelay(0L)
                            .showDelay(100L)
                            .fadeDuration(1000L)
                            .fitToScreen(true)
                            .text(getResources().getString(R.string.str_undo).toUpperCase())
                            .withArrow(true)
                            .withOverlay(false)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .build();
                    Tooltip.make(context, builder).show();
                }

                state = ButtonState.HOLD;
                // A fresh Handler is created for each hold; holdHandler and holdRunnable always
                // name the pending auto-hide so it can be removed later.
                holdHandler = new Handler();
                holdRunnable = new Runnable() {
                    public void run() {
                        animateOut();
                    }
                };

                holdHandler.postDelayed(holdRunnable, 4000);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * A call during ANIM_IN is ignored. A call during HOLD restarts the 4000 ms timer and pulses.
     * A call during ANIM_OUT stops the hide and returns the button to HOLD.
     */
    public void showUndo() {
        if (state == ButtonState.NONE) {
            state = ButtonState.ANIM_IN;
            setVisibility(VISIBLE);
            setAlpha(1.0f);
            startHoldWithTooltip();
            startAnimation(showAnim);
        }
        else if (state == ButtonState.HOLD) {
            // Removing the old runnable first leaves only one pending auto-hide, so repeated calls
            // extend the visible time instead of stacking hides.
            if (holdHandler != null)
                holdHandler.removeCallbacks(holdRunnable);

            holdHandler = new Handler();
            holdRunnable = new Runnable() {
                public void run() {
                    animateOut();
                }
            };
            holdHandler.postDelayed(holdRunnable, 4000);
            pulse();
        }
        else if (state == ButtonState.ANIM_OUT) {
            // On API 21 and later the hide animation is cancelled and its listener dropped. Below
            // that, the fade animator loses its listeners, so it no longer changes alpha or
            // finishes the hide.
            if (Build.VERSION.SDK_INT >= 21) {
                hideAnim.cancel();
                hideAnim.setAnimationListener(null);
            }
            else {
                if (hideAnimator != null) {
                    hideAnimator.removeAllUpdateListeners();
                    hideAnimator.removeAllListeners();
                    hideAnim.cancel();
                }
            }
            setAlpha(1.0f);

            state = ButtonState.HOLD;
            if (holdHandler != null)
                holdHandler.removeCallbacks(holdRunnable);

            holdHandler = new Handler();
            holdRunnable = new Runnable() {
                public void run() {
                    animateOut();
                }
            };
            holdHandler.postDelayed(holdRunnable, 4000);
            pulse();
        }
    }


    /**
     * In HOLD or ANIM_OUT it also stops any hide and restarts the 4000 ms timer. In NONE or
     * ANIM_IN it only plays the pulse.
     */
    public void pulse() {
        if (state == ButtonState.ANIM_OUT || state == ButtonState.HOLD) {
            if (state == ButtonState.ANIM_OUT) {
                if (Build.VERSION.SDK_INT >= 21) {
                    hideAnim.cancel();
                    hideAnim.setAnimationListener(null);
                }
                else {
                    if (hideAnimator != null) {
                        hideAnimator.removeAllUpdateListeners();
                        hideAnimator.removeAllListeners();
                        hideAnim.cancel();
                    }
                }
            }
            setAlpha(1.0f);

            state = ButtonState.HOLD;
            if (holdHandler != null)
                holdHandler.removeCallbacks(holdRunnable);

            holdHandler = new Handler();
            holdRunnable = new Runnable() {
                public void run() {
                    animateOut();
                }
            };
            holdHandler.postDelayed(holdRunnable, 4000);
        }
        startAnimation(pulseInAnim);

        // The end listener chains pulseOutAnim after pulseInAnim, so one pulse plays both halves.
        pulseInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                startAnimation(pulseOutAnim); // reverse it
            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * Reached from the hold timer or called directly; removing the pending runnable keeps the
     * timer from starting a second hide.
     */
    public void animateOut() {
        if (state == ButtonState.HOLD && holdHandler != null)
            holdHandler.removeCallbacks(holdRunnable);

        state = ButtonState.ANIM_OUT;
        // API 21 and later play hideAnim. Older versions fade alpha from 1 to 0 over 1000 ms using
        // the animated fraction; a fraction of 0.25 gives alpha 0.75.
        if (Build.VERSION.SDK_INT >= 21) {
            startAnimation(hideAnim);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }


                @Override
                public void onAnimationEnd(Animation animation) {
                    state = ButtonState.NONE;
                    setVisibility(INVISIBLE);
                    if (listener != null)
                        listener.onHidden();
                }


                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        else {
            hideAnimator = ValueAnimator.ofInt(0, 255);
            hideAnimator.setDuration(1000);
            hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = 1.0f - animation.getAnimatedFraction();
                    setAlpha(progress);
                }
            });
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }


                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ends the same way as the API 21 path: back to NONE, invisible, and the
                    // listener notified.
                    state = ButtonState.NONE;
                    setVisibility(INVISIBLE);
                    if (listener != null)
                        listener.onHidden();
                }


                @Override
                public void onAnimationCancel(Animator animation) {
                }


                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            hideAnimator.start();
        }
    }


    /**
     * Lets callers check the current point in the show/hold/hide cycle.
     */
    public ButtonState getState() {
        return state;
    }


    public void setListener(HideListener listener) {
        this.listener = listener;
    }

    // COMMUNICATION

    public interface HideListener {
        /**
         * Called after a hide animation finishes and the button is invisible.
         */
        void onHidden();
    }
}
