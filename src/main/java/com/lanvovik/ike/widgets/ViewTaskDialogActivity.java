/*
 * Shows one task of a list as a bottom-sheet dialog and lets the user play its audio note, open
 * its image or reminder places, and complete, reset, edit or delete it. onCreate reads the list,
 * task and quadrant ids from the intent, loads the list theme and the task with its time and
 * location reminders, then calls bindViews, which fills the sections and wires the click handlers
 * from those fields. Audio state is shared across toggleAudio, stopAudio, the ProgressUpdater
 * thread and onDestroy through mediaPlayer, audioPlaying and progressUpdater, and stopAudio is
 * where the player is torn down. Complete, reset and delete each stop any playback first, write to
 * TaskDatabase, send a task-list update and finish the activity.
 */
package com.lanvovik.ike.widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.components.DateFormatter;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.components.ui.RadialRoundProgressBar;
import com.lanvovik.ike.components.ui.ReminderViews;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.newtask.NewTaskEditor;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * View Task activity
 *
 */
public class ViewTaskDialogActivity extends AppCompatActivity {

    /**
     * Each holds address rows that bindViews fills by index from 0, one row per reminder of that
     * kind in sorted order, hiding the unused rows up to index 4.
     */
    public LinearLayout arriveAddressesLayout;
    public LinearLayout leaveAddressesLayout;
    public View locationArriveSection;
    public View locationLeaveSection;
    /**
     * True only while the player is running; toggleAudio uses it to choose between pause and play,
     * and the action buttons use it to decide whether stopAudio must run first.
     */
    protected boolean audioPlaying = false;
    private RadialRoundProgressBar audioProgressBar;
    private ImageView audioPauseImage;
    private ImageView audioPlayImage;
    private ImageView locationArriveImage;
    private ImageView locationLeaveImage;
    /**
     * Ids from the launching intent; -1 for either the list or the task ends onCreate before any
     * view is bound.
     */
    private long listId;
    private long taskId;
    /**
     * Selects the theme colors (0 to 3) and is passed back into the TaskDatabase and broadcast
     * calls.
     */
    private int quadrantType;
    private Task task;
    private View completeLayout;
    private View deleteLayout;
    private View resetLayout;
    private TextView titleText;
    private ImageView backgroundColorView;
    private ImageView backgroundImage;
    private TextView headerText;
    private TextView subtitleText;
    private View audioSection;
    private View noteSection;
    private TextView noteText;
    private List<LocationReminder> locationReminders;
    private List<TimeReminder> timeReminders;
    private TextView timeRemindersText;
    private View timeRemindersSection;
    private BottomSheetBehavior bottomSheet;
    private NestedScrollView scrollView;
    private ListInfo taskList;
    /**
     * Set by applyThemeColors before bindViews reads them; a quadrant type outside 0 to 3 leaves
     * both at 0.
     */
    private int themeColor;
    private int themeAccentColor;
    /**
     * The current polling runnable; a new one is made each time the player reports it is prepared,
     * and stopAudio asks it to end.
     */
    protected ProgressUpdater progressUpdater;

    /**
     * Null when no audio is loaded; a paused player is kept so a later tap resumes from the same
     * position.
     */
    protected MediaPlayer mediaPlayer;
    private TaskDatabase taskDatabase;
    private View textSeparatorSection;
    private View paddingLayout;

    /**
     * Picks the color and accent for one quadrant of the list's theme: 0 upper-left, 1
     * upper-right, 2 lower-left, 3 lower-right. Any other value leaves both fields as they were.
     */
    private void applyThemeColors(ListInfo taskList, int quadrantType) {
        QuadrantColors theme = ThemeManager.loadTheme(this, taskList.getTheme());

        switch (quadrantType) {
            case 0:
                themeColor = theme.getUpperLeftColor();
                themeAccentColor = theme.getUpperLeftAccent();
                break;

            case 1:
                themeColor = theme.getUpperRightColor();
                themeAccentColor = theme.getUpperRightAccent();
                break;

            case 2:
                themeColor = theme.getLowerLeftColor();
                themeAccentColor = theme.getLowerLeftAccent();
                break;

            case 3:
                themeColor = theme.getLowerRightColor();
                themeAccentColor = theme.getLowerRightAccent();
                break;
        }
    }

    /**
     * Has three paths: playing (pause and keep the player), paused with a player (resume it), and
     * no player (open the task's file in the audio folder and build a new player). The play and
     * pause images swap each time so the visible icon matches the next action.
     */
    private void toggleAudio(final Task task) {
        if (audioPlaying) {
            audioPlaying = false;

            if (mediaPlayer != null) {
                // Pausing keeps the position; progressUpdater is not asked to stop here, so its
                // loop keeps polling the paused position.
                mediaPlayer.pause();
            }

            audioPlayImage.setVisibility(View.VISIBLE);
            audioPauseImage.setVisibility(View.INVISIBLE);

        } else {
            audioPlayImage.setVisibility(View.INVISIBLE);
            audioPauseImage.setVisibility(View.VISIBLE);

            if (mediaPlayer != null) {
                mediaPlayer.start();
                audioPlaying = true;

            } else {

                FileInputStream fileInputStream = null;

                // The audio path is relative to an audio folder in app-private storage, the same
                // folder deleteAudioFile removes files from.
                String filePath = task.getAudioPath();
                File audioDir = new File(getFilesDir(), "audio");
                if (!audioDir.exists()) {
                    audioDir.mkdirs();
                }

                File file = new File(audioDir, filePath);

                try {
                    fileInputStream = new FileInputStream(file);

                } catch (FileNotFoundException e1) {
                    // A missing file ends here; with no player yet, stopAudio only clears the
                    // flag, shrinks the progress bar and restores the play icon.
                    e1.printStackTrace();
                    stopAudio();
                    return;
                }

                mediaPlayer = new MediaPlayer();
                try {
                    // setDataSource(FileDescriptor) lets the caller close the descriptor once the
                    // call returns, so the stream is closed right after.
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    mediaPlayer.prepare();
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                    // A player left unprepared (also after a failed setDataSource) cannot be
                    // stopped, so it is released here
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopAudio();
                    return;
                }

                // When the player reports it is prepared, the progress bar grows in with an
                // overshoot, playback starts and a fresh ProgressUpdater runs on its own thread.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        ViewCompat.animate(audioProgressBar)
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setInterpolator(new OvershootInterpolator())
                                .start();

                        mp.start();
                        audioPlaying = true;

                        progressUpdater = new ProgressUpdater();
                        new Thread(progressUpdater).start();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // At the end of the clip the bar is set full before stopAudio shrinks it
                        // and releases the player, so the next tap loads the file again.
                        audioProgressBar.setProgress(audioProgressBar.getMax());
                        stopAudio();
                    }
                });
            }
        }
    }

    /**
     * Removes the task's image from the images folder in app-private storage; a null or empty path
     * does nothing.
     */
    private void deleteImageFile(Task task) {
        String pathName = task.getImagePath();
        if (pathName != null && pathName.length() > 0) {
            File imagesDir = new File(getFilesDir(), "images");
            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }

            File imageFile = new File(imagesDir, pathName);
            if (imageFile != null) {
                imageFile.delete();
            }
        }
    }

    /**
     * Removes the task's audio file from the audio folder in app-private storage; a null or empty
     * path does nothing.
     */
    private void deleteAudioFile(Task task) {
        String pathName = task.getAudioPath();
        if (pathName != null && pathName.length() > 0) {
            File audioDir = new File(getFilesDir(), "audio");
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }

            File audioFile = new File(audioDir, pathName);
            if (audioFile != null) {
                audioFile.delete();
            }
        }
    }

    /**
     * Fills the sheet from task, timeReminders, locationReminders, themeColor and
     * themeAccentColor, so onCreate must set all of them first. Sections with no data are set
     * GONE, and each action gets a handler that closes the activity when it is done.
     */
    private void bindViews() {

        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        completeLayout = findViewById(R.id.complete_layout);
        resetLayout = findViewById(R.id.reset_layout);
        deleteLayout = findViewById(R.id.delete_layout);
        titleText = (TextView) findViewById(R.id.task_title);
        backgroundColorView = (ImageView) findViewById(R.id.task_background_color);
        backgroundImage = (ImageView) findViewById(R.id.task_background_image);
        headerText = (TextView) findViewById(R.id.header_text);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        audioSection = findViewById(R.id.section_audio);
        audioPlayImage = (ImageView) findViewById(R.id.audio_image_play);
        audioPauseImage = (ImageView) findViewById(R.id.audio_image_pause);
        audioProgressBar = (RadialRoundProgressBar) findViewById(R.id.audio_progress_bar);
        noteSection = findViewById(R.id.section_note);
        TextView noteTitle = (TextView) findViewById(R.id.note_title);
        noteText = (TextView) noteSection.findViewById(R.id.note_text);
        locationArriveImage = (ImageView) findViewById(R.id.location_arrive_image);
        locationLeaveImage = (ImageView) findViewById(R.id.location_leave_image);
        locationArriveSection = findViewById(R.id.section_location_arrive);
        locationLeaveSection = findViewById(R.id.section_location_leave);
        arriveAddressesLayout = (LinearLayout) locationArriveSection.findViewById(R.id.location_arrive_addresses);
        leaveAddressesLayout = (LinearLayout) locationLeaveSection.findViewById(R.id.location_leave_addresses);
        timeRemindersSection = findViewById(R.id.section_time_reminders);
        timeRemindersText = (TextView) timeRemindersSection.findViewById(R.id.time_reminders_text);
        TextView timeRemindersTitle = (TextView) timeRemindersSection.findViewById(R.id.time_reminders_title);
        textSeparatorSection = findViewById(R.id.section_text_separator);

        titleText.setText(task.getTitle());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                R.dimen.task_panel_title_text_size_large));
        // Runs after layout so titleText.getWidth() is known. Lines are estimated as ceil(text
        // width at the large size / view width): 900 px over 300 px gives 3 and keeps large, 1000
        // px gives 4 and picks medium, 1800 px gives 6 and picks small. A zero width makes the
        // quotient infinite, which casts to Integer.MAX_VALUE and picks small.
        titleText.post(new Runnable() {
            @Override
            public void run() {
                // Estimate the number of lines the title needs and shrink the text size for long titles
                Paint paint = new Paint();
                paint.setTextSize(getResources().getDimensionPixelSize(
                        R.dimen.task_panel_title_text_size_large));

                float textWidth = paint.measureText(task.getTitle());
                int estimatedLines = (int) Math.ceil(textWidth / (float) titleText.getWidth());

                if (estimatedLines <= 3) {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                            R.dimen.task_panel_title_text_size_large));

                } else if (estimatedLines > 3 && estimatedLines < 6) {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                            R.dimen.task_panel_title_text_size_medium));

                } else {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                            R.dimen.task_panel_title_text_size_small));
                }
            }
        });

        // Only one of reset and complete is visible, matching the task's completed state.
        if (task.isCompleted()) {
            resetLayout.setVisibility(View.VISIBLE);
            completeLayout.setVisibility(View.GONE);
        } else {
            resetLayout.setVisibility(View.GONE);
            completeLayout.setVisibility(View.VISIBLE);
        }

        // Hidden by default; shown below only when there are location reminders or audio.
        textSeparatorSection.setVisibility(View.GONE);

        // A completed task with a completion date shows reset info if it repeats, else when it was
        // completed; otherwise the due text if a due date is set, else the updated time, else the
        // created time. A date of 0 counts as unset.
        if (task.isCompleted() && task.getDateCompleted() > 0) {
            if (task.getDueRepeatValue() > 0) {
                ReminderViews.showResetInfo(this, headerText, task,
                        R.drawable.ic_repeat_black_16dp);

            } else {
                String completedString = String.format(getResources().getString(R.string.date_completed),
                        DateFormatter.formatRelativeTime(task.getDateCompleted(), this));
                headerText.setText(completedString);
            }
        } else {
            if (task.getDateDue() > 0) {
                ReminderViews.showDueText(this, headerText, task,
                        R.drawable.ic_repeat_black_16dp);

            } else if (task.getDateUpdated() > 0) {
                String updatedString = String.format(getResources().getString(R.string.date_updated),
                        DateFormatter.formatRelativeTime(task.getDateUpdated(), this));
                headerText.setText(updatedString);

            } else {
                String createdString = String.format(getResources().getString(R.string.date_created),
                        DateFormatter.formatRelativeTime(task.getDateCreated(), this));
                headerText.setText(createdString);
            }
        }

        // The description is built from the stored unit code, value and custom field; a repeat
        // value of 0 hides the subtitle.
        if (task.getDueRepeatValue() > 0) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(NewTaskEditor.describeRepeat(this,
                    AppDefaults.RepeatMode.fromCode(task.getDueRepeatUnit()),
                    task.getDueRepeatValue(), task.getDueRepeatCustom()));
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        if (timeReminders != null && timeReminders.size() > 0) {
            timeRemindersSection.setVisibility(View.VISIBLE);

            // Joins the descriptions with newlines and no trailing one, so three reminders give
            // three lines.
            String timeReminderString = "";
            for (int i = 0; i < timeReminders.size(); i++) {
                timeReminderString += timeReminders.get(i).getDescription(ViewTaskDialogActivity.this);
                if (i < timeReminders.size() - 1) {
                    timeReminderString += "\n";
                }
            }
            timeRemindersText.setText(timeReminderString);
        } else {
            timeRemindersSection.setVisibility(View.GONE);
        }

        if (locationReminders != null && locationReminders.size() > 0) {
            textSeparatorSection.setVisibility(View.VISIBLE);

            locationArriveSection.setVisibility(View.GONE);
            locationLeaveSection.setVisibility(View.GONE);

            // Sorting first fixes the order in which reminders fill the address rows.
            LocationReminder.sort(locationReminders);

            int arriveCount = 0;
            int leaveCount = 0;

            // Each reminder takes the next free row of its kind. addressView stays null when the
            // type is neither arriving nor leaving, or when getChildAt has no child at that index,
            // and then the reminder gets no row.
            for (int i = 0; i < locationReminders.size(); i++) {
                final LocationReminder locationReminder = locationReminders.get(i);
                View addressView = null;

                if (locationReminder.getType() == LocationReminder.ReminderType.toValue(
                        LocationReminder.ReminderType.PLACE_REMINDER_TYPE_ARRIVING)) {

                    locationArriveSection.setVisibility(View.VISIBLE);
                    addressView = arriveAddressesLayout.getChildAt(arriveCount++);

                } else if (locationReminder.getType() == LocationReminder.ReminderType.toValue(
                        LocationReminder.ReminderType.PLACE_REMINDER_TYPE_LEAVING)) {

                    locationLeaveSection.setVisibility(View.VISIBLE);
                    addressView = leaveAddressesLayout.getChildAt(leaveCount++);
                }

                if (addressView != null) {
                    addressView.setVisibility(View.VISIBLE);

                    ((TextView) addressView.findViewById(R.id.address_text))
                            .setText(locationReminder.getName());

                    addressView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String address = locationReminder.getAddress();
                            // The address is encoded for the query string, so characters such as
                            // '#' or '&' stay part of it.
                            String place = Uri.encode(address);

                            // geo:0,0?q= asks a map app to search for the encoded address;
                            // setPackage limits the intent to the one named app package.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + place));
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        }
                    });

                    ((ImageView) addressView.findViewById(R.id.button_directions))
                            .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String address = locationReminder.getAddress();
                            String place = Uri.encode(address);

                            // google.navigation:q= asks for directions to the same encoded address
                            // in that app.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + place));
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        }
                    });
                }
            }

            // Rows from the count up to index 4 are hidden: with two arriving reminders, rows 2, 3
            // and 4 are set GONE.
            if (arriveCount < 5) {
                for (int i = arriveCount; i < 5; i++) {
                    View addressView = arriveAddressesLayout.getChildAt(i);
                    addressView.setVisibility(View.GONE);
                }
            }

            if (leaveCount < 5) {
                for (int i = leaveCount; i < 5; i++) {
                    View addressView = leaveAddressesLayout.getChildAt(i);
                    addressView.setVisibility(View.GONE);
                }
            }

        } else {
            // With no location reminders, both the arrive and leave sections are hidden.
            locationArriveSection.setVisibility(View.GONE);
            locationLeaveSection.setVisibility(View.GONE);
        }

        // With a stored image it is shown opaque, and a white MULTIPLY filter leaves its colors
        // unchanged. Tapping opens ViewTaskImageActivity with the image path under the "place_id"
        // extra.
        if (task.getImagePath() != null && task.getImagePath().length() > 0) {
            backgroundImage.setVisibility(View.VISIBLE);
            backgroundImage.setAlpha(1.0f);
            backgroundImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            ReminderViews.loadCachedImage(this, task.getImagePath(), backgroundImage);

            final Activity activity = this;

            backgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ViewTaskImageActivity.class);
                    intent.putExtra("place_id", task.getImagePath());
                    startActivity(intent);
                }
            });
        } else {
            // Without an image, the header art for the task's type (0 to 3) is shown at
            // AppDefaults.shadeAlpha and tinted with themeColor; other types leave the id at -1.
            // The same id and color are passed to the viewer when tapped.
            int headerBackgroundResourceId = -1;

            switch (task.getType()) {
                case 0:
                    headerBackgroundResourceId = R.mipmap.task_panel_header_ul;
                    break;

                case 1:
                    headerBackgroundResourceId = R.mipmap.task_panel_header_ur;
                    break;

                case 2:
                    headerBackgroundResourceId = R.mipmap.task_panel_header_ll;
                    break;

                case 3:
                    headerBackgroundResourceId = R.mipmap.task_panel_header_lr;
                    break;
            }

            backgroundImage.setImageResource(headerBackgroundResourceId);
            backgroundImage.setAlpha(AppDefaults.shadeAlpha);
            backgroundImage.setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);

            final Activity activity = this;
            final int mipmapId = headerBackgroundResourceId;
            backgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ViewTaskImageActivity.class);
                    intent.putExtra("mipmap_id", mipmapId);
                    intent.putExtra("task_color", themeColor);
                    startActivity(intent);
                }
            });
        }

        // The bar starts empty and at zero scale, so it stays invisible until playback is prepared
        // and the grow animation runs.
        audioProgressBar.setProgress(0);
        ViewCompat.setScaleX(audioProgressBar, 0.0f);
        ViewCompat.setScaleY(audioProgressBar, 0.0f);

        // A task with audio shows the play icon, and a tap anywhere in the section calls
        // toggleAudio.
        if (task.getAudioPath() != null && task.getAudioPath().length() > 0) {

            textSeparatorSection.setVisibility(View.VISIBLE);

            audioSection.setVisibility(View.VISIBLE);
            audioPlayImage.setVisibility(View.VISIBLE);
            audioPauseImage.setVisibility(View.INVISIBLE);

            TextView durationText = (TextView) audioSection.findViewById(R.id.audio_text);
            durationText.setText(String.format(getResources().getString(R.string.task_audio_text),
                    task.getAudioText()));

            audioSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAudio(task);
                }
            });

        } else {
            audioSection.setVisibility(View.GONE);
        }

        noteTitle.setTextColor(themeColor);
        timeRemindersTitle.setTextColor(themeColor);

        // SRC_IN keeps each drawable's shape (its alpha) and fills it with the theme color, so the
        // same drawables serve every quadrant.
        audioProgressBar.getBackground().setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        backgroundColorView.setBackgroundColor(themeColor);
        audioPlayImage.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        audioPauseImage.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        locationArriveImage.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        locationLeaveImage.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        final Activity activity = this;

        // Completing stops playback, marks the task done in the database, cancels its reminders,
        // broadcasts the change as TASK_COMPLETED and closes the sheet.
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioPlaying) {
                    stopAudio();
                }

                taskDatabase.completeTask(quadrantType, listId, taskId);

                TaskReminders.cancelReminders(activity, taskDatabase, task);
                TaskReminders.sendTaskListUpdate(activity, ViewTaskDialogActivity.class.getName(), taskId,
                        listId, quadrantType, "com.lanvovik.ike.broadcast.TASK_COMPLETED");

                finish();
            }
        });

        // Resetting marks the task not done and schedules its reminders again, then sends the same
        // TASK_COMPLETED action string before closing.
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioPlaying) {
                    stopAudio();
                }

                taskDatabase.uncompleteTask(quadrantType, listId, taskId);

                TaskReminders.scheduleReminders(activity, taskDatabase, task);
                TaskReminders.sendTaskListUpdate(activity, ViewTaskDialogActivity.class.getName(), taskId,
                        listId, quadrantType, "com.lanvovik.ike.broadcast.TASK_COMPLETED");

                finish();
            }
        });

        // Deletion runs in this order: stop audio, cancel reminders before the reminder rows are
        // removed, delete the image and audio files, delete each location and time reminder with
        // its task links, then the task itself, and finally broadcast TASK_DELETED.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioPlaying) {
                    stopAudio();
                }

                TaskReminders.cancelReminders(activity, taskDatabase, task);
                deleteImageFile(task);
                deleteAudioFile(task);

                List<LocationReminder> reminders = taskDatabase.getLocationRemindersForTask(task.getId());
                for (LocationReminder locationReminder : reminders) {
                    taskDatabase.deleteLocationReminder(locationReminder);
                    taskDatabase.deleteTaskLinksForLocation(locationReminder.getId());
                }

                List<TimeReminder> timeReminders = taskDatabase.getTimeRemindersForTask(task.getId());
                for (TimeReminder timeReminder : timeReminders) {
                    taskDatabase.deleteTimeReminder(timeReminder);
                    taskDatabase.deleteTaskLinksForTimeReminder(timeReminder.getId());
                }

                taskDatabase.loadTasks(quadrantType, listId);
                taskDatabase.deleteTask(task);

                TaskReminders.sendTaskListUpdate(activity, ViewTaskDialogActivity.class.getName(),
                        taskId, listId, quadrantType, "com.lanvovik.ike.broadcast.TASK_DELETED");

                finish();
            }
        });

        // Editing stops playback, opens AddTaskDialogActivity in edit mode with the same list,
        // quadrant and task ids, and finishes this sheet so Back from the editor does not return
        // to it.
        findViewById(R.id.task_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioPlaying) {
                    stopAudio();
                }

                Intent intent = new Intent(activity, AddTaskDialogActivity.class);

                intent.putExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_LIST", true);
                intent.putExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_QUADRANT", true);
                intent.putExtra("com.lanvovik.ike.broadcast.extra.EDIT_MODE", true);
                intent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId);
                intent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", quadrantType);
                intent.putExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", taskId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                finish();
            }
        });

        // The sheet opens expanded; dragging it to collapsed closes the activity, and onDestroy
        // then stops any playback.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    finish();
                }
            }
        });

        // The note margin is set after layout, once getLineCount is known: a single line gets the
        // single-line top margin, longer notes get none.
        if (task.getNotes() != null && task.getNotes().length() > 0) {

            noteSection.setVisibility(View.VISIBLE);
            noteText.setText(task.getNotes());

            final TextView noteTextView = noteText;
            noteTextView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) noteTextView.getLayoutParams();
                    if (noteTextView.getLineCount() <= 1) {
                        layoutParams.setMargins(0, getResources().getDimensionPixelSize(
                                R.dimen.task_panel_note_text_single_line_margin), 0, 0);
                    } else {
                        layoutParams.setMargins(0, 0, 0, 0);
                    }

                    noteTextView.setLayoutParams(layoutParams);
                }
            });
        } else {
            noteSection.setVisibility(View.GONE);
        }
    }

    /**
     * Ends playback and resets the audio UI; with no player only the flag, the animation and the
     * icons change. The stop request is set before the player is released, so a progress runnable
     * already queued on the UI thread sees the flag and skips the released player.
     */
    private void stopAudio() {
        if (progressUpdater != null) {
            progressUpdater.requestStop();
        }

        if (mediaPlayer != null) {
            // stop, reset and release free the player in turn; mediaPlayer is cleared at the end
            // so the next toggleAudio builds a new one.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        ViewCompat.animate(audioProgressBar)
                .scaleX(0.0f)
                .scaleY(0.0f)
                .setInterpolator(new AnticipateInterpolator())
                .start();

        audioPauseImage.setVisibility(View.INVISIBLE);
        audioPlayImage.setVisibility(View.VISIBLE);

        audioPlaying = false;
        mediaPlayer = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_dialog_view_task);

        Intent intent = getIntent();

        // Defaults are -1 for both ids and 0 for the quadrant; a -1 id ends the activity below.
        listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
        taskId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", -1);
        quadrantType = intent.getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", 0);

        // The window fills the screen with no window background and, from Lollipop, a transparent
        // status bar, so only the layout's own views are drawn.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        getWindow().setBackgroundDrawable(null);

        // Tapping the padding area outside the sheet closes it; the null check covers a layout
        // without that view.
        paddingLayout = findViewById(R.id.layout_padding);
        if (paddingLayout != null) {
            paddingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewTaskDialogActivity.this.finish();
                }
            });
        }

        ListRepository listRepository = new ListRepository(this);

        // A missing list id cancels and finishes; the return keeps bindViews from running with no
        // theme or task.
        if (listId != -1) {
            taskList = listRepository.findById(listId);
            applyThemeColors(taskList, quadrantType);

        } else {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The task and both reminder lists are loaded before bindViews, which reads them.
        taskDatabase = new TaskDatabase(this);

        if (taskId != -1) {
            task = taskDatabase.getTaskById(taskId);
            locationReminders = taskDatabase.getLocationRemindersForTask(taskId);
            timeReminders = taskDatabase.getTimeRemindersForTask(taskId);

        } else {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        bindViews();
    }

    /**
     * Closing the sheet any way (swipe, padding, back) releases the player and ends polling.
     */
    @Override
    protected void onDestroy() {
        // stopAudio runs here only when a player exists, so a sheet that never played audio skips
        // the shrink animation.
        if (mediaPlayer != null) {
            stopAudio();
        }
        super.onDestroy();
    }

    /**
     * Polls the player position and updates the progress bar until stopped.
     */
    private class ProgressUpdater implements Runnable {

        /**
         * An AtomicBoolean, so a stop set on the UI thread is seen by the polling thread and by
         * the runnables it has posted.
         */
        private AtomicBoolean stopRequested = new AtomicBoolean(false);

        public void requestStop() {
            stopRequested.set(true);
        }

        @Override
        public void run() {
            // Each pass posts one update to the UI thread and then sleeps 25 ms, about 40 updates
            // a second, until requestStop.
            while (!stopRequested.get()) {
                // The player is read on the UI thread, where stopAudio releases it, and only while
                // no stop is requested, so a released or null player is never read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stopRequested.get()) {
                            return;
                        }
                        // Progress is the position over the duration times the bar maximum,
                        // floored: at 1500 ms of a 6000 ms clip with a maximum of 100, 0.25 × 100
                        // gives 25.
                        float progress = (float) mediaPlayer.getCurrentPosition() /
                                (float) mediaPlayer.getDuration();

                        audioProgressBar.setProgress((int) Math.floor(progress * audioProgressBar.getMax()));
                    }
                });

                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
