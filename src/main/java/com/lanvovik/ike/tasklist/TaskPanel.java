/*
 * Drives a bottom-sheet panel that shows one task's details and actions, and plays the task's
 * recorded audio. The host builds it with the sheet, scrim and action-bar views and a listener,
 * and calls showTask to fill every section and raise the sheet to its peek height. The sheet
 * callback fades the scrim, slides the action bar in and out as the sheet is dragged, and on
 * hiding stops audio and the snooze wiggle. Playback state lives in the mediaPlayer,
 * progressTracker and playing fields, which startPlaying, togglePlayback, stopPlayback and hide
 * share. Each action button stops audio, dismisses the sheet and then reports to the listener,
 * except edit, which leaves the sheet open.
 */
package com.lanvovik.ike.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.components.DateFormatter;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.components.ui.RadialRoundProgressBar;
import com.lanvovik.ike.components.ui.ReminderViews;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.newtask.NewTaskActivityDetail;
import com.lanvovik.ike.newtask.NewTaskEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one task's panel. Views are looked up once in the constructor and reused, so each showTask
 * call must reset every section it may have shown for the previous task.
 */
public class TaskPanel {
    /**
     * Log tag taken from the class name.
     */
    static final String TAG = TaskPanel.class.getSimpleName();

    private final Activity activity;
    private final TaskPanelListener listener;
    private final View panelView;
    private final View scrimView;
    /**
     * Action bar with complete, reset, snooze and delete. It slides in with the sheet and is set
     * GONE when the slide-out animation ends.
     */
    private final View contentView;
    /**
     * Task colour used to tint titles, icons and the header background. accentColor only tints the
     * audio progress ring.
     */
    private final int color;
    private final int accentColor;
    private final NestedScrollView scrollView;
    private final View completeLayout;
    private final View resetLayout;
    private final View snoozeLayout;
    private final View snoozeIcon;
    private final View deleteLayout;
    private final Animation moveInAnimation;
    private final Animation moveOutAnimation;
    private final Animation wiggleAnimation;
    /**
     * Bottom-sheet behaviour of panelView. Its state (hidden, collapsed, expanded, dragging,
     * settling) drives the scrim and the action-bar animations.
     */
    private final BottomSheetBehavior sheetBehavior;

    private TextView titleText;
    private ImageView backgroundImage;
    private TextView headerText;
    private TextView subtitleText;
    private View audioSection;
    private ImageView audioPlayImage;
    private ImageView audioPauseImage;
    private RadialRoundProgressBar audioProgressBar;
    private TextView noteText;
    private View noteSection;
    private View textSeparator;
    private View locationArriveSection;
    private View locationLeaveSection;
    private LinearLayout locationArriveAddresses;
    private LinearLayout locationLeaveAddresses;
    private View timeRemindersSection;
    private TextView timeRemindersText;

    /**
     * Main-thread handler and repeating runnable for the snooze icon wiggle. Both are created in
     * showTask only when snooze is shown, and cancelled when the sheet reaches STATE_HIDDEN.
     */
    private Handler handler;
    private Runnable wiggleRunnable;
    /**
     * The current player, or null when none is loaded. A non-null player with playing false is
     * paused, and togglePlayback resumes it instead of loading the file again.
     */
    private MediaPlayer mediaPlayer;
    private PlaybackProgressTracker progressTracker;

    /**
     * Set by dismiss so that onSlide does not bring the action bar back while the sheet is being
     * hidden by code. It is cleared once the sheet reports STATE_HIDDEN.
     */
    private boolean hidden = false;
    private boolean playing = false;
    /**
     * Loads the task's audio file from the "audio" folder under the app's private files directory
     * and prepares a player for it synchronously. Any failure to open, attach or prepare the file
     * logs the error and calls stopPlayback, which puts the play icon and progress ring back to
     * their idle state.
     */
    private void startPlaying(Task task) {
        String fileName = task.getAudioPath();
        File storageDir = new File(activity.getFilesDir(), "audio");

        // Creates the audio folder when it is missing, so a first run without recordings does not
        // fail on the directory itself. A missing file still fails below.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File audioFile = new File(storageDir, fileName);
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(audioFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            stopPlayback();
            return;
        }

        mediaPlayer = new MediaPlayer();
        try {
            // The player reads from the file descriptor. The stream is closed once setDataSource
            // returns, and any failure here goes to the same cleanup path.
            assert fis != null;
            mediaPlayer.setDataSource(fis.getFD());
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
            return;
        }

        // prepare blocks until the player is ready to play.
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
            return;
        }

        // When the player reports it is prepared, this grows the progress ring from zero scale
        // with an overshoot, starts playback, marks playing, and starts a background thread that
        // polls the position.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ViewCompat.animate(audioProgressBar).scaleX(1.0f).scaleY(1.0f).setInterpolator(new OvershootInterpolator()).start();
                mp.start();
                playing = true;
                progressTracker = new PlaybackProgressTracker();
                new Thread(progressTracker).start();
            }
        });

        // At the end of the clip the ring is filled to its maximum first, so it shows 100% as it
        // shrinks away in stopPlayback.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                audioProgressBar.setProgress(audioProgressBar.getMax());

                stopPlayback();
            }
        });
    }

    /**
     * Ends playback and frees the player. The tracker is stopped before the player is released,
     * because the tracker thread reads mediaPlayer on every pass. Runs safely when nothing is
     * playing, since both the tracker and the player are null-checked.
     */
    private void stopPlayback() {
        if (progressTracker != null) {
            progressTracker.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        // Shrinks the progress ring to zero scale with an anticipate curve, the reverse of the
        // grow animation on start.
        ViewCompat.animate(audioProgressBar).scaleX(0.0f).scaleY(0.0f).setInterpolator(new AnticipateInterpolator()).start();
        audioPauseImage.setVisibility(View.INVISIBLE);
        audioPlayImage.setVisibility(View.VISIBLE);
        playing = false;
        // Clearing the field makes the next togglePlayback load the file again through
        // startPlaying instead of resuming.
        mediaPlayer = null;
    }

    /**
     * Polls the player about every 25 ms and maps position/duration onto the ring. Each instance
     * is meant for one run and cannot be restarted once stopped.
     */
    private class PlaybackProgressTracker implements Runnable {
        /**
         * Written by stop on the UI thread and read by the polling thread, hence atomic.
         */
        private final AtomicBoolean stopped = new AtomicBoolean(false);

        /**
         * Synchronized on the same lock the loop holds while it reads the player, so this waits
         * for any read in progress to finish.
         */
        public synchronized void stop() {
            stopped.set(true);
        }

        @Override
        public void run() {
            while (!stopped.get()) {
                // Reads mediaPlayer on every pass, so stop() must be called before the player is
                // released or replaced. The read holds the lock stop() takes and checks the flag
                // again, so once stop() returns the player is no longer read.
                synchronized (this) {
                    if (stopped.get()) {
                        break;
                    }
                    // Fraction played. For example, 30 000 ms into a 120 000 ms clip gives 0.25,
                    // and with a ring maximum of 100 the progress becomes floor(25.0) = 25.
                    float progress = (float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();

                    audioProgressBar.setProgress((int) Math.floor(progress * audioProgressBar.getMax()));
                }

                // The 25 ms sleep paces updates at about 40 per second. An interrupt is only
                // logged, and the loop goes on until stopped is set.
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Switches between play and pause from a tap on the audio section. The icons flip at once,
     * before the player acts. Pausing keeps the player, so a later tap resumes where it left off.
     * With no player loaded, the tap starts a fresh load.
     */
    private void togglePlayback(final Task task) {
        if (playing) {
            playing = false;

            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }

            audioPlayImage.setVisibility(View.VISIBLE);
            audioPauseImage.setVisibility(View.INVISIBLE);
        }
        else {
            audioPlayImage.setVisibility(View.INVISIBLE);
            audioPauseImage.setVisibility(View.VISIBLE);

            // A paused player is resumed directly and playing is set here. On a first start the
            // flag is left to the prepared listener.
            if (mediaPlayer != null) {
                mediaPlayer.start();
                playing = true;
            }
            else {
                startPlaying(task);
            }
        }
    }

    /**
     * Stores the views and colours, finds the action-bar views, and loads the three animations.
     * bindViews must run last because it reads colour, contentView and sheetBehavior, which are
     * set here.
     */
    TaskPanel(Activity activity, TaskPanelListener listener, View panelView, View scrimView, View contentView, int color, int accentColor) {
        this.activity = activity;
        this.listener = listener;
        this.panelView = panelView;
        this.scrimView = scrimView;
        this.contentView = contentView;
        this.color = color;
        this.accentColor = accentColor;

        // The scroll view is reset to the top in showTask, so a new task never opens scrolled
        // down.
        scrollView = (NestedScrollView) this.panelView.findViewById(R.id.scrollView);

        completeLayout = this.contentView.findViewById(R.id.complete_layout);
        resetLayout = this.contentView.findViewById(R.id.reset_layout);
        snoozeLayout = this.contentView.findViewById(R.id.snooze_layout);
        snoozeIcon = this.contentView.findViewById(R.id.snooze_icon);
        deleteLayout = this.contentView.findViewById(R.id.delete_layout);

        moveInAnimation = AnimationUtils.loadAnimation(activity, R.anim.task_action_move_in);
        moveOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.task_action_move_out);
        wiggleAnimation = AnimationUtils.loadAnimation(activity, R.anim.snooze_wiggle);

        // The slide-out animation is the only place the action bar becomes GONE, once the
        // animation has finished. Without this it would snap back into view after sliding out.
        moveOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TaskPanel.this.contentView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Throws if panelView is not a child of a CoordinatorLayout with a BottomSheetBehavior
        // set, as the support library requires.
        sheetBehavior = BottomSheetBehavior.from(panelView);

        bindViews();
    }

    /**
     * Looks up the remaining views, tints them with the task colour, wires the sheet callback and
     * the action buttons, sizes the peek height from the screen, and starts the sheet hidden.
     */
    private void bindViews() {
        titleText = (TextView) panelView.findViewById(R.id.task_title);
        ImageView backgroundColorView = (ImageView) panelView.findViewById(R.id.task_background_color);
        backgroundImage = (ImageView) panelView.findViewById(R.id.task_background_image);
        headerText = (TextView) panelView.findViewById(R.id.header_text);
        subtitleText = (TextView) panelView.findViewById(R.id.subtitle_text);
        audioSection = panelView.findViewById(R.id.section_audio);
        audioPlayImage = (ImageView) panelView.findViewById(R.id.audio_image_play);
        audioPauseImage = (ImageView) panelView.findViewById(R.id.audio_image_pause);
        audioProgressBar = (RadialRoundProgressBar) panelView.findViewById(R.id.audio_progress_bar);
        TextView noteTitle = (TextView) panelView.findViewById(R.id.note_title);
        noteSection = panelView.findViewById(R.id.section_note);
        noteText = (TextView) noteSection.findViewById(R.id.note_text);
        textSeparator = panelView.findViewById(R.id.section_text_separator);
        ImageView locationArriveImage = (ImageView) panelView.findViewById(R.id.location_arrive_image);
        ImageView locationLeaveImage = (ImageView) panelView.findViewById(R.id.location_leave_image);
        locationArriveSection = panelView.findViewById(R.id.section_location_arrive);
        locationLeaveSection = panelView.findViewById(R.id.section_location_leave);
        locationArriveAddresses = (LinearLayout) locationArriveSection.findViewById(R.id.location_arrive_addresses);
        locationLeaveAddresses = (LinearLayout) locationLeaveSection.findViewById(R.id.location_leave_addresses);
        timeRemindersSection = panelView.findViewById(R.id.section_time_reminders);
        timeRemindersText = (TextView) timeRemindersSection.findViewById(R.id.time_reminders_text);
        TextView timeRemindersTitle = (TextView) timeRemindersSection.findViewById(R.id.time_reminders_title);

        // Consumes clicks so they do not reach the views below the panel
        View.OnClickListener passThroughClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        // Empty click listeners on the action bar, image section and title consume taps, so they
        // do not fall through to the views under the sheet.
        panelView.findViewById(R.id.task_action_bar).setOnClickListener(passThroughClickListener);
        panelView.findViewById(R.id.task_image_section).setOnClickListener(passThroughClickListener);
        titleText.setOnClickListener(passThroughClickListener);

        noteTitle.setTextColor(color);
        timeRemindersTitle.setTextColor(color);
        // SRC_IN recolours the drawable's shape with the given colour while keeping its
        // transparency, so one drawable serves any task colour.
        audioProgressBar.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        backgroundColorView.setBackgroundColor(color);
        audioPlayImage.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        audioPauseImage.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        locationArriveImage.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        locationLeaveImage.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Links the sheet's motion to the scrim and the action bar. slideOffset runs from -1
        // (hidden) through 0 (collapsed) to 1 (expanded).
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The action bar reacts only while the user drags or the sheet settles, so
                // setState calls made by code do not trigger its animations here.
                if (sheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING || sheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    // Past halfway toward hidden, the action bar slides out, but only if it last
                    // slid in, so the out animation is not restarted on every slide event.
                    if (slideOffset < -0.5f) {
                        if (contentView.getAnimation() == moveInAnimation) {
                            contentView.startAnimation(moveOutAnimation);
                        }
                    } else if (slideOffset >= -0.5f && (contentView.getAnimation() == moveOutAnimation || contentView.getVisibility() == View.GONE) && !hidden) {
                        contentView.setVisibility(View.VISIBLE);
                        contentView.startAnimation(moveInAnimation);
                    }
                }

                // Maps the offset onto a scrim alpha. For example, -1 gives 0 (scrim hidden), -0.3
                // gives 0.7, and 0 or above is capped at 1 (fully opaque).
                float adjustedOffset = Math.min(1.0f, slideOffset + 1.0f);

                Log.d("slide", String.format("%f %f", slideOffset, adjustedOffset));

                if (adjustedOffset > 0.0f) {
                    scrimView.setVisibility(View.VISIBLE);
                    scrimView.setAlpha(adjustedOffset);
                }
                else {
                    scrimView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                Log.d("new state", String.valueOf(newState));

                // Once fully hidden, the panel stops audio, slides the action bar out if it is
                // showing, cancels the snooze wiggle, hides the scrim and clears hidden, ready for
                // the next showTask.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    stopPlayback();

                    if (contentView.getAnimation() == moveInAnimation) {
                        contentView.startAnimation(moveOutAnimation);
                    }

                    if (handler != null) {
                        handler.removeCallbacks(wiggleRunnable);
                    }

                    scrimView.setVisibility(View.INVISIBLE);
                    hidden = false;
                }
                else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // After the first full expansion, a drag down from expanded goes straight to
                    // hidden instead of stopping at the peek height.
                    sheetBehavior.setSkipCollapsed(true);
                }
            }
        });


        // Complete: stops audio, hides the sheet, then reports. The listener may be null, in which
        // case the panel only closes.
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    stopPlayback();
                }

                dismiss();

                if (listener != null) {
                    listener.onComplete();
                }
            }

        });

        // Reset button, shown in place of complete for completed tasks. It follows the same
        // stop-dismiss-report order.
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    stopPlayback();
                }

                dismiss();

                if (listener != null) {
                    listener.onComplete();
                }
            }
        });

        // Delete: the sheet is dismissed before the listener is told, so the panel is already
        // closing when the task is removed.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    stopPlayback();
                }

                dismiss();

                if (listener != null) {
                    listener.onDelete();
                }
            }
        });

        // Snooze: stops audio and dismisses, then reports. The wiggle is cancelled through the
        // STATE_HIDDEN callback.
        snoozeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    stopPlayback();
                }

                dismiss();

                if (listener != null) {
                    listener.onSnooze();
                }
            }
        });

        // Edit stops audio but leaves the sheet open, unlike the other actions.
        panelView.findViewById(R.id.task_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    stopPlayback();
                }

                if (listener != null) {
                    listener.onEdit();
                }
            }
        });

        // The peek height is most of the screen: the display height minus a fixed top offset. The
        // collapsed state therefore already covers nearly everything.
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int panelHeight = metrics.heightPixels - activity.getResources().getDimensionPixelSize(R.dimen.task_panel_vertical_offset);
        int actualPanelHeight;

        // Below Lollipop the navigation bar height is subtracted as well. For example, a 1920 px
        // display with a 200 px offset and a 96 px bar gives 1920 - 200 - 96 = 1624 px on older
        // versions and 1720 px otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            actualPanelHeight = panelHeight - DeviceUtils.getNavigationBarHeight(activity);
        }
        else {
            actualPanelHeight = panelHeight;
        }

        sheetBehavior.setPeekHeight(actualPanelHeight);
        sheetBehavior.setHideable(true);
        sheetBehavior.setSkipCollapsed(false);
        // Starts hidden with collapsing allowed, so showTask's switch to STATE_COLLAPSED shows the
        // sheet at the peek height.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        scrimView.setVisibility(View.INVISIBLE);
    }

    /**
     * Puts the scrim at full opacity at once, for callers that cover the screen before the sheet
     * animates.
     */
    public void showScrim() {
        if (scrimView != null) {
            scrimView.setVisibility(View.VISIBLE);
            scrimView.setAlpha(1.0f);
        }
    }

    /**
     * Fills every section from the task and its reminders, then raises the sheet to its collapsed
     * peek height. Each section is either filled and shown or set GONE, so nothing is left over
     * from the task shown before. showSnooze decides whether the snooze action and its wiggle
     * appear.
     */
    public void showTask(final Task task, List<LocationReminder> locationReminders, List<TimeReminder> timeReminders, boolean showSnooze) {
        scrollView.setScrollY(0);

        // The separator starts hidden and is turned on only by the location or audio sections
        // below.
        textSeparator.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        contentView.startAnimation(moveInAnimation);
        titleText.setText(task.getTitle());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.task_panel_title_text_size_large));
        // Posted so it runs after layout, when the title's width is known. The size is estimated
        // from the text's width at the large size divided by the view width.
        titleText.post(new Runnable() {
            @Override
            public void run() {
                Paint p = new Paint();
                p.setTextSize(TaskPanel.this.activity.getResources().getDimensionPixelSize(R.dimen.task_panel_title_text_size_large));
                // For example, a title 900 px wide at the large size in a 400 px view gives
                // ceil(2.25) = 3 lines, and stays large. At 1800 px it gives 5 lines and uses
                // medium. At 2400 px it gives 6 lines and uses small.
                int lineCount = (int) Math.ceil(p.measureText(task.getTitle()) / titleText.getWidth());

                if (lineCount <= 3) {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.task_panel_title_text_size_large));
                }
                else if (lineCount > 3 && lineCount < 6) {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.task_panel_title_text_size_medium));
                }
                else {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.task_panel_title_text_size_small));
                }
            }
        });

        // Completed tasks offer reset in place of complete. The two share the slot in the action
        // bar.
        if (task.isCompleted()) {
            resetLayout.setVisibility(View.VISIBLE);
            completeLayout.setVisibility(View.GONE);
        }
        else {
            resetLayout.setVisibility(View.GONE);
            completeLayout.setVisibility(View.VISIBLE);
        }

        // The snooze icon first wiggles after 1 s, then every 3.5 s. When snooze is hidden it is
        // set INVISIBLE rather than GONE, so the other actions keep their positions.
        if (showSnooze) {
            snoozeLayout.setVisibility(View.VISIBLE);

            handler = new Handler(Looper.getMainLooper());
            wiggleRunnable = new Runnable() {
                @Override
                public void run() {
                    snoozeIcon.startAnimation(wiggleAnimation);

                    // Reposts itself, so the wiggle repeats until removeCallbacks is called for
                    // this runnable.
                    handler.postDelayed(this, 3500L);
                }
            };

            handler.postDelayed(wiggleRunnable, 1000L);
        }
        else {
            snoozeLayout.setVisibility(View.INVISIBLE);
        }

        // Clears any icon left on the header by an earlier task, since only some of the branches
        // below set one.
        headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Header text, by priority: completion (reset info for repeating tasks, otherwise the
        // completion date), then due date, then last update, then creation date. Dates of zero or
        // less count as unset.
        if (task.isCompleted() && task.getDateCompleted() > 0) {
            if (task.getDueRepeatValue() > 0) {
                ReminderViews.showResetInfo(activity, headerText, task, R.drawable.ic_repeat_black_16dp);
            }
            else {
                String header = String.format(activity.getResources().getString(R.string.date_completed), DateFormatter.formatRelativeTime(task.getDateCompleted(), activity));

                headerText.setText(header);
            }
        }
        else if (task.getDateDue() > 0) {
            ReminderViews.showDueText(activity, headerText, task, R.drawable.ic_repeat_black_16dp);
        }
        else if (task.getDateUpdated() > 0) {
            String header = String.format(activity.getResources().getString(R.string.date_updated), DateFormatter.formatRelativeTime(task.getDateUpdated(), activity));

            headerText.setText(header);
        }
        else {
            String header = String.format(activity.getResources().getString(R.string.date_created), DateFormatter.formatRelativeTime(task.getDateCreated(), activity));

            headerText.setText(header);
        }

        // The repeat description is shown only for repeating tasks, built from the repeat unit
        // code, value and custom setting.
        if (task.getDueRepeatValue() > 0) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(NewTaskEditor.describeRepeat(activity, AppDefaults.RepeatMode.fromCode(task.getDueRepeatUnit()), task.getDueRepeatValue(), task.getDueRepeatCustom()));
        }
        else {
            subtitleText.setVisibility(View.GONE);
        }

        // Address rows are fixed children of the arrive and leave lists and are reused. Each list
        // needs at least five rows, since the loops below index up to child 4.
        if (locationReminders != null && locationReminders.size() > 0) {
            textSeparator.setVisibility(View.VISIBLE);
            locationArriveSection.setVisibility(View.GONE);
            locationLeaveSection.setVisibility(View.GONE);

            // Sorts the caller's list in place, so the reminders fill rows in sorted order.
            LocationReminder.sort(locationReminders);

            // Separate counters fill each list from the top. For example, reminders [arrive,
            // arrive, leave] fill arrive rows 0-1 and leave row 0.
            int arrivalIndex = 0;
            int departureIndex = 0;

            for (int i = 0; i < locationReminders.size(); i++) {
                View addressRow = null;
                final LocationReminder locationReminder = locationReminders.get(i);

                // A reminder that is neither arriving nor leaving gets no row. A type whose list
                // has no free row left gets a null child and is skipped.
                if (locationReminder.getType() == LocationReminder.ReminderType.toValue(LocationReminder.ReminderType.PLACE_REMINDER_TYPE_ARRIVING)) {
                    locationArriveSection.setVisibility(View.VISIBLE);
                    addressRow = locationArriveAddresses.getChildAt(arrivalIndex++);
                }
                else if (locationReminder.getType() == LocationReminder.ReminderType.toValue(LocationReminder.ReminderType.PLACE_REMINDER_TYPE_LEAVING)) {
                    locationLeaveSection.setVisibility(View.VISIBLE);
                    addressRow = locationLeaveAddresses.getChildAt(departureIndex++);
                }

                // Listeners are set again on every show, because the reused rows still hold
                // closures for the previous task's reminders.
                if (addressRow != null) {
                    addressRow.setVisibility(View.VISIBLE);
                    ((TextView) addressRow.findViewById(R.id.address_text)).setText(locationReminder.getName());

                    addressRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The address is encoded for the query. The map app is opened on a
                            // search for the address, while the directions button below starts
                            // navigation to it.
                            String address = Uri.encode(locationReminder.getAddress());
                            // Builds a geo URI search query for the address and opens it in the
                            // map app package named on the intent. startActivity throws if that
                            // app is not installed.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address));

                            intent.setPackage("com.google.android.apps.maps");
                            activity.startActivity(intent);
                        }
                    });

                    ((ImageView) addressRow.findViewById(R.id.button_directions)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same address encoding, but as a navigation URI, so the map app
                            // starts turn-by-turn directions.
                            String address = Uri.encode(locationReminder.getAddress());
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + address));

                            intent.setPackage("com.google.android.apps.maps");
                            activity.startActivity(intent);
                        }
                    });
                }
            }

            // Hides the unused rows. For the example above, arrive rows 2-4 and leave rows 1-4
            // become GONE.
            for (int i = arrivalIndex; i < 5; i++) {
                locationArriveAddresses.getChildAt(i).setVisibility(View.GONE);
            }
            for (int i = departureIndex; i < 5; i++) {
                locationLeaveAddresses.getChildAt(i).setVisibility(View.GONE);
            }
        }
        else {
            locationArriveSection.setVisibility(View.GONE);
            locationLeaveSection.setVisibility(View.GONE);
        }

        // A task with an image path shows that image at full strength. The white multiply filter
        // leaves its colours unchanged and overrides the tint set by the else branch for an
        // earlier task.
        if (task.getImagePath() != null && task.getImagePath().length() > 0) {
            backgroundImage.setVisibility(View.VISIBLE);
            backgroundImage.setAlpha(1.0f);
            backgroundImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            ReminderViews.loadCachedImage(activity, task.getImagePath(), backgroundImage);

            backgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, NewTaskActivityDetail.class);

                    // The detail screen gets the image path under the "place_id" key and shares
                    // backgroundImage with it through the "tImage" transition name.
                    intent.putExtra("place_id", task.getImagePath());

                    android.support.v4.app.ActivityOptionsCompat activityOptions = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, backgroundImage, "tImage");

                    android.support.v4.app.ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
                }
            });
        }
        else {
            final int iconRes;

            // Without an image, the task type 0-3 picks one of four header artworks, shaded and
            // tinted with the task colour. Any other type yields -1, which is also passed to the
            // detail screen.
            switch (task.getType()) {
                case 0:
                    iconRes = R.mipmap.task_panel_header_ul;
                    break;
                case 1:
                    iconRes = R.mipmap.task_panel_header_ur;
                    break;
                case 2:
                    iconRes = R.mipmap.task_panel_header_ll;
                    break;
                case 3:
                    iconRes = R.mipmap.task_panel_header_lr;
                    break;
                default:
                    iconRes = -1;
                    break;
            }

            // The same ImageView is reused, so the alpha and filter are set in both branches to
            // undo the other branch's values.
            backgroundImage.setImageResource(iconRes);
            backgroundImage.setAlpha(AppDefaults.shadeAlpha);
            backgroundImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            backgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, NewTaskActivityDetail.class);

                    intent.putExtra("mipmap_id", iconRes);
                    intent.putExtra("task_color", color);

                    android.support.v4.app.ActivityOptionsCompat activityOptions = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, backgroundImage, "tImage");

                    android.support.v4.app.ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
                }
            });
        }

        // The ring is reset to zero and collapsed before any audio is shown, so a new task never
        // shows the previous clip's progress.
        audioProgressBar.setProgress(0);
        ViewCompat.setScaleX(audioProgressBar, 0.0f);
        ViewCompat.setScaleY(audioProgressBar, 0.0f);

        // The audio section is shown only when there is a file name. The tap handler captures this
        // task, so togglePlayback loads the right file.
        if (task.getAudioPath() != null && task.getAudioPath().length() > 0) {
            textSeparator.setVisibility(View.VISIBLE);
            audioSection.setVisibility(View.VISIBLE);
            audioPlayImage.setVisibility(View.VISIBLE);
            audioPauseImage.setVisibility(View.INVISIBLE);
            ((TextView) audioSection.findViewById(R.id.audio_text)).setText(String.format(activity.getResources().getString(R.string.task_audio_text), task.getAudioText()));
            audioSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayback(task);
                }
            });
        }
        else {
            audioSection.setVisibility(View.GONE);
        }

        // Joins the reminder descriptions with newlines and no trailing newline. For example,
        // three reminders give "A\nB\nC".
        if (timeReminders != null && timeReminders.size() > 0) {
            timeRemindersSection.setVisibility(View.VISIBLE);

            String timesStr = "";

            for (int i = 0; i < timeReminders.size(); ++i) {
                TimeReminder timeReminder = timeReminders.get(i);

                timesStr += timeReminder.getDescription(activity);

                if (i < timeReminders.size() - 1) {
                    timesStr += "\n";
                }
            }

            timeRemindersText.setText(timesStr);
        }
        else {
            timeRemindersSection.setVisibility(View.GONE);
        }

        // Notes are shown when non-empty. Their top margin is set after layout, because the line
        // count is only known then.
        if (task.getNotes() != null && task.getNotes().length() > 0) {
            noteSection.setVisibility(View.VISIBLE);
            noteText.setText(task.getNotes());
            final TextView noteTextView = noteText;
            noteTextView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) noteTextView.getLayoutParams();

                    // A one-line note gets an extra top margin. Longer notes sit flush with the
                    // title above.
                    if (noteTextView.getLineCount() <= 1) {
                        layoutParams.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.task_panel_note_text_single_line_margin), 0, 0);                    }
                    else {
                        layoutParams.setMargins(0, 0, 0, 0);
                    }

                    noteTextView.setLayoutParams(layoutParams);
                }
            });
        }
        else {
            noteSection.setVisibility(View.GONE);
        }

        // Collapsed is the resting open state, since the peek height already covers most of the
        // screen.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Compares the raw screen position of the touch with the panel's on-screen visible bounds.
     * Both are in screen coordinates, so the panel's position in the layout does not matter.
     */
    public boolean isTouchInPanel(MotionEvent event) {
        Rect touchArea = new Rect();

        panelView.getGlobalVisibleRect(touchArea);

        return touchArea.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * Hides the panel view and frees the player at once, without the ring animation or icon reset
     * that stopPlayback does.
     */
    public void hide() {
        panelView.setVisibility(View.INVISIBLE);

        if (progressTracker != null) {
            progressTracker.stop();
        }

        // The tracker is already stopped above, so releasing the player here cannot race with its
        // reads.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playing = false;
        }
    }

    /**
     * Callbacks for the action buttons. Complete, delete and snooze fire after the sheet has begun
     * to close, while edit fires with it still open.
     */
    public interface TaskPanelListener {
        void onEdit();
        void onComplete();
        void onDelete();
        void onSnooze();
    }

    /**
     * Treats collapsed as open as well, since the peek height covers most of the screen.
     */
    public boolean isExpanded() {
        return sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * Closes the sheet from code. hidden is set first so the slide events during hiding do not
     * slide the action bar back in.
     */
    public void dismiss() {
        hidden = true;

        // Clearing the animation and setting GONE hides the action bar at once, instead of waiting
        // for the slide-out.
        contentView.clearAnimation();

        contentView.setVisibility(View.GONE);

        // Audio, the wiggle and the scrim are cleaned up in onStateChanged once STATE_HIDDEN is
        // reached, not here.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
}
