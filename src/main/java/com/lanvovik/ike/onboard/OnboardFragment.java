/*
 * Builds one onboarding page from integer resource ids in its argument Bundle, where -1 marks a
 * part as absent, and plays an optional intro gif that is later swapped for a looping gif.
 * onCreateView fills the views, leaves the intro gif paused in PAUSE_INTRO, and in the
 * start-immediately case also posts its start. onPageShown posts a start 100 ms later, and
 * animState decides whether the loop swap is scheduled after the full or the remaining intro time.
 * onPageHidden pauses the gif and cancels what is still queued. The handlers, runnables and
 * animState are shared by these calls, and every post goes to the looper of the thread that
 * created the Handler.
 */
package com.lanvovik.ike.onboard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovik.ike.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class OnboardFragment extends Fragment {
    View rootView;
    TextView titleView;
    ImageView titleImageView;
    GifImageView gifView;
    TextView bodyView;
    TextView attributionView;
    ImageView imageView;

    /**
     * NONE stays when no intro gif was given, PAUSE_INTRO means the intro is loaded but not yet
     * started, INTRO means it is playing with a loop swap pending, and LOOP means the loop gif has
     * replaced it.
     */
    private enum AnimState {ANIM_STATE_NONE, ANIM_STATE_PAUSE_INTRO, ANIM_STATE_INTRO, ANIM_STATE_LOOP}
    private AnimState animState = AnimState.ANIM_STATE_NONE;

    private Handler introHandler;

    private Runnable introRunnable;
    private Handler loopHandler;
    private Runnable loopRunnable;
    /**
     * Read from the "gif_loop" argument; -1 means no loop gif, so scheduleLoop posts nothing.
     */
    private int loopResId;

    // after the given delay, replaces the intro gif with the looping gif
    private void scheduleLoop(int delay) {
        if (loopResId > -1) {
            // The runnable sets LOOP before swapping, so a later onPageShown takes the plain-start
            // branch instead of scheduling another swap.
            loopHandler = new Handler();
            loopRunnable = new Runnable() {
                @Override
                public void run() {
                    animState = AnimState.ANIM_STATE_LOOP;
                    // Replaces the drawable, so later casts of getDrawable() to GifDrawable act on
                    // the loop gif.
                    gifView.setImageResource(loopResId);
                }
            };
            loopHandler.postDelayed(loopRunnable, delay);
        }
    }

    public void onPageShown() {
        // gifView is null before onCreateView, and the drawable is null when no intro gif was
        // given, so either case posts nothing.
        if (gifView != null && gifView.getDrawable() != null) {
            if (introHandler != null) {
                // Drops a start still pending from an earlier call, so quick repeated calls start
                // the gif once.
                introHandler.removeCallbacks(introRunnable);
            }
            introHandler = new Handler();

            introRunnable = new Runnable() {
                @Override
                public void run() {
                    // First showing: the intro plays from its paused start, and the loop swap is
                    // scheduled after its whole duration, for example 3000 ms for a 3000 ms gif.
                    if (animState == AnimState.ANIM_STATE_PAUSE_INTRO) {
                        animState = AnimState.ANIM_STATE_INTRO;
                        ((GifDrawable) gifView.getDrawable()).start();
                        scheduleLoop(((GifDrawable) gifView.getDrawable()).getDuration());
                    } else if (animState == AnimState.ANIM_STATE_INTRO) {
                        ((GifDrawable) gifView.getDrawable()).start();
                        // Resumed intro: the swap waits only for what is left, for example
                        // duration 3000 ms paused at 1200 ms gives 1800 ms.
                        int remainingTime = ((GifDrawable) gifView.getDrawable()).getDuration() - ((GifDrawable) gifView.getDrawable()).getCurrentPosition();
                        scheduleLoop(remainingTime);
                    } else {
                        ((GifDrawable) gifView.getDrawable()).start();
                    }
                }
            };
            // The start is delayed 100 ms after the page is reported shown.
            introHandler.postDelayed(introRunnable, 100);
        }
    }

    /**
     * Pauses the gif and cancels whatever was queued. In INTRO the loop swap is dropped, so
     * onPageShown() can reschedule it with the remaining time.
     */
    public void onPageHidden() {
        if (gifView != null && gifView.getDrawable() != null) {
            ((GifDrawable) gifView.getDrawable()).pause();
            if (animState == AnimState.ANIM_STATE_INTRO) {
                if (loopHandler != null) {
                    loopHandler.removeCallbacks(loopRunnable);
                }
            }
            // A start still pending, in any state, is dropped, so the gif waits for the next
            // onPageShown().
            if (introHandler != null) {
                introHandler.removeCallbacks(introRunnable);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.onboard_fragment, container, false);
        titleView = (TextView)rootView.findViewById(R.id.onboardTitleView);
        titleImageView = (ImageView)rootView.findViewById(R.id.onboardImageTitle);
        gifView = (GifImageView)rootView.findViewById(R.id.onboardGifView);
        bodyView = (TextView)rootView.findViewById(R.id.onboardBodyView);
        attributionView = (TextView)rootView.findViewById(R.id.onboardAttributionView);
        imageView = (ImageView)rootView.findViewById(R.id.onboardImageView);

        // The font is loaded from the assets on every onCreateView and applied only to the title.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FuturaStd-Medium.otf");
        titleView.setTypeface(face);

        // The keys match those written by OnboardPagerAdapter.createPage, and each int is tested
        // against -1 for absence.
        final Bundle args = getArguments();
        loopResId = args.getInt("gif_loop");

        if (args.getInt("title") > -1) {
            titleView.setText(getString(args.getInt("title")));
        }
        if (args.getInt("body") > -1) {
            bodyView.setText(getString(args.getInt("body")));
        }
        if (args.getInt("attribution") > -1) {
            attributionView.setText(getString(args.getInt("attribution")));
        }

        // The image views are cleared explicitly when absent, so a reused layout shows no stale
        // image.
        if (args.getInt("title_draw") > -1) {
            titleImageView.setImageResource(args.getInt("title_draw"));
        } else {
            titleImageView.setImageDrawable(null);
        }
        if (args.getInt("draw") > -1) {
            imageView.setImageResource(args.getInt("draw"));
        } else {
            imageView.setImageDrawable(null);
        }
        if (args.getInt("gif_intro") > -1) {
            gifView.setImageResource(args.getInt("gif_intro"));

            // Both branches pause the intro and set PAUSE_INTRO; starting immediately only adds a
            // posted start that goes straight to INTRO and schedules the loop after the full
            // duration.
            if (!args.getBoolean("gif_start_immediately")) {
                animState = AnimState.ANIM_STATE_PAUSE_INTRO;
                ((GifDrawable) gifView.getDrawable()).pause();
            } else {
                animState = AnimState.ANIM_STATE_PAUSE_INTRO;
                ((GifDrawable) gifView.getDrawable()).pause();
                introHandler = new Handler();
                introRunnable = new Runnable() {
                    @Override
                    public void run() {
                        animState = AnimState.ANIM_STATE_INTRO;
                        ((GifDrawable) gifView.getDrawable()).start();
                        scheduleLoop(((GifDrawable) gifView.getDrawable()).getDuration());
                    }
                };
                introHandler.postDelayed(introRunnable, 100);
            }

        } else {
            // With no drawable, onPageShown and onPageHidden skip this page, and animState stays
            // NONE.
            gifView.setImageDrawable(null);
        }
        return rootView;
    }
}
