/*
 * Slides a task row's view horizontally off screen with a linear ObjectAnimator on translationX,
 * timed from a given speed, and relays the animator's start, end, cancel and repeat events to this
 * object's listeners. Callers can read the resulting velocity and the starting translation.
 */
package com.lanvovik.ike.animation.path;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.animation.LinearInterpolator;

import com.lanvovik.ike.render.ObservableState;
import com.lanvovik.ike.tasklist.TaskListAdapter.Action;
import com.lanvovik.ike.tasklist.TaskListAdapter.TaskViewHolder;

public class SlideOut extends ObservableState {

    ObjectAnimator slideAnimator;
    private float startX;
    private float endX;
    private long duration = 150;
    float velocity;


    public SlideOut(TaskViewHolder holder, float speed, Action action) {

        startX = holder.itemView.getTranslationX();

        // REMOVE sends the row past offsetFor(2) minus its width; every other action past
        // offsetFor(0) plus its width.
        switch (action) {

            case REMOVE:
                endX =
                        holder.offsetFor(2) - holder.getWidth()
                        ;

                break;

            default:
                endX = holder.offsetFor(0) + holder.getWidth();
                break;
        }


        // speed is in px per ms and the result truncates, e.g. 301 px at 2 gives 150 ms. It is at
        // least 1 ms, so the velocity below stays finite.
        duration = Math.max(1, (long) (Math.abs(endX - startX) / speed));

        // When start and end differ, a speed of 0 makes the duration Long.MAX_VALUE, as the
        // infinite quotient casts to it; a negative speed falls back to 1 ms.
        slideAnimator = ObjectAnimator.ofFloat(holder.itemView, "translationX",
                startX, endX).setDuration(duration);
        slideAnimator.setInterpolator(new LinearInterpolator());
        // Signed px per ms; e.g. from 0 to -300 over 150 ms gives -2.
        velocity = (endX - startX) / duration;

        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                notifyFinish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // cancel() below has already told the listeners.
                if (isRunning()) notifyCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                notifyRelease();
            }
        });
    }

    @Override
    public void start() {
        super.start();
        slideAnimator.start();
    }

    @Override
    public void cancel() {
        // Cancelling the animator also fires onAnimationEnd afterwards, so listeners hear
        // notifyFinish after the cancel.
        super.cancel();
        slideAnimator.cancel();
    }

    public float getVelocity() {
        return velocity;
    }

    public float getStartX() {
        return startX;
    }
}
