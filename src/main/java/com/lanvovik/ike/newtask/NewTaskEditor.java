/*
 * Drives the create-or-edit task screen on behalf of a host activity: it looks up that activity's
 * views, fills them from a stored task when editing, and keeps every user choice in fields until
 * saveTask writes them back. The edited values are title, quadrant, list, due date/time/repeat,
 * time and place reminders, an image, a speech recording with its transcript, and a note. Most
 * settings are held twice, as a snapshot from the database and a working copy, so that saveTask
 * and hasUnsavedChanges can tell what changed. Several steps leave through startActivityForResult
 * or runtime permission requests, so the host must forward its results to handleActivityResult and
 * onPermissionResult. After construction it must also call refreshViews to show the initial state.
 * Free-tier quotas for images, recordings and place reminders are counted in the PreferenceStore
 * and checked before each of these features is used.
 */
package com.lanvovik.ike.newtask;

import android.Manifest;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.AppDefaults.RepeatMode;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.alarm.AlarmScheduler;
import com.lanvovik.ike.components.geofence.GeofenceManager;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.components.ui.CategoryDialog;
import com.lanvovik.ike.components.ui.ListDialog;
import com.lanvovik.ike.components.ui.ReminderTimeDialog;
import com.lanvovik.ike.components.ui.ReminderViews;
import com.lanvovik.ike.components.ui.UpgradeDialog;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.LocationReminder.LocationReminderBuilder;
import com.lanvovik.ike.data.stats.LocationReminder.ReminderType;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.Task.TaskBuilder;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.data.stats.TimeReminder.TimeReminderBuilder;
import com.lanvovik.ike.data.stats.TimeReminder.TimeUnit;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;
import com.lanvovik.ike.upgrade.UpgradeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements both picker callbacks so that CategoryDialog reports a new quadrant through
 * onCategorySelected and ListDialog reports a new list through onListSelected; both dialogs
 * receive this object as their listener.
 */
public class NewTaskEditor implements CategoryDialog.CategorySelectedListener, ListDialog.ItemSelectedListener {
    static String logTag = NewTaskEditor.class.getSimpleName();

    /**
     * Host activity: every view is found in its layout, and it owns all startActivityForResult and
     * requestPermissions calls, so their results come back only if the activity forwards them.
     */
    private AppCompatActivity activity;
    
    public CoordinatorLayout coordinatorLayout;
    public ImageView transitionBackground;

    public ImageView addImageIcon;
    public TextView addImageText;
    public ImageView audioPlayIcon;
    public ImageView audioPauseIcon;
    public ProgressBar audioProgressBar;
    public TextView audioText;
    public TextView categoryTitle;
    public TextView listTitle;
    public View editTextLayout;
    public View removeImageButton;
    public View removeAudioButton;
    public View removeNoteButton;
    public View newTaskImageContainer;
    public LinearLayout detailSectionsLayout;
    public TextView errorText;
    public EditText titleEdit;
    public TextView noteText;    
    private ImageView inlineNoteIcon;
    private TextView inlineNoteTitle;
    private View inlineNoteSeparator;
    private EditText inlineNoteEdit;
    
    public View dueDateButton;
    public View dueTimeButton;
    public View dueRepeatButton;
    public View removeDueDateButton;
    public View listSection;
    public View categorySection;
    public AlertDialog locationDialog;

    public ImageView categoryImage;
    public View addDueSection;
    public View dueSection;
    public AlertDialog reminderDialog;
    public View addReminderSection;
    public View reminderSection;
    public LinearLayout remindersLayout;
    public AlertDialog photoChoiceDialog;
    public View addImageSection;
    public View imageSection;
    public ImageView newTaskImageView;
    public View addAudioSection;
    public View audioSection;
    public View addNoteSection;
    public View noteSection;
    public View transitionView;
    public View inlineNoteView;
    public CollapsingToolbarLayout collapsingToolbar;
    public Toolbar toolbar;
    
    /**
     * True when an existing task is opened; it decides whether the constructor loads the task and
     * which branch saveTask and hasUnsavedChanges take.
     */
    private boolean isEditing;
    /**
     * Only read by needsPlacement, where a new task (wasNewTask and not editing) always needs a
     * list position.
     */
    private boolean wasNewTask;
    /**
     * Quadrant at construction time. It is compared with quadrant in needsPlacement() to decide
     * whether the task has to move to another list position.
     */
    private int originalQuadrant;
    private int quadrant;
    /**
     * List id at construction time. It is compared with categoryId in needsPlacement().
     */
    private long initialCategoryId;
    /**
     * Current list id, changed by onListSelected; -1 means no list, and the constructor then skips
     * the ListRepository lookup.
     */
    private long categoryId;
    /**
     * -1 for a task not yet stored; the new-task branch of saveTask replaces it with the id
     * assigned on insert.
     */
    private long taskId;
    /**
     * Main tint for the current quadrant; recomputed from the list theme whenever the quadrant or
     * the list changes, and read by every dialog title and section icon.
     */
    private int color;
    /**
     * Accent tint; only used for the audio progress bar background in applyQuadrantColors.
     */
    private int colorAccent;
    /**
     * List record for categoryId, used for the list title, the custom quadrant titles and the
     * theme colours.
     */
    private ListInfo category;

    /**
     * Optional host callback; every call on it is guarded by a null check.
     */
    private TaskEditListener listener;
    
    /**
     * Chooses between the static TaskReminders geofence calls and the reminderScheduler instance
     * when saveTask registers or removes place reminders.
     */
    private boolean useLegacyScheduler = false;
    private GeofenceManager reminderScheduler;

    /**
     * Working list of time reminders shown in the reminder rows; entries built in this editor have
     * no id until saveTask inserts them.
     */
    private List<TimeReminder> timeReminders = new ArrayList<TimeReminder>();
    /**
     * Working list of place reminders; time and place reminders together count toward the
     * 5-reminder limit (2 without pro).
     */
    private List<LocationReminder> placeReminders = new ArrayList<LocationReminder>();
    /**
     * Time reminders removed in this session that already have database rows; saveTask deletes
     * them and cancels their alarms.
     */
    private List<TimeReminder> removedTimeReminders = new ArrayList<TimeReminder>();
    /**
     * Place reminders removed in this session; saveTask deletes them and removes their geofences.
     */
    private List<LocationReminder> removedPlaceReminders = new ArrayList<LocationReminder>();

    /**
     * Due date in epoch milliseconds; 0 means no due date, which is why every check in this class
     * is getTime() > 0.
     */
    private Date dueDate = new Date();

    /**
     * Snapshot of the stored all-day flag, copied into allDay when editing.
     */
    private boolean savedAllDay = false;
    /**
     * Working all-day flag; when true the due time is the end of the day and time reminders are
     * day-based.
     */
    private boolean allDay = false;

    /**
     * Guards the pre-Lollipop time picker listener so a time reported more than once is applied
     * only once.
     */
    private boolean timePickDone = false;

    /**
     * Repeat settings exist in three tiers: saved (from the stored task), working (what saveTask
     * writes) and pending (edited in the custom repeat dialog until Save copies them into the
     * working fields).
     */
    private int savedRepeatInterval = 0;
    private int repeatInterval = 0;
    private int pendingRepeatInterval = 0;
    /**
     * Weekday bitmask: bit n set means the weekday with zero-based index n is a repeat day; e.g.
     * bits 1 and 3 set gives 0b0001010 = 10.
     */
    private int savedRepeatDays = 0;
    private int repeatDays = 0;
    private int pendingRepeatDays = 0;

    private AppDefaults.RepeatMode savedRepeatType = AppDefaults.RepeatMode.REPEAT_NONE;
    private AppDefaults.RepeatMode repeatType = AppDefaults.RepeatMode.REPEAT_NONE;
    private AppDefaults.RepeatMode pendingRepeatType = AppDefaults.RepeatMode.REPEAT_NONE;

    /**
     * Day buttons of the custom repeat dialog in Sunday-to-Saturday order; index i is mapped to a
     * bit through AppDefaults.weekDaysZeroBased and to a label through
     * AppDefaults.weekDaysOneBased.
     */
    private int[] dayButtonIds = {
            R.id.btn_day_sunday,
            R.id.btn_day_monday,
            R.id.btn_day_tuesday,
            R.id.btn_day_wednesday,
            R.id.btn_day_thursday,
            R.id.btn_day_friday,
            R.id.btn_day_saturday
    };
    
    /**
     * Scratch copy of a place reminder while the place dialog is open; 6001 picker results
     * overwrite these and Save copies them into the reminder.
     */
    private String placeId;
    private String placeName;
    private String placeAddress;
    private String placePhone;
    private double placeLatitude;
    private double placeLongitude;

    /**
     * Shared by the date and time pickers: the date picker sets only year, month and day, the time
     * picker only the time fields, and each copies the combined value into dueDate.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Arriving or leaving, stored as the int from ReminderType.toValue so it can be compared
     * directly with LocationReminder.getType().
     */
    private int placeReminderType = 0;
    /**
     * Activity request code the place picker is started with once location permission is granted:
     * 6000 adds a new reminder, 6001 changes the place shown in the open place dialog.
     */
    private int placeRequestCode = 0;

    private ListRepository categoryDb;
    private TaskDatabase taskDb;

    private Task task;
    
    /**
     * Holds the pro flag, the per-feature free use counters and the user's default reminder slots.
     */
    private PreferenceStore upgradeLimits;
    
    /**
     * For each quota feature, Checked means the quota passed in this session so later clicks skip
     * the check, and Pending means the next successful result must count one use and show the
     * remaining-uses snackbar.
     */
    private boolean audioUpgradeChecked;
    private boolean audioUpgradePending;
    private boolean imageUpgradeChecked;
    private boolean imageUpgradePending;
    private boolean locationUpgradeChecked;
    private boolean locationUpgradePending;

    /**
     * Camera target name set before the capture starts; it becomes imageFileName only when the
     * camera returns RESULT_OK.
     */
    public String pendingImageName;
    /**
     * Image currently attached to the task (name only, inside the files/images directory); null or
     * empty means none.
     */
    public String imageFileName;
    /**
     * Image stored with the task when editing began; files equal to it are kept by
     * deletePendingImage and removed by deleteReplacedImage once a save has replaced it.
     */
    public String originalImageName;
    /**
     * Audio file stored with the task; same role for audio as originalImageName has for images.
     */
    private String savedAudioName;
    /**
     * Audio file currently attached (inside files/audio); startSpeechInput does nothing while it
     * is set.
     */
    private String audioFileName;
    private boolean audioPlaying;
    /**
     * Transcript of the recording, shown in the audio section and saved as the task's audio text.
     */
    private String speechText;
    private String noteContent;
    private String savedNote;
    /**
     * Created on the first play tap and set back to null when playback completes or the audio is
     * removed, so a later tap builds a new player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Background poller that moves the progress bar while audio plays; stopped before the player
     * is released.
     */
    private AudioProgressUpdater audioProgressUpdater;

    private Target imageTarget;
    /**
     * Vertical offset used to slide the screen so the note section reaches the top, below the
     * status bar; it is negative and is also passed to NoteActivity, which returns it for the
     * closing animation.
     */
    private float animationTranslation;

    /**
     * Reads the task and its reminders from the database when editing, binds all views and their
     * listeners, and fills the working fields; the caller still has to call refreshViews to show
     * them.
     */
    public NewTaskEditor(AppCompatActivity activity, boolean useLegacyScheduler,
                         View transitionView, View noteView,
                         TaskEditListener listener,
                         boolean isEditing, boolean wasNewTask,
                         long categoryId, long taskId,
                         int quadrant, int color, int colorAccent,
                         GeofenceManager reminderScheduler,
                         PreferenceStore upgradeLimits) {
        this.activity = activity;
        this.useLegacyScheduler = useLegacyScheduler;
        this.transitionView = transitionView;
        this.inlineNoteView = noteView;
        this.listener = listener;
        this.isEditing = isEditing;
        this.wasNewTask = wasNewTask;
        this.quadrant = quadrant;
        // Snapshot for needsPlacement(). quadrant itself changes when the user picks another
        // quadrant.
        this.originalQuadrant = quadrant;
        this.initialCategoryId = categoryId;
        this.categoryId = categoryId;
        this.taskId = taskId;
        this.color = color;
        this.colorAccent = colorAccent;
        this.reminderScheduler = reminderScheduler;
        this.upgradeLimits = upgradeLimits;

        // Each editor opens its own repository and task database helpers; all reads and writes in
        // this class go through these two.
        categoryDb = new ListRepository(activity);
        taskDb = new TaskDatabase(activity);

        if (inlineNoteView != null) {
            inlineNoteIcon = (ImageView)inlineNoteView.findViewById(R.id.inline_note_icon);
            inlineNoteTitle = (TextView)inlineNoteView.findViewById(R.id.inline_note_title);
            inlineNoteSeparator = inlineNoteView.findViewById(R.id.inline_note_separator);
            inlineNoteEdit = (EditText)inlineNoteView.findViewById(R.id.inline_note_edit_text);
        }
        
        // -1 is the "no list" sentinel, so category stays null in that case.
        if (categoryId != -1L) {
            category = categoryDb.findById(categoryId);
        }

        // Reminders are loaded only for an existing task; for a new task both lists start empty.
        if (this.isEditing) {
            if (taskId != -1L) {
                task = taskDb.getTaskById(taskId);
                timeReminders = taskDb.getTimeRemindersForTask(this.taskId);
                placeReminders = taskDb.getLocationRemindersForTask(this.taskId);
            }
        }

        coordinatorLayout = (CoordinatorLayout)activity.findViewById(R.id.coordinatorLayout);
        transitionBackground = (ImageView)activity.findViewById(R.id.transition_background);

        addImageIcon = (ImageView)activity.findViewById(R.id.add_image_image);
        addImageText = (TextView)activity.findViewById(R.id.add_image_text);
        audioPlayIcon = (ImageView)activity.findViewById(R.id.audio_image_play);
        audioPauseIcon = (ImageView)activity.findViewById(R.id.audio_image_pause);
        audioProgressBar = (ProgressBar)activity.findViewById(R.id.audio_progress_bar);
        audioText = (TextView)activity.findViewById(R.id.audio_text);
        categoryTitle = (TextView)activity.findViewById(R.id.category_title);
        listTitle = (TextView)activity.findViewById(R.id.list_title);
        editTextLayout = activity.findViewById(R.id.edit_text_layout);
        removeImageButton = activity.findViewById(R.id.btn_remove_image);
        removeAudioButton = activity.findViewById(R.id.btn_remove_audio);
        removeNoteButton = activity.findViewById(R.id.btn_remove_note);
        newTaskImageContainer = activity.findViewById(R.id.new_task_image_view);
        detailSectionsLayout = (LinearLayout)activity.findViewById(R.id.detail_sections_layout);
        errorText = (TextView)activity.findViewById(R.id.errorText);
        titleEdit = (EditText)activity.findViewById(R.id.editText);
        noteText = (TextView)activity.findViewById(R.id.note_text);
        dueDateButton = activity.findViewById(R.id.btn_due_date);
        dueTimeButton = activity.findViewById(R.id.btn_due_time);
        dueRepeatButton = activity.findViewById(R.id.btn_due_repeat);
        removeDueDateButton = activity.findViewById(R.id.btn_remove_due_date);
        listSection = activity.findViewById(R.id.section_list);
        categorySection = activity.findViewById(R.id.section_category);

        categoryImage = (ImageView)activity.findViewById(R.id.category_image);
        addDueSection = activity.findViewById(R.id.section_add_due);
        dueSection = activity.findViewById(R.id.section_due);
        addReminderSection = activity.findViewById(R.id.section_add_reminder);
        reminderSection = activity.findViewById(R.id.section_reminder);
        remindersLayout = (LinearLayout) activity.findViewById(R.id.linear_layout_reminders);
        addImageSection = activity.findViewById(R.id.section_add_image);
        imageSection = activity.findViewById(R.id.section_image);
        newTaskImageView = (ImageView)activity.findViewById(R.id.new_task_image_view);

        addAudioSection = activity.findViewById(R.id.section_add_audio);
        audioSection = activity.findViewById(R.id.section_audio);
        addNoteSection = activity.findViewById(R.id.section_add_note);
        noteSection = activity.findViewById(R.id.section_note);

        // The progress bar starts at zero scale, so it is invisible until onPrepared animates it
        // to full size.
        audioProgressBar.setProgress(0);
        ViewCompat.setScaleX(audioProgressBar, 0);
        ViewCompat.setScaleY(audioProgressBar, 0);

        collapsingToolbar = (CollapsingToolbarLayout)activity.findViewById(R.id.toolbar_layout);
        if (collapsingToolbar != null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)collapsingToolbar.getLayoutParams();
            // Zero scroll flags keep the collapsing toolbar fixed instead of collapsing as the
            // content scrolls.
            params.setScrollFlags(0); // Turn off scrolling flags
            collapsingToolbar.setLayoutParams(params);
        }
        toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            // setSupportActionBar must run before getSupportActionBar, which otherwise returns no
            // bar for the toolbar.
            activity.setSupportActionBar(toolbar);

            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
        }

        if (category != null) {
            listTitle.setText(category.getTitle());
        }
        
        // Each stored value goes into both the snapshot and the working field, so comparisons in
        // saveTask and hasUnsavedChanges start out equal.
        if (isEditing) {
            if (task != null) {
                titleEdit.append(task.getTitle());

                // The original due date is the one the user picked; for repeating tasks the stored
                // due date may be a later occurrence and is recalculated in saveTask.
                dueDate.setTime(task.getDateDueOriginal());
                calendar.setTime(dueDate);

                originalImageName = task.getImagePath();
                imageFileName = originalImageName;

                savedAudioName = task.getAudioPath();
                audioFileName = savedAudioName;
                speechText = task.getAudioText();
                audioProgressBar.setProgress(0);
                savedNote = task.getNotes();

                noteContent = savedNote;
                savedAllDay = task.isDueAllDay();
                savedRepeatInterval = task.getDueRepeatValue();

                savedRepeatType = AppDefaults.RepeatMode.fromCode(task.getDueRepeatUnit());
                savedRepeatDays = task.getDueRepeatCustom();

                allDay = savedAllDay;
                repeatInterval = savedRepeatInterval;
                repeatType = savedRepeatType;
                repeatDays = savedRepeatDays;
            }
        } else {
            // A new task starts with no due date; the 0 sentinel hides the due section.
            dueDate.setTime(0);
        }

        if (errorText != null) {
            errorText.setVisibility(View.INVISIBLE);
        }
        titleEdit.setMaxLines(2);
        titleEdit.setHorizontallyScrolling(false);
        if (errorText != null) {
            errorText.setVisibility(View.INVISIBLE);
        }
        // mutate() gives this EditText its own drawable state, so the white filter (and the red
        // one set in validateAndSave) does not change other views that share the background.
        titleEdit.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Resizes the window when the keyboard opens so the detail sections remain reachable.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Shows the keyboard on focus; on focus loss hides it and clears the red error state left
        // by validateAndSave.
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                }
                else {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    if (errorText != null) {
                        errorText.setVisibility(View.INVISIBLE);
                    }
                    titleEdit.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                if (listener != null) {
                    listener.onTitleFocusChanged(hasFocus);
                }
            }

        });

        // Returning false lets the EditText still handle the touch; the cursor hidden by the Done
        // action reappears here.
        titleEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleEdit.setCursorVisible(true);
                return false;
            }

        });

        // On Done the cursor is hidden and the host is told focus ended; returning false keeps the
        // keyboard's default Done handling.
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent event) {
                if (actionID == EditorInfo.IME_ACTION_DONE) {
                    titleEdit.setCursorVisible(false);
                    if (errorText != null) {
                        errorText.setVisibility(View.INVISIBLE);
                    }
                    titleEdit.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                    if (listener != null) {
                        listener.onTitleFocusChanged(false);
                    }
                }
                return false;
            }

        });

        // Any edit clears the error state from an empty-title save and forwards the EditText to
        // the host.
        titleEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (errorText != null) {
                    errorText.setVisibility(View.INVISIBLE);
                }
                titleEdit.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                if (listener != null) {
                    listener.onTitleTextChanged(titleEdit);
                }
            }

        });

        // A new task focuses the title at once, which through the focus listener also shows the
        // keyboard.
        if (!isEditing) {
            titleEdit.requestFocus();
        }

        // Must run after every view field above is assigned, because it attaches listeners to
        // them.
        setupSectionClicks();
    }

    /**
     * Starts speech input directly below Android M or when RECORD_AUDIO is already granted;
     * otherwise asks for it with permission request code 2, which onPermissionResult maps back to
     * startSpeechInput.
     */
    private void checkAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                // Shows the explanation dialog first when the system says it should; that dialog
                // requests the same permission with the same code.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                    showPermissionRationale(R.string.str_permission_record_audio_title,
                            R.string.str_permission_record_audio_message,
                            Manifest.permission.RECORD_AUDIO,
                            2);
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            2);
                }
            } else {
                startSpeechInput();
            }
        }
        else {
            startSpeechInput();
        }
    }

    /**
     * Called after a successful free image use: the counter is raised first, so the message shows
     * the uses left after this one, e.g. 2 stored uses become 3 and the message reports 5 - 3 = 2
     * left.
     */
    private void showImagesLeftSnackbar() {
        // Count this image use and show how many are left before an upgrade is needed

        upgradeLimits.setProImageUses(upgradeLimits.getProImageUses() + 1);

        int imagesLeft = 5 - upgradeLimits.getProImageUses();
        String message = activity.getResources().getQuantityString(R.plurals.upgrade_images_left, imagesLeft, imagesLeft);

        Snackbar.make(coordinatorLayout,
                message, 5000)
                .setActionTextColor(0xff00ffff)
                .setDuration(5000)
                .setAction(activity.getResources().getString(R.string.upgrade_entice_link), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, UpgradeActivity.class);
                        activity.startActivity(intent);
                    }

                })
                .show();

    }

    /**
     * Free image quota gate: below 5 uses the add dialog opens and the use is counted only when an
     * image actually arrives (imageUpgradePending); at 5 or more an upgrade prompt appears and
     * imageUpgradeChecked is reset so the next tap checks again.
     */
    private void checkImageQuota() {
        int uses = upgradeLimits.getProImageUses();

        imageUpgradeChecked = true;
        imageUpgradePending = false;

        if (uses < 5) {
            imageUpgradePending = true;
            showAddImageDialog();
        }
        else if (uses >= 5) {
            imageUpgradeChecked = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.pro_icon_24dp);
            builder.setTitle(activity.getResources().getString(R.string.upgrade_entice_bold));
            builder.setMessage(activity.getResources().getString(R.string.upgrade_image_entice));
            builder.setPositiveButton(R.string.upgrade_entice_link, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(activity, UpgradeActivity.class);
                    activity.startActivity(intent);
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();

        }

    }

    /**
     * Offers camera or gallery in one dialog; on a device without FEATURE_CAMERA no dialog
     * appears, so neither choice is offered.
     */
    private void showAddImageDialog() {
        // Make sure this device has a camera
        PackageManager pm = activity.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View view = activity.getLayoutInflater().inflate(R.layout.dialog_add_image, null);

            builder.setView(view);

            builder.setTitle(activity.getResources().getString(R.string.task_add_image));
            builder.setCancelable(true);

            // Both buttons cancel this dialog and then run their own permission checks before
            // starting an activity.
            view.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTakePhoto(v);
                }
            });
            view.findViewById(R.id.btn_choose_image).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onChooseImage(v);
                }

            });

            photoChoiceDialog = builder.create();
            photoChoiceDialog.show();
        }
    }

    /**
     * Edits the repeat rule on pending copies; only Save writes them to the working fields, so
     * Cancel or dismissing leaves the task unchanged.
     */
    private void showCustomRepeatDialog() {
        // Opening from "no repeat" starts at every 1 day: interval 0 becomes 1 and REPEAT_NONE
        // becomes REPEAT_EVERY_DAY.
        pendingRepeatInterval = repeatInterval > 0 ? repeatInterval : 1;
        pendingRepeatType = (repeatType == AppDefaults.RepeatMode.REPEAT_NONE) ? AppDefaults.RepeatMode.REPEAT_EVERY_DAY : repeatType;

        pendingRepeatDays = repeatDays;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_repeat_custom, null);
        final View titleview =  activity.getLayoutInflater().inflate(R.layout.dialog_repeat_custom_title, null);
        titleview.setBackgroundColor(color);

        final View daysOfWeekView = view.findViewById(R.id.view_days_of_week);
        final TextView nextDueDateText = (TextView)view.findViewById(R.id.next_due_date_text);

        builder.setView(view);
        builder.setCustomTitle(titleview);
        builder.setCancelable(true);

        if (pendingRepeatType == AppDefaults.RepeatMode.REPEAT_EVERY_WEEK) {
            daysOfWeekView.setVisibility(View.VISIBLE);
        }

        // Commits the pending repeat rule and redraws the due section with its new description.
        builder.setPositiveButton(R.string.str_save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();

                repeatType = pendingRepeatType;
                repeatInterval = pendingRepeatInterval;
                repeatDays = pendingRepeatDays;

                refreshDueViews();
            }

        });

        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }

        });

        // The value spinner lists AppDefaults.dayOfMonthOptions; the selected item itself, not its
        // position, becomes the pending interval.
        final Spinner valuesSpinner = (Spinner)view.findViewById(R.id.values_spinner);
        ArrayAdapter<Integer> valuesAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                AppDefaults.dayOfMonthOptions);
        valuesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        valuesSpinner.setAdapter(valuesAdapter);

        final Spinner unitsSpinner = (Spinner)view.findViewById(R.id.units_spinner);

        // The dialog is shown before the subtitle and day buttons are filled in; the day buttons
        // and spinners are looked up in the inflated view.
        AlertDialog repeatDialog = builder.create();
        repeatDialog.show();

        updateRepeatSubtitles(titleview, nextDueDateText);

        // Final visibility of the weekday row is set by the units listener, which runs when
        // populateUnitSpinner selects the unit.
        daysOfWeekView.setVisibility(View.GONE);

        // Setup the days of the week buttons
        String[] weekDayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

        for (int i = 0; i < dayButtonIds.length; ++i) {
            final int dayIndex = AppDefaults.weekDaysZeroBased[i];
            final View dayView = view.findViewById(dayButtonIds[i]);
            final TextView dayText = (TextView)dayView.findViewById(R.id.btn_day_text);

            dayText.setText(weekDayNames[AppDefaults.weekDaysOneBased[i]]);

            // Reads this weekday's bit from the pending mask to draw the button as set or unset.
            boolean dayEnabled = (pendingRepeatDays & (1 << dayIndex)) > 0;

            if (dayEnabled) {
                dayView.setBackground(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.repeat_custom_day_set));
                dayText.setTextColor(Color.WHITE);
            }
            else {
                dayView.setBackground(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.repeat_custom_day_unset));
                dayText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.panelTextColor));
            }

            dayView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // XOR toggles only this day's bit; e.g. mask 0b0000010 with dayIndex 1 becomes
                    // 0, and with dayIndex 3 becomes 0b0001010.
                    pendingRepeatDays ^= (1 << dayIndex);

                    boolean dayEnabled = (pendingRepeatDays & (1 << dayIndex)) > 0;

                    if (dayEnabled) {
                        dayView.setBackground(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.repeat_custom_day_set));
                        dayText.setTextColor(Color.WHITE);
                    }
                    else {
                        dayView.setBackground(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.repeat_custom_day_unset));
                        dayText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.panelTextColor));
                    }

                    updateRepeatSubtitles(titleview, nextDueDateText);
                }

            });
        }

        // A new value rebuilds the unit names so their plurals match it, keeping the unit position
        // the user had chosen.
        valuesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int selectedValue = (Integer)adapterView.getSelectedItem();
                int selectedUnit = unitsSpinner.getSelectedItemPosition();

                pendingRepeatInterval = selectedValue;

                populateUnitSpinner(unitsSpinner, pendingRepeatInterval, selectedUnit);

                updateRepeatSubtitles(titleview, nextDueDateText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        // The spinner position is passed straight to RepeatMode.fromCode, so the days, weeks,
        // months, years order in populateUnitSpinner has to match the repeat codes.
        unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                pendingRepeatType = AppDefaults.RepeatMode.fromCode(i);

                if (pendingRepeatType == AppDefaults.RepeatMode.REPEAT_EVERY_WEEK) {
                    daysOfWeekView.setVisibility(View.VISIBLE);
                }
                else {
                    daysOfWeekView.setVisibility(View.GONE);
                }

                updateRepeatSubtitles(titleview, nextDueDateText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        // Position interval - 1 matches the interval when the value options run 1, 2, 3...; e.g.
        // interval 3 selects position 2. The unit spinner is then built with the unit matching the
        // current repeat type.
        valuesSpinner.setSelection(pendingRepeatInterval - 1);
        int index = AppDefaults.RepeatMode.toCode(pendingRepeatType);
        populateUnitSpinner(unitsSpinner, pendingRepeatInterval, index);

    }

    /**
     * Free users may have at most 2 reminders of either kind; beyond that an upgrade dialog
     * replaces the reminder choices.
     */
    private void showReminderDialog() {
        int noOfReminders = timeReminders.size() + placeReminders.size();
        if (!upgradeLimits.isProEnabled() && noOfReminders >= 2) {
            UpgradeDialog.showForReason(activity, UpgradeDialog.UpgradeReason.REMINDERS, new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface di) {
                    return;
                }

            });
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_reminder, null);
            builder.setView(view);
            builder.setTitle("");
            builder.setCancelable(true);

            reminderDialog = builder.create();
            reminderDialog.show();

            View timeRemindersLayout = view.findViewById(R.id.time_reminders);
            View timeRemindersAllDayLayout = view.findViewById(R.id.time_reminders_allday);
            View noTimeRemindersLayout = view.findViewById(R.id.time_reminders_disabled);

            // Time reminders are offsets from the due date, so without one only place reminders
            // are offered; an all-day due date gets day-based presets, a timed one gets minute and
            // hour offsets.
            if (dueDate.getTime() > 0) {
                if (allDay) {
                    timeRemindersLayout.setVisibility(View.GONE);
                    timeRemindersAllDayLayout.setVisibility(View.VISIBLE);
                    noTimeRemindersLayout.setVisibility(View.GONE);

                    showTimeReminderOptions(view);
                }
                else {
                    timeRemindersLayout.setVisibility(View.VISIBLE);
                    timeRemindersAllDayLayout.setVisibility(View.GONE);
                    noTimeRemindersLayout.setVisibility(View.GONE);

                    setupTimeOptions(view);
                }
            }
            else {
                // no due date, no time reminders available
                timeRemindersAllDayLayout.setVisibility(View.GONE);
                timeRemindersLayout.setVisibility(View.GONE);
                noTimeRemindersLayout.setVisibility(View.VISIBLE);
            }

            // Set up the reminder type options
            view.findViewById(R.id.btn_location_arrive).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    reminderDialog.dismiss();

                    // Records the reminder type and request code 6000 before the picker starts,
                    // because they are read again when its result arrives in handleActivityResult.
                    placeReminderType = ReminderType.toValue(ReminderType.PLACE_REMINDER_TYPE_ARRIVING);
                    placeRequestCode = 6000;

                    // Pro users and users who already passed the location quota this session go
                    // straight to the permission check.
                    if (upgradeLimits.isProEnabled() || locationUpgradeChecked) {
                        requestLocationPermission();
                    }
                    else {
                        checkLocationQuota();
                    }
                }

            });

            view.findViewById(R.id.btn_location_leave).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    reminderDialog.dismiss();

                    placeReminderType = ReminderType.toValue(ReminderType.PLACE_REMINDER_TYPE_LEAVING);
                    placeRequestCode = 6000;

                    if (upgradeLimits.isProEnabled() || locationUpgradeChecked) {
                        requestLocationPermission();
                    }
                    else {
                        checkLocationQuota();
                    }
                }

            });

        }
    }

    /**
     * Replaces all time reminders with the user's default slots whenever a due date is set or
     * all-day is toggled; it does nothing without a due date.
     */
    private void refreshReminderDefaults() {
        if (dueDate.getTime() > 0) {
            // Remove existing time reminders
            while (timeReminders.size() > 0) {
                removeTimeReminder(timeReminders.get(0));
            }

            // All-day and timed due dates read separate default slot sets from preferences.
            if (allDay) {
                for (int i = 0; i < 5; ++i) {
                    int reminders = timeReminders.size() + placeReminders.size();

                    // Stops at 5 reminders overall or 2 without pro, counting place reminders too;
                    // e.g. a free user with one place reminder and slots 0 and 2 set gets slot 0
                    // only, and the loop ends at i = 1.
                    if (reminders >= 5) {
                        break;
                    }
                    else if (!upgradeLimits.isProEnabled() && reminders >= 2) {
                        break;
                    }

                    if (upgradeLimits.isDefaultReminderAllDaySet(i)) {
                        int value = upgradeLimits.getDefaultReminderAllDayTimeValue(i);
                        int unit = upgradeLimits.getDefaultReminderAllDayTimeUnit(i);
                        int hour = upgradeLimits.getDefaultReminderAllDayHour(i);
                        int minute = upgradeLimits.getDefaultReminderAllDayMinute(i);

                        TimeReminderBuilder builder = new TimeReminderBuilder(value, unit);
                        builder.withHour(hour);
                        builder.withMinute(minute);

                        TimeReminder reminder = builder.build();
                        timeReminders.add(reminder);
                    }
                }
            }
            else {
                for (int i = 0; i < 5; ++i) {
                    int reminders = timeReminders.size() + placeReminders.size();

                    if (reminders >= 5) {
                        break;
                    }
                    else if (!upgradeLimits.isProEnabled() && reminders >= 2) {
                        break;
                    }

                    if (upgradeLimits.isDefaultReminderSet(i)) {
                        int value = upgradeLimits.getDefaultReminderTimeValue(i);
                        int unit = upgradeLimits.getDefaultReminderTimeUnit(i);
                        int hour = upgradeLimits.getDefaultReminderHour(i);
                        int minute = upgradeLimits.getDefaultReminderMinute(i);

                        TimeReminderBuilder builder = new TimeReminderBuilder(value, unit);
                        builder.withHour(hour);
                        builder.withMinute(minute);

                        TimeReminder reminder = builder.build();
                        timeReminders.add(reminder);
                    }
                }
            }

            refreshReminderViews();
        }
    }

    /**
     * Redraws the open place dialog from the scratch fields; it is called after a 6001 pick and
     * after the radio choice changes.
     */
    private void refreshLocationDialog() {
        if (locationDialog != null) {
            TextView locationTextView = (TextView)locationDialog.findViewById(R.id.location_text);
            // An address that already contains the place name is shown alone; otherwise name and
            // address go on two lines.
            if (placeAddress.contains(placeName)) {
                locationTextView.setText(placeAddress);
            }
            else {
                locationTextView.setText(placeName + "\n" + placeAddress);
            }

            // Checking the radio button that is already checked raises no change event, so the
            // radio listener's call back into this method stops there.
            if (placeReminderType == ReminderType.toValue(ReminderType.PLACE_REMINDER_TYPE_ARRIVING)) {
                ((RadioButton)locationDialog.findViewById(R.id.radio_arriving)).setChecked(true);
            }
            else if (placeReminderType == ReminderType.toValue(ReminderType.PLACE_REMINDER_TYPE_LEAVING)) {
                ((RadioButton)locationDialog.findViewById(R.id.radio_leaving)).setChecked(true);
            }

            TextView reminderSubtitle = (TextView)locationDialog.findViewById(R.id.dialog_reminder_custom_subtitle);

            if (placeReminderType == ReminderType.toValue(ReminderType.PLACE_REMINDER_TYPE_ARRIVING)) {
                reminderSubtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_arrive_white_18dp, 0, 0, 0);
            }
            else {
                reminderSubtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_leave_white_18dp, 0, 0, 0);
            }

            reminderSubtitle.setText(placeName);
        }
    }

    /**
     * Names a gallery copy and, as a side effect, makes it the current image by setting
     * imageFileName. The name is IMG_ plus a yyyyMMdd_HHmmss timestamp and .jpg, inside
     * files/images, which is created if missing.
     */
    private File createImageFile() {
        // Create an image file name
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileNameLocal = "IMG_" + timestamp;
        imageFileName = imageFileNameLocal + ".jpg";

        File storageDir = new File(activity.getFilesDir(), "images");

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File image = new File(storageDir, imageFileName);

        return image;
    }

    /**
     * Same naming as createImageFile but only sets pendingImageName, so the current image stays in
     * place until the camera returns RESULT_OK.
     */
    private File createCameraImageFile() {
        // Create an image file name
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileNameLocal = "IMG_" + timestamp;
        pendingImageName = imageFileNameLocal + ".jpg";

        File storageDir = new File(activity.getFilesDir(), "images");

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File image = new File(storageDir, pendingImageName);

        return image;
    }

    /**
     * Deletes the file reserved for a cancelled camera capture and clears the pending name in
     * every case.
     */
    private void discardPendingImage() {
        if (pendingImageName != null && pendingImageName.length() > 0) {
            // Find the path to the image file
            File storageDir = new File(activity.getFilesDir(), "images");

            // Ensure the directory exists
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            // Attempt to retrieve the file
            File file = new File(storageDir, pendingImageName);

            if (file != null) {
                file.delete();
            }
        }

        pendingImageName = null;
    }

    /**
     * Names a new recording AUDIO_ plus a timestamp and .3gp inside files/audio, and makes it the
     * current audio by setting audioFileName.
     */
    private File createAudioFile() {
        String audioFileNameLocal = "AUDIO_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        audioFileName = audioFileNameLocal + ".3gp";

        File storageDir = new File(activity.getFilesDir(), "audio");

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File audio = new File(storageDir, audioFileName);

        return audio;
    }

    /**
     * Runs after the task row is updated: deletes the image that was stored with the task if the
     * current one differs, including when the image was removed and imageFileName is null.
     */
    private void deleteReplacedImage() {
        if (originalImageName != null && originalImageName.length() > 0) {
            if (!originalImageName.equals(imageFileName)) {
                // Find the path to the image file
                File storageDir = new File(activity.getFilesDir(), "images");

                // Ensure the directory exists
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                // Attempt to retrieve the file
                File file = new File(storageDir, originalImageName);

                if (file != null) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Audio counterpart of deleteReplacedImage, run after the task row is updated.
     */
    private void deleteReplacedAudio() {
        if (savedAudioName != null && savedAudioName.length() > 0) {
            if (!savedAudioName.equals(audioFileName)) {
                // Find the path to the audio file
                File storageDir = new File(activity.getFilesDir(), "audio");

                // Ensure the directory exists
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                // Attempt to retrieve the file
                File file = new File(storageDir, savedAudioName);

                if (file != null) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes the current image unless it is the stored one, then always clears imageFileName;
     * handleActivityResult calls it before adopting a new image, so unsaved intermediate images do
     * not pile up.
     */
    private void deletePendingImage() {
        // Delete the current image unless it is the one saved with the task
        if (imageFileName != null && imageFileName.length() > 0) {
            if (!imageFileName.equals(originalImageName)) {
                // Find the path to the image file
                File storageDir = new File(activity.getFilesDir(), "images");

                // Ensure the directory exists
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                // Attempt to retrieve the file
                File file = new File(storageDir, imageFileName);

                if (file != null) {
                    file.delete();
                }
            }
        }

        imageFileName = null;
    }

    /**
     * Audio counterpart of deletePendingImage; the stored recording is kept and audioFileName is
     * cleared either way.
     */
    private void deletePendingAudio() {
        // Delete the current audio unless it is the one saved with the task
        if (audioFileName != null && audioFileName.length() > 0) {
            if (!audioFileName.equals(savedAudioName)) {
                // Find the path to the audio file
                File storageDir = new File(activity.getFilesDir(), "audio");

                // Ensure the directory exists
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                // Attempt to retrieve the file
                File file = new File(storageDir, audioFileName);

                if (file != null) {
                    file.delete();
                }
            }
        }

        audioFileName = null;
    }

    /**
     * Starts the camera only if some app handles ACTION_IMAGE_CAPTURE, pointing its output at a
     * FileProvider URI for a private file; the result comes back as request code 1.
     */
    private void launchCamera() {
        // Create the capture image activity Intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Make sure the Intent can be handled
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File imageFile = createCameraImageFile();

            // Continue only if the File was created
            if (imageFile != null) {
                // The authority string must match the FileProvider declared by the app, or
                // getUriForFile throws.
                Uri imageUri = FileProvider.getUriForFile(activity,
                        "com.lanvovik.ike.fileprovider",
                        imageFile);

                // From Lollipop the write grant on the intent reaches the camera app; older
                // versions need an explicit grant to each app that can handle the intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    List<ResolveInfo> resInfoList =
                            activity.getPackageManager()
                                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, imageUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    }
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                activity.startActivityForResult(intent, 1);
            }
        }

    }

    /**
     * Used by hasUnsavedChanges: any enabled time reminder counts as a change.
     */
    private boolean hasActiveTimeReminder() {
        for (TimeReminder reminder : timeReminders) {
            if (reminder.isEnabled()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasActivePlaceReminder() {
        for (LocationReminder reminder : placeReminders) {
            if (reminder.isEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the human-readable repeat text shown in the due section and in the custom repeat
     * dialog; the interval is both the plural quantity and the format argument.
     */
    static public String describeRepeat(Context context, RepeatMode repeatType, int repeatInterval, int repeatDays) {
        String repeatDescription = "";

        switch (repeatType) {
            case REPEAT_NONE:
                repeatDescription = context.getResources().getString(R.string.reminder_repeat_none);
                break;

            case REPEAT_EVERY_DAY:
                repeatDescription = context.getResources().getQuantityString(R.plurals.repeat_days_desc, repeatInterval, repeatInterval);
                break;

            // Weekly repeats list the chosen weekdays after the interval; e.g. interval 2 with
            // bits 1 and 5 set gives the "2 weeks" plural joined with two short day names. With no
            // bits set only the weekly plural is shown.
            case REPEAT_EVERY_WEEK:
                String[] abbreviatedDays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

                List<String> weekDays = new ArrayList<>();
                for (int i = 0; i < 7; ++i) {
                    if ((repeatDays & (1 << i)) > 0) {
                        weekDays.add(abbreviatedDays[AppDefaults.weekDaysOneBased[i]]);
                    }
                }

                if (weekDays.size() > 0) {
                    String weeks = context.getResources().getQuantityString(R.plurals.repeat_weeks_desc, repeatInterval, repeatInterval);
                    String separator = context.getResources().getString(R.string.repeat_weeks_desc_custom_separator);
                    String days = TextUtils.join(separator, weekDays);
                    repeatDescription = String.format(context.getResources().getString(R.string.repeat_weeks_desc_custom), weeks, days);
                }
                else {
                    repeatDescription = context.getResources().getQuantityString(R.plurals.repeat_weeks_desc, repeatInterval, repeatInterval);
                }

                break;

            case REPEAT_EVERY_MONTH:
                repeatDescription = context.getResources().getQuantityString(R.plurals.repeat_months_desc, repeatInterval, repeatInterval);
                break;

            case REPEAT_EVERY_YEAR:
                repeatDescription = context.getResources().getQuantityString(R.plurals.repeat_years_desc, repeatInterval, repeatInterval);
                break;

            default:
                break;
        }

        return repeatDescription;
    }

    /**
     * With the inline note views present it slides the screen by translation, fades in an inline
     * copy of the note and starts NoteActivity when the slide ends; without them it starts
     * NoteActivity at once. Either way the result comes back as request code 504.
     */
    private void openNoteEditor(float translation, String noteText) {
        if (transitionView != null && inlineNoteView != null) {
            PropertyValuesHolder pvhTransition1 = PropertyValuesHolder.ofFloat("translationY", 0f);
            PropertyValuesHolder pvhTransition2 = PropertyValuesHolder.ofFloat("translationY", translation);
            ObjectAnimator transitionAnimation = ObjectAnimator.ofPropertyValuesHolder(transitionView, pvhTransition1, pvhTransition2);
            transitionAnimation.setDuration(350L);
            transitionAnimation.start();

            // The inline note is tinted with the quadrant colour and filled with the note so it
            // matches what NoteActivity then shows.
            inlineNoteIcon.setColorFilter(color);
            inlineNoteTitle.setTextColor(color);
            inlineNoteSeparator.setBackgroundColor(color);

            inlineNoteEdit.setText("");
            if (noteText != null) {
                inlineNoteEdit.append(noteText);
            }

            // transitionView is made twice as tall before it moves; handleActivityResult restores
            // MATCH_PARENT when the closing slide ends.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)transitionView.getLayoutParams();
            params.height = transitionView.getHeight() * 2;
            transitionView.setLayoutParams(params);

            inlineNoteView.setVisibility(View.VISIBLE);
            inlineNoteView.setTranslationY(-animationTranslation);

            PropertyValuesHolder pvhNote1 = PropertyValuesHolder.ofFloat("alpha", 0f);
            PropertyValuesHolder pvhNote2 = PropertyValuesHolder.ofFloat("alpha", 1f);
            final ObjectAnimator noteAnimation = ObjectAnimator.ofPropertyValuesHolder(inlineNoteView, pvhNote1, pvhNote2);
            noteAnimation.setDuration(350L);
            noteAnimation.start();

            transitionAnimation.addListener(new AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Open the note editor once the slide has finished
                    Intent intent = new Intent(activity, NoteActivity.class);
                    intent.putExtra("com.lanvovik.ike.newtask.noteactivity.TASK_TEXT", noteContent);
                    intent.putExtra("com.lanvovik.ike.newtask.noteactivity.TASK_COLOR", color);
                    intent.putExtra("com.lanvovik.ike.newtask.noteactivity.ANIMATION_TRANSLATION", animationTranslation);
                    activity.startActivityForResult(intent, 504);
                    // Zero enter and exit animations keep the system transition from running on
                    // top of this slide.
                    activity.overridePendingTransition(0, 0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

            });
        } else {
            Intent intent = new Intent(activity, NoteActivity.class);
            intent.putExtra("com.lanvovik.ike.newtask.noteactivity.TASK_TEXT", noteContent);
            intent.putExtra("com.lanvovik.ike.newtask.noteactivity.TASK_COLOR", color);
            intent.putExtra("com.lanvovik.ike.newtask.noteactivity.ANIMATION_TRANSLATION", animationTranslation);
            activity.startActivityForResult(intent, 504);
            activity.overridePendingTransition(0, 0);
        }
    }
    
    /**
     * Refreshes the dialog subtitle and the next-due line from the pending values, measuring the
     * next occurrence from the current due date and the present time.
     */
    private void updateRepeatSubtitles(View titleview, TextView nextDueDateText) {
        TextView repeatDescriptionView = (TextView)titleview.findViewById(R.id.dialog_repeat_custom_subtitle);
        repeatDescriptionView.setText(describeRepeat(activity, pendingRepeatType, pendingRepeatInterval, pendingRepeatDays));

        long nextOccurrence = ReminderViews.nextOccurrence(dueDate.getTime(),
                Calendar.getInstance().getTimeInMillis(),
                pendingRepeatInterval,
                pendingRepeatType,
                pendingRepeatDays);

        String day = ReminderViews.getWeekdayShort(activity, nextOccurrence);
        String formattedDate = ReminderViews.getMediumDate(activity, nextOccurrence);
        nextDueDateText.setText(String.format(activity.getResources().getString(R.string.reminder_next_due_date), day, formattedDate));
    }

    /**
     * Rebuilds the unit names with plurals for the chosen value, e.g. value 1 gives singular names
     * and 3 gives plural ones, then reselects the same unit position.
     */
    private void populateUnitSpinner(Spinner unitsSpinner, int value, int selectedUnit) {
        List<String> unitNames = new ArrayList<>();
        unitNames.add(activity.getResources().getQuantityString(R.plurals.time_unit_days, value));
        unitNames.add(activity.getResources().getQuantityString(R.plurals.time_unit_weeks, value));
        unitNames.add(activity.getResources().getQuantityString(R.plurals.time_unit_months, value));
        unitNames.add(activity.getResources().getQuantityString(R.plurals.time_unit_years, value));

        ArrayAdapter<String> unitsAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                unitNames);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner.setAdapter(unitsAdapter);

        unitsSpinner.setSelection(selectedUnit);
    }

    /**
     * Copies the reminder into the scratch place fields so the dialog can change them, and saves
     * them back only when the place or type changed and the result is not a duplicate.
     */
    private void showPlaceReminderDialog(final LocationReminder reminder) {
        placeReminderType = reminder.getType();
        placeId = reminder.getPlaceId();
        placeName = reminder.getName();
        placeAddress = reminder.getAddress();
        placePhone = reminder.getPhone();
        placeLatitude = reminder.getLat();
        placeLongitude = reminder.getLon();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_reminder_location, null);
        View titleview =  activity.getLayoutInflater().inflate(R.layout.dialog_reminder_location_title, null);
        titleview.setBackgroundColor(color);

        builder.setView(view);
        builder.setCustomTitle(titleview);
        builder.setCancelable(true);

        ((TextView)view.findViewById(R.id.text_when)).setTextColor(color);
        ((TextView)view.findViewById(R.id.text_address)).setTextColor(color);

        ((RadioGroup)view.findViewById(R.id.radio_grp_when)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                if (checkId == R.id.radio_arriving) {
                    placeReminderType = ReminderType.toValue(ReminderType.PLACE_REMINDER_TYPE_ARRIVING);
                    refreshLocationDialog();
                }
                else if (checkId == R.id.radio_leaving) {
                    placeReminderType = ReminderType.toValue(ReminderType.PLACE_REMINDER_TYPE_LEAVING);
                    refreshLocationDialog();
                }
            }

        });
        // Picks a different place with request code 6001; handleActivityResult then updates the
        // scratch fields and redraws this dialog.
        view.findViewById(R.id.btn_location).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                placeRequestCode = 6001;
                requestLocationPermission();
            }

        });

        builder.setPositiveButton(R.string.str_save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An unchanged place and type writes nothing; a change that matches another
                // reminder shows a toast instead.
                if (!placeId.equals(reminder.getPlaceId())
                        || placeReminderType != reminder.getType()) {
                    if (!hasPlaceReminder(placeReminderType, placeId)) {
                        reminder.setType(placeReminderType);
                        reminder.setPlaceId(placeId);
                        reminder.setName(placeName);
                        reminder.setAddress(placeAddress);
                        reminder.setPhone(placePhone);
                        reminder.setLat(placeLatitude);
                        reminder.setLon(placeLongitude);
                        reminder.setUpdated(System.currentTimeMillis());
                        reminder.setEnabled(true);

                        locationDialog.dismiss();
                        refreshReminderViews();
                    }
                    else {
                        Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationDialog.dismiss();
            }

        });
        locationDialog = builder.create();
        locationDialog.show();

        refreshLocationDialog();
    }

    /**
     * Opens the custom time reminder dialog for a new reminder (null) or an existing one. New
     * all-day reminders default to 3 days before at 9:00, new timed ones to 15 minutes before with
     * no fixed time; the due hour and minute are passed for the dialog's own use.
     */
    private void showTimeReminderDialog(final TimeReminder reminder) {
        ReminderTimeDialog timeDialog = null;

        if (allDay) {
            int timeUnit = (reminder != null) ? reminder.getTimeUnit() : TimeUnit.toValue(TimeUnit.TIME_UNIT_DAYS);
            int timeValue = (reminder != null) ? reminder.getTimeValue() : 3;
            int hour = (reminder != null) ? reminder.getHour() : 9;
            int minute = (reminder != null) ? reminder.getMinute() : 0;

            timeDialog = new ReminderTimeDialog(activity, R.style.DialogStyle, color, allDay, timeValue, timeUnit, hour, minute, hour, minute);
        }
        else {
            int timeUnit = (reminder != null) ? reminder.getTimeUnit() : TimeUnit.toValue(TimeUnit.TIME_UNIT_MINUTES);
            int timeValue = (reminder != null) ? reminder.getTimeValue() : 15;
            int hour = (reminder != null) ? reminder.getHour() : TimeReminder.NO_TIME;
            int minute = (reminder != null) ? reminder.getMinute() : TimeReminder.NO_TIME;
            int dueHour = calendar.get(Calendar.HOUR_OF_DAY);
            int dueMinute = calendar.get(Calendar.MINUTE);

            timeDialog = new ReminderTimeDialog(activity, R.style.DialogStyle, color, allDay, timeValue, timeUnit, hour, minute, dueHour, dueMinute);
        }

        if (timeDialog != null) {
            timeDialog.show();
            timeDialog.setListener(new ReminderTimeDialog.OnReminderSetListener() {

                @Override
                public void onReminderSet(int time, int unit, int hour, int minute) {
                    // A zero offset is stored with one fixed unit (days when all-day, otherwise
                    // minutes), so "at due time" always has the same form and hasTimeReminder can
                    // spot it as a duplicate.
                    if (time == 0) {
                        unit = TimeUnit.toValue(allDay ? TimeUnit.TIME_UNIT_DAYS : TimeUnit.TIME_UNIT_MINUTES);
                    }

                    // Existing reminders are edited in place and re-enabled only when something
                    // differs and no other reminder already has the same values.
                    if (reminder != null) {
                        if (time != reminder.getTimeValue()
                                || unit != reminder.getTimeUnit()
                                || hour != reminder.getHour()
                                || minute != reminder.getMinute()) {
                            if (!hasTimeReminder(time, unit, hour, minute)) {
                                reminder.setTimeUnit(unit);
                                reminder.setTimeValue(time);
                                reminder.setHour(hour);
                                reminder.setMinute(minute);
                                reminder.setEnabled(true);
                            }
                            else {
                                Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else {
                        if (!hasTimeReminder(time, unit, hour, minute)) {
                            TimeReminderBuilder builder = new TimeReminderBuilder(time, unit);
                            builder.withHour(hour);
                            builder.withMinute(minute);

                            TimeReminder newReminder = builder.build();
                            timeReminders.add(newReminder);
                        }
                        else {
                            Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                        }
                    }

                    refreshReminderViews();
                }

            });
        }
    }


    /**
     * Makes the image view visible and loads the named file from files/images with Picasso,
     * resized from bounds read without decoding the pixels.
     */
    private void loadImagePreview(String imageName, ImageView imageView) {
        if (imageView != null) {
            if (imageTarget == null) {
                imageTarget = new Target() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        newTaskImageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeholderDrawable) {

                    }

                };
            }

            imageView.setVisibility(View.VISIBLE);

            File storageDir = new File(activity.getFilesDir(), "images");
            if (storageDir.exists()) {
                File imageFile = new File(storageDir, imageName);

                // Read only the image bounds to size the preview
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    FileInputStream boundsStream = new FileInputStream(imageFile);
                    BitmapFactory.decodeStream(boundsStream, null, options);
                    boundsStream.close();
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenHeight = metrics.heightPixels;
                    int screenWidth = metrics.widthPixels;

                    // Scales the image width to the longer screen side, then halves both sides;
                    // e.g. a 4000x3000 image on a 1080x1920 screen gives scale 0.48, so 1920x1440
                    // and a 960x720 target.
                    float scale = (float)(screenHeight <= screenWidth ? screenWidth : screenHeight) / imageWidth;
                    int targetWidth = (int)((int)(imageWidth * scale) * 0.5f);
                    int targetHeight = (int)((int)(scale * imageHeight) * 0.5f);

                    Picasso.with(newTaskImageView.getContext()).load(imageFile)
                            .error(newTaskImageView.getContext().getResources().getDrawable(R.drawable.ic_cancel_black_24dp))
                            .resize(targetWidth, targetHeight)
                            .into(newTaskImageView);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Duplicate test: two time reminders match only when unit, value, hour and minute are all
     * equal.
     */
    private boolean hasTimeReminder(int time, int unit, int hour, int minute) {
        for (int i = 0; i < timeReminders.size(); ++i) {
            TimeReminder reminder = timeReminders.get(i);

            if (reminder.getTimeUnit() == unit &&
                    reminder.getTimeValue() == time &&
                    reminder.getHour() == hour &&
                    reminder.getMinute() == minute) {
                return true;
            }
        }

        return false;
    }

    /**
     * Duplicate test: two place reminders match when they share type and place id, so arriving and
     * leaving at one place can coexist.
     */
    private boolean hasPlaceReminder(int type, String placeId) {
        for (int i = 0; i < placeReminders.size(); ++i) {
            LocationReminder reminder = placeReminders.get(i);

            if (reminder.getType() == type &&
                    reminder.getPlaceId().equals(placeId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Queues the reminder for deletion in saveTask in addition to removing it from the working
     * list.
     */
    private void removePlaceReminder(LocationReminder reminder) {
        placeReminders.remove(reminder);
        removedPlaceReminders.add(reminder);
    }

    /**
     * Only reminders with a database id are queued, because one created in this session has no row
     * to delete.
     */
    private void removeTimeReminder(TimeReminder reminder) {
        timeReminders.remove(reminder);
        if (reminder.hasId()) {
            removedTimeReminders.add(reminder);
        }
    }

    /**
     * Starts the place picker with the given request code; if Google Play services is missing or
     * needs repair, only an error toast is shown.
     */
    private void startPlacePicker(int requestCode) {
        try {
            com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder builder = new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder();
            Intent placeIntent = builder.build(activity);
            activity.startActivityForResult(placeIntent, requestCode);
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException ex) {
            Toast.makeText(activity,
                    R.string.location_reminder_error,
                    Toast.LENGTH_SHORT).show();
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException ex) {
            Toast.makeText(activity,
                    R.string.location_reminder_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All-day presets: the due day at 9:00, the day before at 18:00 and the week before at 9:00.
     * Each button adds its reminder unless an identical one exists and then closes the reminder
     * dialog.
     */
    private void showTimeReminderOptions(View view) {
        // Set up the all day reminder options
        ((TextView)view.findViewById(R.id.txt_day_of)).setText(
                TimeReminder.formatDescription(activity,
                        0,
                        TimeUnit.toValue(TimeUnit.TIME_UNIT_DAYS),
                        9,
                        0));

        ((TextView)view.findViewById(R.id.txt_day_before)).setText(
                TimeReminder.formatDescription(activity,
                        1,
                        TimeUnit.toValue(TimeUnit.TIME_UNIT_DAYS),
                        18,
                        0));

        ((TextView)view.findViewById(R.id.txt_week_before)).setText(
                TimeReminder.formatDescription(activity,
                        1,
                        TimeUnit.toValue(TimeUnit.TIME_UNIT_WEEKS),
                        9,
                        0));

        view.findViewById(R.id.btn_day_of).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int unit = TimeUnit.toValue(TimeUnit.TIME_UNIT_DAYS);
                if (!hasTimeReminder(0, unit, 9, 0)) {
                    TimeReminderBuilder builder = new TimeReminderBuilder(0, unit);
                    builder.withHour(9);
                    builder.withMinute(0);

                    TimeReminder reminder = builder.build();
                    timeReminders.add(reminder);

                    refreshReminderViews();
                }
                else {
                    Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                }
                reminderDialog.dismiss();
            }

        });
        view.findViewById(R.id.btn_day_before).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int unit = TimeUnit.toValue(TimeUnit.TIME_UNIT_DAYS);
                if (!hasTimeReminder(1, unit, 18, 0)) {
                    TimeReminderBuilder builder = new TimeReminderBuilder(1, unit);
                    builder.withHour(18);
                    builder.withMinute(0);

                    TimeReminder reminder = builder.build();
                    timeReminders.add(reminder);

                    refreshReminderViews();
                }
                else {
                    Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                }
                reminderDialog.dismiss();
            }

        });

        view.findViewById(R.id.btn_week_before).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int unit = TimeUnit.toValue(TimeUnit.TIME_UNIT_WEEKS);
                if (!hasTimeReminder(1, unit, 9, 0)) {
                    TimeReminderBuilder builder = new TimeReminderBuilder(1, unit);
                    builder.withHour(9);
                    builder.withMinute(0);

                    TimeReminder reminder = builder.build();
                    timeReminders.add(reminder);

                    refreshReminderViews();
                }
                else {
                    Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                }
                reminderDialog.dismiss();
            }

        });

        view.findViewById(R.id.btn_custom_time_allday).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                reminderDialog.dismiss();
                showTimeReminderDialog(null);
            }

        });
    }

    /**
     * Wires every section and button to its handler; the note sections first record how far the
     * screen must slide.
     */
    private void setupSectionClicks() {
        addReminderSection.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onAddReminder(v);
            }

        });

        View btnAddReminderAnother = reminderSection.findViewById(R.id.btn_reminder_add_another);
        btnAddReminderAnother.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onAddReminder(v);
            }

        });

        addImageSection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onAddImageClick(view);
            }

        });

        addAudioSection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onAddAudioClick(view);
            }

        });

        audioSection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onPlayAudio(view);
            }

        });

        categorySection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showQuadrantPicker(view);
            }

        });
        
        listSection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCategoryPicker(view);
            }

        });

        removeImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onRemoveImage(view);
            }

        });

        removeAudioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onRemoveAudio(view);
            }

        });

        newTaskImageContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onAddImageClick(view);
            }

        });

        addNoteSection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Slide distance is the section's screen top minus the status bar height, negated;
                // e.g. a top at 900 px with a 60 px status bar gives -840, moving the section up
                // to just below the status bar.
                int loc[] = new int[2];
                addNoteSection.getLocationOnScreen(loc);

                animationTranslation = -(loc[1] - DeviceUtils.getStatusBarHeight(activity));

                openNoteEditor(animationTranslation, noteContent);
            }

        });

        noteSection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int loc[] = new int[2];
                noteSection.getLocationOnScreen(loc);

                animationTranslation = -(loc[1] - DeviceUtils.getStatusBarHeight(activity));

                openNoteEditor(animationTranslation, noteContent);
            }

        });

        removeNoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onRemoveNote(view);
            }

        });

        addDueSection.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onAddDueDate(v);
            }

        });

        dueDateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(v);
            }

        });

        dueTimeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePicker(v);
            }

        });

        dueRepeatButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showRepeatDialog(v);
            }

        });

        removeDueDateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onRemoveDueDate(v);
            }

        });

    }

    /**
     * Timed presets are offsets before the due time: 0, 10 and 30 minutes and 1 hour, with hour
     * and minute NO_TIME since no clock time is fixed.
     */
    private void setupTimeOptions(View view) {
        // Set up the time reminder options

        ((TextView)view.findViewById(R.id.txt_10_minutes_before)).setText(
                activity.getResources().getQuantityString(R.plurals.time_reminder_minutes_before_due, 10, 10));

        ((TextView)view.findViewById(R.id.txt_30_minutes_before)).setText(
                activity.getResources().getQuantityString(R.plurals.time_reminder_minutes_before_due, 30, 30));

        ((TextView)view.findViewById(R.id.txt_1_hour_before)).setText(
                activity.getResources().getQuantityString(R.plurals.time_reminder_hours_before_due, 1, 1));

        view.findViewById(R.id.btn_when_due).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int unit = TimeUnit.toValue(TimeUnit.TIME_UNIT_MINUTES);

                if (!hasTimeReminder(0, unit, TimeReminder.NO_TIME, TimeReminder.NO_TIME)) {
                    TimeReminder reminder = new TimeReminderBuilder(0, unit).build();
                    timeReminders.add(reminder);

                    refreshReminderViews();
                }
                else {
                    Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                }
                reminderDialog.dismiss();
            }

        });
        view.findViewById(R.id.btn_10_minutes_before).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int unit = TimeUnit.toValue(TimeUnit.TIME_UNIT_MINUTES);

                if (!hasTimeReminder(10, unit, TimeReminder.NO_TIME, TimeReminder.NO_TIME)) {
                    TimeReminder reminder = new TimeReminderBuilder(10, unit).build();
                    timeReminders.add(reminder);

                    refreshReminderViews();
                }
                else {
                    Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                }
                reminderDialog.dismiss();
            }

        });

        view.findViewById(R.id.btn_30_minutes_before).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int unit = TimeUnit.toValue(TimeUnit.TIME_UNIT_MINUTES);

                if (!hasTimeReminder(30, unit, TimeReminder.NO_TIME, TimeReminder.NO_TIME)) {
                    TimeReminder reminder = new TimeReminderBuilder(30, unit).build();
                    timeReminders.add(reminder);

                    refreshReminderViews();
                }
                else {
                    Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                }
                reminderDialog.dismiss();
            }

        });

        view.findViewById(R.id.btn_1_hour_before).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int unit = TimeUnit.toValue(TimeUnit.TIME_UNIT_HOURS);

                if (!hasTimeReminder(1, unit, TimeReminder.NO_TIME, TimeReminder.NO_TIME)) {
                    TimeReminder reminder = new TimeReminderBuilder(1, unit).build();
                    timeReminders.add(reminder);

                    refreshReminderViews();
                }
                else {
                    Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                }
                reminderDialog.dismiss();
            }

        });

        view.findViewById(R.id.btn_custom_time).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                reminderDialog.dismiss();
                showTimeReminderDialog(null);
            }

        });
    }

    /**
     * Shows the note text when there is any; null or empty shows the add-note section instead.
     */
    private void refreshNoteDisplay() {
        if (noteContent != null && noteContent.length() > 0) {
            noteText.setText(noteContent);
            addNoteSection.setVisibility(View.GONE);
            noteSection.setVisibility(View.VISIBLE);
        }
        else {
            addNoteSection.setVisibility(View.VISIBLE);
            noteSection.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the editor state to the database. When editing it updates the stored task, its
     * reminders, alarms and geofences, and deletes files the save replaced. For a new task it
     * inserts the row, its reminders, schedules them and positions the task. It returns the saved
     * task, or null when the stored task is missing or a new task has an empty title.
     */
    private Task saveTask() {
        Task task = null;

        String title = titleEdit.getText().toString();

        if (isEditing) {
            // Reads the stored row again instead of reusing the copy from construction, so the
            // comparison below uses the currently stored original due date.
            task = taskDb.getTaskById(taskId);

            if (task != null) {
                long originalDueDate = task.getDateDueOriginal();
                long savedDueDate = dueDate.getTime();

                // Update task info in the task table
                task.setListIndex(needsPlacement() ? -1 : task.getListIndex());
                task.setList(categoryId);
                task.setTitle(title);
                task.setType(quadrant);
                task.setDateDueOriginal(savedDueDate);
                task.setDateUpdated(System.currentTimeMillis());
                task.setImagePath(imageFileName);
                task.setAudioPath(audioFileName);
                task.setAudioText(speechText);
                task.setNotes(noteContent);
                task.setDueAllDay(allDay);
                task.setDueRepeatValue(repeatInterval);
                task.setDueRepeatUnit(AppDefaults.RepeatMode.toCode(repeatType));
                task.setDueRepeatCustom(repeatDays);
                task.setTimeReminderCount(timeReminders.size());
                task.setLocationReminderCount(placeReminders.size());

                // dateDueOriginal keeps the user's chosen date, while dateDue is the next
                // occurrence for repeating tasks.
                boolean hasRepeat = repeatInterval > 0;

                // Set due date to original date if non-repeating
                if (!hasRepeat) {
                    task.setDateDue(savedDueDate);
                }

                // Set due date to next occurrence if the due date or repeat settings changed
                if ((originalDueDate != savedDueDate
                    || savedRepeatInterval != repeatInterval
                    || repeatType != savedRepeatType
                    || savedRepeatDays != repeatDays)
                        && hasRepeat) {
                    task.setDateDue(ReminderViews.nextOccurrence(savedDueDate,
                            Calendar.getInstance().getTimeInMillis(),
                            repeatInterval,
                            repeatType,
                            repeatDays));
                }

                taskDb.updateTaskRow(task);

                // Find and remove any replaced image file
                deleteReplacedImage();
                deleteReplacedAudio();

                if (needsPlacement()) {
                    taskDb.moveTaskInList(task, quadrant, categoryId);
                }

                // Save the place reminders
                List<LocationReminder> addedPlaceReminders = new ArrayList<>();
                // id -1 marks a reminder not yet stored; after insertLocationReminder it has an
                // id, which links it to the task.
                for (LocationReminder reminder : placeReminders) {
                    if (reminder.getId() == -1L) {
                        taskDb.insertLocationReminder(reminder);
                        taskDb.insertTaskLocationReminder(taskId, reminder.getId());
                        addedPlaceReminders.add(reminder);
                    }
                    else {
                        taskDb.updateLocationReminder(reminder);

                        if (reminder.isEnabled()) {
                            addedPlaceReminders.add(reminder);
                        }
                    }
                }

                // Register geofences for new and changed place reminders
                if (addedPlaceReminders.size() > 0) {
                    // Geofences are registered for new reminders and enabled existing ones, but
                    // not for a completed task.
                    if (!task.isCompleted()) {
                        if (useLegacyScheduler) {
                            TaskReminders.addGeofences(activity, addedPlaceReminders);
                        }
                        else {
                            reminderScheduler.addGeofences(addedPlaceReminders);
                            reminderScheduler.refresh();
                        }
                    }
                }

                // Remove any place reminders if needed
                for (int i = 0; i < removedPlaceReminders.size(); ++i) {
                    LocationReminder reminder = removedPlaceReminders.get(i);

                    taskDb.deleteLocationReminder(reminder);
                    taskDb.deleteTaskLinksForLocation(reminder.getId());
                }

                // Update geofences if necessary
                if (removedPlaceReminders.size() > 0) {
                    if (useLegacyScheduler) {
                        TaskReminders.removeGeofences(activity, removedPlaceReminders);
                    }
                    else {
                        reminderScheduler.queueRemovals(removedPlaceReminders);
                        reminderScheduler.unregisterGeofences();
                    }
                }

                // Update time reminders
                for (TimeReminder reminder : timeReminders) {

                    if (reminder.getId() == -1) {
                        taskDb.insertTimeReminder(reminder);
                        taskDb.insertTaskTimeReminder(taskId, reminder.getId());
                    }
                    else {
                        taskDb.updateTimeReminder(reminder);
                    }

                    // Every time reminder is rescheduled against the stored due date unless the
                    // task is completed.
                    if (!task.isCompleted()) {
                        AlarmScheduler.scheduleReminder(activity, task.getId(), task.getDateDue(), reminder);
                    }
                }

                // Remove time reminders if necessary
                for (TimeReminder reminder : removedTimeReminders) {
                    taskDb.deleteTimeReminder(reminder);
                    taskDb.deleteTaskLinksForTimeReminder(reminder.getId());
                    AlarmScheduler.cancelReminder(activity, task.getId(), reminder);
                }
            }
        }
        else {
            // An empty title saves nothing and the method returns null.
            if (title.length() > 0) {
                boolean placeInList = needsPlacement();
                // A task that needs placement is inserted with index -1 and then moved; otherwise
                // it goes in at 0 and is moved to the top of its loaded list.
                int listIndex = placeInList ? -1 : 0;

                TaskBuilder builder = new TaskBuilder(title, quadrant, categoryId, listIndex, System.currentTimeMillis(), false);
                builder
                        .withDateDueOriginal(dueDate.getTime())
                        .withImagePath(imageFileName)
                        .withAudioPath(audioFileName)
                        .withAudioText(speechText)
                        .withNotes(noteContent)
                        .withDueAllDay(allDay)
                        .withDueRepeatValue(repeatInterval)
                        .withDueRepeatUnit(AppDefaults.RepeatMode.toCode(repeatType))
                        .withDueRepeatCustom(repeatDays)
                        .withTimeReminderCount(timeReminders.size())
                        .withLocationReminderCount(placeReminders.size());

                if (repeatInterval > 0) {
                    builder.withDateDue(ReminderViews.nextOccurrence(dueDate.getTime(),
                            Calendar.getInstance().getTimeInMillis(),
                            repeatInterval,
                            repeatType,
                            repeatDays));
                }
                else {
                    builder.withDateDue(dueDate.getTime());
                }
                Task newTask = builder.build();

                task = taskDb.insertTaskRow(newTask);
                // taskId now holds the new id so the reminder links below and later getTaskId
                // calls use it.
                taskId = task.getId();

                // Save the place reminders
                for (int i = 0; i < placeReminders.size(); ++i) {
                    LocationReminder reminder = placeReminders.get(i);

                    taskDb.insertLocationReminder(reminder);
                    taskDb.insertTaskLocationReminder(taskId, reminder.getId());
                }

                // Save the time reminders
                for (int i = 0; i < timeReminders.size(); ++i) {
                    TimeReminder reminder = timeReminders.get(i);

                    taskDb.insertTimeReminder(reminder);
                    taskDb.insertTaskTimeReminder(taskId, reminder.getId());
                }

                // Schedule the alarms
                AlarmScheduler.scheduleReminders(activity, task.getId(), task.getDateDue(), timeReminders);

                // Schedule the geofences
                if (placeReminders.size() > 0) {
                    if (useLegacyScheduler) {
                        TaskReminders.addGeofences(activity, placeReminders);
                    }
                    else {
                        reminderScheduler.addGeofences(placeReminders);
                        reminderScheduler.refresh();
                    }
                }

                if (placeInList) {
                    taskDb.moveTaskInList(task, quadrant, categoryId);
                }
                else {
                    // Otherwise the target list is loaded and the task moved to its top.
                    taskDb.loadTasks(task.getType(), task.getList());
                    taskDb.moveTaskToTop(task);
                }
            }
        }

        return task;
    }

    /**
     * Starts the place picker with placeRequestCode when fine location is granted or the OS is
     * older than M; otherwise requests it with permission code 3, which onPermissionResult maps
     * back to startPlacePicker.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showPermissionRationale(R.string.str_permission_fine_location_title,
                            R.string.str_permission_fine_location_message,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            3);
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            3);
                }
            }
            else {
                startPlacePicker(placeRequestCode);
            }
        }
        else {
            startPlacePicker(placeRequestCode);
        }
    }

    /**
     * Counts one free place-reminder use and shows what is left; e.g. 4 stored uses become 5 and
     * the message reports 0 left.
     */
    private void showLocationsLeftSnackbar() {
        // Count this location use and show how many are left before an upgrade is needed

        upgradeLimits.setProLocationUses(upgradeLimits.getProLocationUses() + 1);

        int locationsLeft = 5 - upgradeLimits.getProLocationUses();
        String message = activity.getResources().getQuantityString(R.plurals.upgrade_locations_left, locationsLeft, locationsLeft);

        Snackbar.make(coordinatorLayout,
                message, 5000)
                .setActionTextColor(0xff00ffff)
                .setDuration(5000)
                .setAction(activity.getResources().getString(R.string.upgrade_entice_link), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, UpgradeActivity.class);
                        activity.startActivity(intent);
                    }

                })
                .show();
    }

    /**
     * Free location quota gate, same pattern as checkImageQuota: below 5 uses continue to the
     * permission check and count the use when a place is returned; otherwise show the upgrade
     * prompt and reset the checked flag.
     */
    private void checkLocationQuota() {
        int uses = upgradeLimits.getProLocationUses();

        locationUpgradeChecked = true;
        locationUpgradePending = false;

        if (uses < 5) {
            locationUpgradePending = true;
            requestLocationPermission();
        }
        else if (uses >= 5) {
            locationUpgradeChecked = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.pro_icon_24dp);
            builder.setTitle(activity.getResources().getString(R.string.upgrade_entice_bold));
            builder.setMessage(activity.getResources().getString(R.string.upgrade_location_entice));
            builder.setPositiveButton(R.string.upgrade_entice_link, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(activity, UpgradeActivity.class);
                    activity.startActivity(intent);
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Counts one free recording use and shows the remainder, same as the image snackbar.
     */
    private void showRecordingsLeftSnackbar() {
        // Count this recording and show how many are left before an upgrade is needed

        upgradeLimits.setProAudioUses(upgradeLimits.getProAudioUses() + 1);

        int recordingsLeft = 5 - upgradeLimits.getProAudioUses();
        String message = activity.getResources().getQuantityString(R.plurals.upgrade_recordings_left, recordingsLeft, recordingsLeft);

        Snackbar.make(coordinatorLayout,
                message, 5000)
                .setActionTextColor(0xff00ffff)
                .setDuration(5000)
                .setAction(activity.getResources().getString(R.string.upgrade_entice_link), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, UpgradeActivity.class);
                        activity.startActivity(intent);
                    }

                })
                .show();
    }

    /**
     * Free recording quota gate, same pattern as checkImageQuota, continuing to the microphone
     * permission check.
     */
    private void checkRecordingQuota() {
        int uses = upgradeLimits.getProAudioUses();

        audioUpgradeChecked = true;
        audioUpgradePending = false;

        if (uses < 5) {
            audioUpgradePending = true;
            checkAudioPermission();
        }
        else if (uses >= 5) {
            audioUpgradeChecked = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.pro_icon_24dp);
            builder.setTitle(activity.getResources().getString(R.string.upgrade_entice_bold));
            builder.setMessage(activity.getString(R.string.upgrade_audio_entice));
            builder.setPositiveButton(R.string.upgrade_entice_link, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(activity, UpgradeActivity.class);
                    activity.startActivity(intent);
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
    
    
    /**
     * Runnable started on its own thread in onPrepared; it moves the progress bar every 50 ms
     * until stop() is called.
     */
    private class AudioProgressUpdater implements Runnable {
        private AtomicBoolean stopRequested = new AtomicBoolean(false);

        /**
         * synchronized, so it waits for any progress update already under way before returning.
         */
        public synchronized void stop() {
            stopRequested.set(true);
        }

        @Override
        public void run() {
            while (!stopRequested.get()) {
                // The player is read under the lock stop() takes, after checking the flag again,
                // so once stop() returns the released player is no longer read.
                synchronized (this) {
                    if (stopRequested.get()) {
                        break;
                    }
                    // Progress is position over duration scaled to the bar maximum; e.g. 1500 ms
                    // of 6000 ms with a maximum of 100 gives 25.
                    float progress = (float)mediaPlayer.getCurrentPosition() / (float)mediaPlayer.getDuration();
                    audioProgressBar.setProgress((int)Math.floor(progress * (float) audioProgressBar.getMax()));
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Redraws every section from the working fields; the host calls it after construction because
     * the constructor fills fields but not the sections.
     */
    public void refreshViews() {
        
        setQuadrantLabel(category, quadrant);
        setQuadrantIcon(quadrant);
        applyQuadrantColors(color, colorAccent);
        setHintForQuadrant(quadrant);
        refreshDueViews();
        refreshReminderViews();
        refreshImageViews();
        refreshAudioViews();
        refreshNoteDisplay();
    }

    /**
     * Runs only when the quadrant really changes: it relabels, rehints and recolours from the list
     * theme, then tells the host. Quadrant 0 to 3 map to the theme's upper-left, upper-right,
     * lower-left and lower-right colours.
     */
    @Override
    public void onCategorySelected(int selectedQuadrant) {
        if (quadrant != selectedQuadrant) {
            quadrant = selectedQuadrant;

            setQuadrantLabel(this.category, quadrant);

            setHintForQuadrant(quadrant);
            setQuadrantIcon(quadrant);

            QuadrantColors quadrantColors = ThemeManager.loadTheme(activity, this.category.getTheme());
            switch (quadrant) {
                case 0:
                    color = quadrantColors.getUpperLeftColor();
                    colorAccent = quadrantColors.getUpperLeftAccent();
                    break;
                case 1:
                    color = quadrantColors.getUpperRightColor();
                    colorAccent = quadrantColors.getUpperRightAccent();
                    break;
                case 2:
                    color = quadrantColors.getLowerLeftColor();
                    colorAccent = quadrantColors.getLowerLeftAccent();
                    break;
                case 3:
                    color = quadrantColors.getLowerRightColor();
                    colorAccent = quadrantColors.getLowerRightAccent();
                    break;
                default:
                    break;
            }

            applyQuadrantColors(color, colorAccent);

            if (listener != null) {
                listener.onQuadrantChanged(this.category, quadrant);
            }
        }
    }
    
    /**
     * Tints every section title and icon with the colour and the audio bar with the accent; the
     * status bar is tinted only on Lollipop and later, and only when the collapsing toolbar
     * exists.
     */
    public void applyQuadrantColors(int color, int accent) {
        transitionBackground.setBackgroundColor(color);
        if (collapsingToolbar != null) {
            collapsingToolbar.setBackgroundColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(color);
            }
        }

        // Add due date
        ((TextView)addDueSection.findViewById(R.id.add_due_text)).setTextColor(color);
        ((ImageView)addDueSection.findViewById(R.id.add_due_image)).setColorFilter(color);
        
        // Due section
        ((TextView)dueSection.findViewById(R.id.due_text)).setTextColor(color);
        ((ImageView)dueSection.findViewById(R.id.due_image)).setColorFilter(color);

        // Add reminders
        ((TextView)addReminderSection.findViewById(R.id.notification_text)).setTextColor(color);
        ((ImageView)addReminderSection.findViewById(R.id.notification_image)).setColorFilter(color);

        // Reminders
        ((TextView)reminderSection.findViewById(R.id.reminder_text)).setTextColor(color);
        ((ImageView)reminderSection.findViewById(R.id.reminder_image)).setColorFilter(color);

        // Add image
        addImageIcon.setColorFilter(color);
        addImageText.setTextColor(color);

        // Image section
        ((TextView)imageSection.findViewById(R.id.image_title)).setTextColor(color);
        ((ImageView)imageSection.findViewById(R.id.image_image)).setColorFilter(color);

        // Add audio section
        ((TextView)addAudioSection.findViewById(R.id.audio_add_text)).setTextColor(color);
        ((ImageView)addAudioSection.findViewById(R.id.audio_add_image)).setColorFilter(color);

        // Audio section
        ((TextView)audioSection.findViewById(R.id.audio_text_title)).setTextColor(color);
        ((ImageView)audioSection.findViewById(R.id.audio_image_play)).setColorFilter(color);
        ((ImageView)audioSection.findViewById(R.id.audio_image_pause)).setColorFilter(color);
        audioProgressBar.getBackground().setColorFilter(accent, PorterDuff.Mode.SRC_IN);

        // Add note section
        ((TextView)addNoteSection.findViewById(R.id.note_add_text)).setTextColor(color);
        ((ImageView)addNoteSection.findViewById(R.id.note_add_image)).setColorFilter(color);

        // Note section
        ((TextView)noteSection.findViewById(R.id.note_text_title)).setTextColor(color);
        ((ImageView)noteSection.findViewById(R.id.note_image)).setColorFilter(color);
    }

    /**
     * Handles results forwarded by the host: 1 camera, 2 gallery, 3 speech, 504 note, 6000 new
     * place reminder, 6001 place change in the open place dialog. Unknown codes are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent dataIntent) {

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Drops the previous unsaved image first, then adopts the capture; the stored
                    // image is kept so a save can still replace it.
                    deletePendingImage();
                    imageFileName = pendingImageName;
                    refreshImageViews();

                    if (imageUpgradePending) {
                        showImagesLeftSnackbar();
                        imageUpgradePending = false;
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled capture deletes the reserved file, leaving the current image
                    // unchanged.
                    discardPendingImage();
                }
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Discard any previously pending image
                    deletePendingImage();

                    Uri source = dataIntent.getData();
                    InputStream is = null;
                    try {
                        is = activity.getContentResolver().openInputStream(source);
                    }
                    catch (java.io.IOException ex) {
                    }

                    // createImageFile also sets imageFileName, so the copy becomes the current
                    // image; the content is copied in 1 KB chunks into app storage.
                    File destination = createImageFile();

                    if (destination != null && is != null) {
                        try {
                            OutputStream os = new FileOutputStream(destination);
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                            }
                            os.close();
                            is.close();
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    refreshImageViews();

                    if (imageUpgradePending) {
                        showImagesLeftSnackbar();
                        imageUpgradePending = false;
                    }
                }
                break;

            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // The first recognizer result is used as the transcript; the recorded audio is
                    // only present when the recognizer returned a data URI.
                    ArrayList<String> thingsYouSaid = dataIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    speechText = thingsYouSaid.get(0);
                    audioText.setText(speechText);

                    Uri audioUri = dataIntent.getData();
                    if (audioUri != null) {
                        InputStream inputStream = null;
                        ContentResolver cr = activity.getContentResolver();

                        try {
                            inputStream = cr.openInputStream(audioUri);
                        }
                        catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                        }

                        // createAudioFile sets audioFileName, so the copied recording becomes the
                        // current audio.
                        File audioFile = createAudioFile();

                        if (audioFile != null && inputStream != null) {
                            try {
                                OutputStream os = new FileOutputStream(audioFile);
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = inputStream.read(buffer)) > 0) {
                                    os.write(buffer, 0, length);
                                }
                                os.close();
                                inputStream.close();
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        refreshAudioViews();
                        if (audioUpgradePending) {
                            showRecordingsLeftSnackbar();
                            audioUpgradePending = false;
                        }
                    }
                }
                break;

            case 504:
                // The note comes back as a CharSequence extra and replaces noteContent; the inline
                // copy then fades out while the screen slides back.
                if (dataIntent != null && dataIntent.hasExtra("com.lanvovik.ike.newtask.noteactivity.TASK_TEXT")) {
                    String taskText = dataIntent.getCharSequenceExtra("com.lanvovik.ike.newtask.noteactivity.TASK_TEXT").toString();

                    if (taskText != null) {
                        noteContent = taskText;

                        refreshNoteDisplay();

                        if (transitionView != null && inlineNoteView != null) {
                            float animationTranslation = dataIntent.getFloatExtra("com.lanvovik.ike.newtask.noteactivity.ANIMATION_TRANSLATION", 0f);

                            PropertyValuesHolder pvhTransition1 = PropertyValuesHolder.ofFloat("translationY", animationTranslation);
                            PropertyValuesHolder pvhTransition2 = PropertyValuesHolder.ofFloat("translationY", 0f);
                            ObjectAnimator transitionAnimation = ObjectAnimator.ofPropertyValuesHolder(transitionView, pvhTransition1, pvhTransition2);
                            transitionAnimation.setDuration(350L);
                            transitionAnimation.addListener(new AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Once the reverse slide ends, the doubled height from
                                    // openNoteEditor is replaced by MATCH_PARENT and the inline
                                    // copy is hidden.
                                    transitionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                    inlineNoteView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                            });

                            transitionAnimation.start();

                            inlineNoteView.setVisibility(View.VISIBLE);
                            inlineNoteIcon.setColorFilter(color);
                            inlineNoteTitle.setTextColor(color);
                            inlineNoteSeparator.setBackgroundColor(color);
                            inlineNoteEdit.setText("");
                            if (noteContent != null) {
                                inlineNoteEdit.append(noteContent);
                            }

                            PropertyValuesHolder pvhNote1 = PropertyValuesHolder.ofFloat("alpha", 1f);
                            PropertyValuesHolder pvhNote2 = PropertyValuesHolder.ofFloat("alpha", 0f);
                            final ObjectAnimator noteAnimation = ObjectAnimator.ofPropertyValuesHolder(inlineNoteView, pvhNote1, pvhNote2);
                            noteAnimation.setDuration(350L);
                            noteAnimation.start();
                        }
                    }
                }
                break;
            case 6000:
                if (resultCode == Activity.RESULT_OK) {
                    com.google.android.gms.location.places.Place place = com.google.android.gms.location.places.ui.PlacePicker.getPlace(activity, dataIntent);

                    // A new reminder is added only if none has the same type and place id; the
                    // quota use is counted whether or not it was a duplicate.
                    if (!hasPlaceReminder(placeReminderType, place.getId())) {
                        LocationReminder reminder = new LocationReminderBuilder(place.getId(),
                                place.getName().toString(),
                                place.getAddress().toString(),
                                place.getPhoneNumber().toString(),
                                place.getLatLng().latitude,
                                place.getLatLng().longitude,
                                System.currentTimeMillis(),
                                placeReminderType).build();

                        // Add the new reminder
                        placeReminders.add(reminder);

                        refreshReminderViews();
                    }
                    else {
                        Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                    }

                    if (locationUpgradePending) {
                        showLocationsLeftSnackbar();
                        locationUpgradePending = false;
                    }
                }
                else if (resultCode == 2) {
                    // Place picker reported an error
                    Toast.makeText(activity,
                            R.string.location_reminder_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case 6001:
                if (resultCode == Activity.RESULT_OK) {
                    com.google.android.gms.location.places.Place place = com.google.android.gms.location.places.ui.PlacePicker.getPlace(activity, dataIntent);
                    // Only the scratch fields change here; the reminder itself is updated when the
                    // place dialog's Save is pressed.
                    placeId = place.getId();
                    placeName = place.getName().toString();
                    placeAddress = place.getAddress().toString();
                    placePhone = place.getPhoneNumber().toString();
                    placeLatitude = place.getLatLng().latitude;
                    placeLongitude = place.getLatLng().longitude;

                    refreshLocationDialog();
                }
                else if (resultCode == 2) {
                    // Place picker reported an error
                    Toast.makeText(activity,
                            R.string.location_reminder_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Explains the permission and, on OK, requests it with the same request code, so
     * onPermissionResult continues the original action; Cancel drops it.
     */
    public void showPermissionRationale(int messageResId, int messageBodyId, final String permission, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(activity.getResources().getString(messageResId));
        builder.setMessage(activity.getResources().getString(messageBodyId));
        builder.setPositiveButton(activity.getResources().getString(R.string.str_okay), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                android.support.v4.app.ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        requestCode);
            }

        });
        builder.setNegativeButton(activity.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        });

        AlertDialog rationaleDialog = builder.create();
        rationaleDialog.show();
    }

    /**
     * Continues the action that needed the permission: 1 camera, 2 speech input, 3 place picker, 4
     * gallery. A denial or an empty result does nothing.
     */
    public void onPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                return;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSpeechInput();
                }
                return;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPlacePicker(placeRequestCode);
                }
                return;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                return;
        }
    }

    /**
     * Sets a timed due date at the next quarter hour strictly after now with seconds cleared, e.g.
     * 10:07:42 gives 15 - 7 = 8 minutes, then 10:15:00, and 10:15 gives 10:30. It also clears the
     * repeat rule and applies the default reminders.
     */
    public void onAddDueDate(View v) {
        // Default the due date to the next quarter hour
        calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int adjustMinutes = ((minute / 15) + 1) * 15 - minute;
        long adjustMilliseconds = adjustMinutes * 60 * 1000;
        long date = calendar.getTimeInMillis() + adjustMilliseconds;
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dueDate.setTime(calendar.getTimeInMillis());
        allDay = false;

        repeatInterval = 0;
        repeatType = RepeatMode.REPEAT_NONE;
        repeatDays = 0;

        refreshReminderDefaults();
        refreshDueViews();
    }
    
    /**
     * Adopts the chosen list and keeps the quadrant, recolouring from the new list's theme; a null
     * item is ignored.
     */
    @Override
    public void onListSelected(ListInfo item) {
        if (item != null) {
            category = item;
            categoryId = category.getId();

            listTitle.setText(category.getTitle());
            setQuadrantLabel(category, quadrant);

            QuadrantColors quadrantColors = ThemeManager.loadTheme(activity, category.getTheme());
            switch (quadrant) {
                case 0:
                    color = quadrantColors.getUpperLeftColor();
                    colorAccent = quadrantColors.getUpperLeftAccent();
                    break;
                case 1:
                    color = quadrantColors.getUpperRightColor();
                    colorAccent = quadrantColors.getUpperRightAccent();
                    break;
                case 2:
                    color = quadrantColors.getLowerLeftColor();
                    colorAccent = quadrantColors.getLowerLeftAccent();
                    break;
                case 3:
                    color = quadrantColors.getLowerRightColor();
                    colorAccent = quadrantColors.getLowerRightAccent();
                    break;
                default:
                    break;
            }
            applyQuadrantColors(color, colorAccent);

            if (listener != null) {
                listener.onQuadrantChanged(category, quadrant);
            }
        }
    }

    /**
     * Uses the list's custom title for the quadrant when it is non-empty, otherwise the built-in
     * quadrant name; an unknown quadrant shows an empty label.
     */
    public void setQuadrantLabel(ListInfo category, int quadrant) {
        String quadrantTitle = "";
        
        switch (quadrant) {
            case 0:
                quadrantTitle = ((category.getQuadrantUlTitle() != null && category.getQuadrantUlTitle().length() > 0)
                        ? category.getQuadrantUlTitle() : activity.getResources().getString(R.string.quadrant_focus));
                break;
            case 1:
                quadrantTitle = ((category.getQuadrantUrTitle() != null && category.getQuadrantUrTitle().length() > 0)
                        ? category.getQuadrantUrTitle() : activity.getResources().getString(R.string.quadrant_goals));
                break;
            case 2:
                quadrantTitle = ((category.getQuadrantLlTitle() != null && category.getQuadrantLlTitle().length() > 0)
                        ? category.getQuadrantLlTitle() : activity.getResources().getString(R.string.quadrant_busywork));
                break;
            case 3:
                quadrantTitle = ((category.getQuadrantLrTitle() != null && category.getQuadrantLrTitle().length() > 0)
                        ? category.getQuadrantLrTitle() : activity.getResources().getString(R.string.quadrant_backburner));
                break;
            default:
                break;
        }
        categoryTitle.setText(quadrantTitle);
    }

    /**
     * Clearing and then appending leaves the cursor after the new text.
     */
    public void setTitleText(String text) {
        if (titleEdit != null) {
            titleEdit.setText("");
            titleEdit.append(text);
        }
    }

    /**
     * Stops any playing audio and deletes images and recordings added in this session; files
     * stored with the task are kept.
     */
    public void discardUnsavedMedia() {
        if (audioPlaying && mediaPlayer != null) {
            audioProgressUpdater.stop();

            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        deletePendingImage();
        deletePendingAudio();
    }
    
    /**
     * Shows a random example title for the quadrant as the hint, seeded from the clock so it
     * differs between openings.
     */
    public void setHintForQuadrant(int quadrant) {
        Random rng = new Random(System.currentTimeMillis());

        switch (quadrant) {
            case 0:
                String[] ulExamples = activity.getResources().getStringArray(R.array.ul_examples);
                titleEdit.setHint(ulExamples[rng.nextInt(ulExamples.length)]);
                break;
            case 1:
                String[] urExamples = activity.getResources().getStringArray(R.array.ur_examples);
                titleEdit.setHint(urExamples[rng.nextInt(urExamples.length)]);
                break;
            case 2:
                String[] llExamples = activity.getResources().getStringArray(R.array.ll_examples);
                titleEdit.setHint(llExamples[rng.nextInt(llExamples.length)]);
                break;
            case 3:
                String[] lrExamples = activity.getResources().getStringArray(R.array.lr_examples);
                titleEdit.setHint(lrExamples[rng.nextInt(lrExamples.length)]);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the date picker with the shared calendar's date; setting a date keeps the calendar's
     * time fields and copies the result into dueDate.
     */
    public void showDatePicker(View date) {
        // Fall back to %s when a localized date format string has a mismatched conversion
        ContextWrapper localeWrapped = new ContextWrapper(activity) {

            private Resources localizedResources;

            @Override
            public Resources getResources() {
                Resources res = super.getResources();

                if (localizedResources == null) {
                    localizedResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {

                        @Override
                        public String getString(int id, Object... formatArgs) {
                            try {
                                return super.getString(id, formatArgs);
                            }
                            catch (IllegalFormatConversionException ifce) {
                                String fmt = super.getString(id).replaceAll("%" + ifce.getConversion(), "%s");
                                return String.format(getConfiguration().locale, fmt, formatArgs);
                            }
                        }

                    };
                }

                return localizedResources;
            }
        };

        DatePickerDialog datePicker = new DatePickerDialog(localeWrapped, R.style.DialogStyle, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);

                dueDate.setTime(calendar.getTimeInMillis());

                refreshDueViews();
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePicker.show();
    }
    
    /**
     * Lets the host set the note directly and redraw the note section.
     */
    public void setTaskNote(String noteText) {
        noteContent = noteText;
        refreshNoteDisplay();
    }

    /**
     * Refreshes the task, quadrant and list from the database; originalQuadrant and
     * initialCategoryId stay as they were, so needsPlacement still compares with the values from
     * construction.
     */
    public void loadTask() {
        if (taskId != -1L) {
            task = taskDb.getTaskById(taskId);
            quadrant = task.getType();
            categoryId = task.getList();
        }
    }

    /**
     * Picks one of four quadrant icons; an unknown quadrant leaves the icon unchanged.
     */
    public void setQuadrantIcon(int quadrant) {
        switch (quadrant) {
            case 0:
                categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification_ul_icon));
                break;
            case 1:
                categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification_ur_icon));
                break;
            case 2:
                categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification_ll_icon));
                break;
            case 3:
                categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification_lr_icon));
                break;
            default:
                break;
        }
    }
    
    /**
     * Opens the time picker at the calendar's time, or at the next quarter hour from now when the
     * task is all-day, e.g. 14:52 gives 60 - 52 = 8 minutes and 15:00.
     */
    public void showTimePicker(View view) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        if (allDay) {
            // Suggest the next quarter hour from now
            Calendar tmp = Calendar.getInstance();
            int tmpMinute = tmp.get(Calendar.MINUTE);
            int adjustMinute = ((tmpMinute / 15) + 1) * 15;
            minute = adjustMinute - tmpMinute;
            long newTime = tmp.getTimeInMillis() + minute * 60000;
            tmp.setTimeInMillis(newTime);
            hour = tmp.get(Calendar.HOUR_OF_DAY);
            minute = tmp.get(Calendar.MINUTE);
        }

        OnTimeSetListener timeListener = null;
        TimePickerDialog time = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timeListener = new OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Log.d("Time Set", "test");

                    // A switch from all-day to timed re-applies the default reminders, since the
                    // two modes use different default sets.
                    boolean lastAllDay = allDay;

                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    dueDate.setTime(calendar.getTimeInMillis());

                    allDay = false;

                    if (lastAllDay != allDay) {
                        refreshReminderDefaults();
                    }

                    refreshDueViews();
                }

            };
            time = new TimePickerDialog(activity, R.style.DialogStyle, timeListener, hour, minute, DateFormat.is24HourFormat(activity));
        }
        else {
            // Older pickers may report the time more than once
            timePickDone = false;
            timeListener = new OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    if (!timePickDone) {
                        boolean lastAllDay = allDay;

                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        dueDate.setTime(calendar.getTimeInMillis());

                        allDay = false;

                        if (lastAllDay != allDay) {
                            refreshReminderDefaults();
                        }

                        refreshDueViews();
                    }

                    timePickDone = true;
                }

            };
            time = new TimePickerDialog(activity, R.style.DialogStyle, timeListener, hour, minute, DateFormat.is24HourFormat(activity));

        }
        // All day sets the time to the calendar maxima, 23:59:59.999, so the due time is the end
        // of the chosen day. It also sets timePickDone so the older listener ignores any time
        // reported after this button.
        time.setButton(DialogInterface.BUTTON_NEUTRAL,
                activity.getResources().getString(R.string.reminder_all_day),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timePickDone = true;

                        boolean lastAllDay = allDay;

                        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
                        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));

                        dueDate.setTime(calendar.getTimeInMillis());

                        allDay = true;

                        if (lastAllDay != allDay) {
                            refreshReminderDefaults();
                        }

                        refreshDueViews();
                    }

                });
        time.setTitle("");
        time.show();
    }
    
    /**
     * Offers no repeat, the every-1 presets and a custom option; each preset clears the weekday
     * mask and closes the dialog, and the current choice is highlighted with the quadrant colour.
     */
    public void showRepeatDialog(View view) {
        TextView selectedOption = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View repeatView = activity.getLayoutInflater().inflate(R.layout.dialog_repeat, null);

        builder.setView(repeatView);
        builder.setTitle("");
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.show();

        final View btnNoRepeatView = repeatView.findViewById(R.id.btn_no_repeat);

        btnNoRepeatView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                repeatInterval = 0;
                repeatType = RepeatMode.REPEAT_NONE;
                repeatDays = 0;

                refreshDueViews();
            }

        });

        final View everyDayView = repeatView.findViewById(R.id.btn_repeat_every_day);
        everyDayView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                repeatInterval = 1;
                repeatType = RepeatMode.REPEAT_EVERY_DAY;
                repeatDays = 0;

                refreshDueViews();
            }

        });

        final View everyWeekView = repeatView.findViewById(R.id.btn_repeat_every_week);
        everyWeekView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                repeatInterval = 1;
                repeatType = RepeatMode.REPEAT_EVERY_WEEK;
                repeatDays = 0;

                refreshDueViews();
            }

        });

        final View everyMonthView = repeatView.findViewById(R.id.btn_repeat_every_month);
        everyMonthView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                repeatInterval = 1;
                repeatType = RepeatMode.REPEAT_EVERY_MONTH;
                repeatDays = 0;

                refreshDueViews();
            }

        });

        final View everyYearView = repeatView.findViewById(R.id.btn_repeat_every_year);
        everyYearView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                repeatInterval = 1;
                repeatType = RepeatMode.REPEAT_EVERY_YEAR;
                repeatDays = 0;

                refreshDueViews();
            }

        });

        View btnCustomRepeatView = repeatView.findViewById(R.id.btn_repeat_custom);
        btnCustomRepeatView.findViewById(R.id.btn_repeat_custom).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onCustomRepeatClick(view);
                dialog.dismiss();
            }

        });

        // A rule counts as custom when its interval is above 1, or when it is weekly with weekdays
        // chosen; e.g. every 2 days or weekly with one day set highlights Custom.
        if (repeatType == RepeatMode.REPEAT_NONE) {
            selectedOption = (TextView)btnNoRepeatView.findViewById(R.id.txt_no_repeat);
        }
        else if (repeatType == RepeatMode.REPEAT_EVERY_DAY) {
            if (repeatInterval > 1) {
                selectedOption = (TextView)btnCustomRepeatView.findViewById(R.id.txt_repeat_custom);
            }
            else {
                selectedOption = (TextView)everyDayView.findViewById(R.id.txt_repeat_every_day);
            }
        }
        else if (repeatType == RepeatMode.REPEAT_EVERY_WEEK) {
            if (repeatInterval > 1 || repeatDays > 0) {
                selectedOption = (TextView)btnCustomRepeatView.findViewById(R.id.txt_repeat_custom);
            }
            else {
                selectedOption = (TextView)everyWeekView.findViewById(R.id.txt_repeat_every_week);
            }
        }
        else if (repeatType == RepeatMode.REPEAT_EVERY_MONTH) {
            if (repeatInterval > 1) {
                selectedOption = (TextView)btnCustomRepeatView.findViewById(R.id.txt_repeat_custom);
            }
            else {
                selectedOption = (TextView)everyMonthView.findViewById(R.id.txt_repeat_every_month);
            }
        }
        else if (repeatType == RepeatMode.REPEAT_EVERY_YEAR) {
            if (repeatInterval > 1) {
                selectedOption = (TextView)btnCustomRepeatView.findViewById(R.id.txt_repeat_custom);
            }
            else {
                selectedOption = (TextView)everyYearView.findViewById(R.id.txt_repeat_every_year);
            }
        }

        if (selectedOption != null) {
            selectedOption.setTextColor(color);
        }
    }
    
    /**
     * True for a new task, or when the quadrant or list differs from the values at construction;
     * saveTask then gives the task index -1 and moves it in its list.
     */
    public boolean needsPlacement() {
        return (wasNewTask && !isEditing)
                || (quadrant != originalQuadrant)
                || (initialCategoryId != categoryId);
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void onCustomRepeatClick(View v) {
        showCustomRepeatDialog();
    }

    public ListInfo getCategory() {
        return category;
    }

    public void onAddReminder(View v) {
        showReminderDialog();
    }

    public int getQuadrant() {
        return quadrant;
    }

    /**
     * Deletes the current image unless it is stored with the task (a save then removes that one)
     * and redraws the image section.
     */
    public void onRemoveImage(View view) {
        deletePendingImage();
        imageFileName = null;
        refreshImageViews();
    }

    public int getOriginalQuadrant() {
        return originalQuadrant;
    }

    /**
     * Stops and releases any player before deleting the recording, then clears the file and
     * transcript so a new recording can be made.
     */
    public void onRemoveAudio(View view) {
        if (mediaPlayer != null) {
            audioProgressUpdater.stop();

            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();

            audioPlaying = false;
            audioProgressBar.setProgress(0);
            mediaPlayer = null;
        }

        deletePendingAudio();

        audioFileName = null;
        speechText = null;
        refreshAudioViews();
    }

    public long getTaskId() {
        return taskId;
    }

    /**
     * Clears the due date, its repeat rule and all time reminders (stored ones are queued for
     * deletion), since time reminders depend on a due date.
     */
    public void onRemoveDueDate(View v) {
        dueDate.setTime(0);
        allDay = false;

        repeatInterval = 0;
        repeatType = RepeatMode.REPEAT_NONE;
        repeatDays = 0;

        while (timeReminders.size() > 0) {
            removeTimeReminder(timeReminders.get(0));
        }

        refreshDueViews();
        refreshReminderViews();
    }

    public int getColor() {
        return color;
    }

    public void onRemoveNote(View v) {
        noteContent = null;
        refreshNoteDisplay();
    }

    /**
     * Shows the due section with relative day, time or "all day", and repeat text when a due date
     * is set; the repeat text is greyed while there is no repeat.
     */
    public void refreshDueViews() {
        if (dueDate.getTime() > 0) {
            addDueSection.setVisibility(View.GONE);
            dueSection.setVisibility(View.VISIBLE);

            TextView dateText = (TextView)dueSection.findViewById(R.id.due_date_text);
            TextView timeText = (TextView)dueSection.findViewById(R.id.due_time_text);
            TextView repeatText = (TextView)dueSection.findViewById(R.id.due_repeat_text);

            if (dateText != null) {
                String relativeDay = ReminderViews.getRelativeDayLabel(activity, dueDate.getTime());
                if (relativeDay != null) {
                    dateText.setText(relativeDay);
                }
            }
            if (timeText != null) {
                if (allDay) {
                    timeText.setText(activity.getResources().getString(R.string.reminder_all_day));
                }
                else {
                    timeText.setText(android.text.format.DateFormat.getTimeFormat(activity).format(dueDate.getTime()));
                }
            }
            
            if (repeatText != null) {
                repeatText.setText(describeRepeat(activity, repeatType, repeatInterval, repeatDays));
                
                ImageView dueImage = (ImageView)dueSection.findViewById(R.id.due_repeat_img);
                View dueSeparator = dueSection.findViewById(R.id.due_repeat_separator);
                if (repeatType == RepeatMode.REPEAT_NONE) {
                    int textColor = activity.getResources().getColor(R.color.taskColorValueNotSet);
                    repeatText.setTextColor(textColor);
                    dueImage.setColorFilter(textColor);
                    dueSeparator.setBackgroundColor(textColor);
                }
                else {
                    int textColor = activity.getResources().getColor(R.color.taskColorValueSet);
                    repeatText.setTextColor(textColor);
                    dueImage.setColorFilter(textColor);
                    dueSeparator.setBackgroundColor(textColor);
                }
            }
        }
        else {
            addDueSection.setVisibility(View.VISIBLE);
            dueSection.setVisibility(View.GONE);
        }
        
    }

    /**
     * Skips the quota check for pro users and for those who already passed it in this session.
     */
    public void onAddImageClick(View v) {
        if (upgradeLimits.isProEnabled() || imageUpgradeChecked) {
            showAddImageDialog();
        }
        else {
            checkImageQuota();
        }
    }

    /**
     * Reuses one row view per reminder, adding or removing rows to match the count, and binds
     * sorted time reminders first and place reminders after them. Click and remove listeners are
     * attached again on each call and capture the reminder now at that row; the add-another button
     * is hidden at 5 reminders.
     */
    public void refreshReminderViews() {
        int timeRemindersCount = timeReminders.size();
        int placeRemindersCount = placeReminders.size();
        int totalRemindersCount = timeRemindersCount + placeRemindersCount;

        // Rows are inflated straight into the layout; the loop count is the difference between the
        // total and the rows present.
        if (remindersLayout.getChildCount() < totalRemindersCount) {
            for (int i = remindersLayout.getChildCount(); i < totalRemindersCount; ++i) {
                LayoutInflater.from(activity).inflate(R.layout.task_reminder_row, remindersLayout, true);
            }
        }
        else if (remindersLayout.getChildCount() > timeReminders.size()) {
            for (int i = remindersLayout.getChildCount(); i > totalRemindersCount; --i) {
                remindersLayout.removeViewAt(i - 1);
            }
        }

        if (totalRemindersCount > 0) {
            addReminderSection.setVisibility(View.GONE);
            reminderSection.setVisibility(View.VISIBLE);

            View addAnotherView = reminderSection.findViewById(R.id.btn_reminder_add_another);
            if (totalRemindersCount < 5) {
                addAnotherView.setVisibility(View.VISIBLE);
            }
            else {
                addAnotherView.setVisibility(View.GONE);
            }
        }
        else {
            addReminderSection.setVisibility(View.VISIBLE);
            reminderSection.setVisibility(View.GONE);
        }

        if (timeReminders.size() > 0) {
            TimeReminder.sort(timeReminders);

            int rowIdx = 0;
            for (int i = 0; i < timeReminders.size(); ++i) {
                final TimeReminder reminder = timeReminders.get(i);

                if (rowIdx >= remindersLayout.getChildCount()) {
                    break;
                }

                View row = remindersLayout.getChildAt(rowIdx++);
                TextView rowText = (TextView)row.findViewById(R.id.reminder_text);
                ImageView rowImage = (ImageView)row.findViewById(R.id.reminder_image);

                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showTimeReminderDialog(reminder);
                    }

                });

                row.findViewById(R.id.btn_remove).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        removeTimeReminder(reminder);
                        refreshReminderViews();
                    }

                });

                rowText.setText(reminder.getDescription(activity));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rowImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_access_alarm_black_24dp, null));
                }
                else {
                    rowImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.ic_access_alarm_black_24dp));
                }
            }
        }

        if (placeReminders.size() > 0) {
            LocationReminder.sort(placeReminders);

            // Place rows start right after the time rows, so their index is offset by the number
            // of time reminders.
            int rowIdx = timeReminders.size();
            for (int i = 0; i < placeReminders.size(); ++i) {
                final LocationReminder reminder = placeReminders.get(i);

                if (rowIdx >= remindersLayout.getChildCount()) {
                    break;
                }

                View row = remindersLayout.getChildAt(rowIdx++);
                TextView rowText = (TextView)row.findViewById(R.id.reminder_text);
                ImageView rowImage = (ImageView)row.findViewById(R.id.reminder_image);

                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showPlaceReminderDialog(reminder);
                    }

                });

                row.findViewById(R.id.btn_remove).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        removePlaceReminder(reminder);
                        refreshReminderViews();
                    }

                });

                rowText.setText(reminder.getName());
                int drawableLoc = 0;

                if (reminder.getType() == ReminderType.toValue(ReminderType.PLACE_REMINDER_TYPE_LEAVING)) {
                    drawableLoc = R.drawable.ic_location_leave_24px;
                }
                else {
                    drawableLoc = R.drawable.ic_location_arrive_24px;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rowImage.setImageDrawable(activity.getResources().getDrawable(drawableLoc, null));
                }
                else {
                    rowImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, drawableLoc));
                }
            }
        }

    }

    /**
     * Closes the choice dialog, then needs CAMERA on Android M and later; permission code 1 leads
     * back to launchCamera once granted.
     */
    public void onTakePhoto(View v) {
        photoChoiceDialog.cancel();
        photoChoiceDialog = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    showPermissionRationale(R.string.str_permission_camera_title,
                            R.string.str_permission_camera_message,
                            Manifest.permission.CAMERA,
                            1);
                }
                else {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA},
                            1);
                }
            }
            else {
                launchCamera();
            }
        }
        else {
            launchCamera();
        }
    }

    /**
     * Shows the image section and loads a preview when an image is attached; otherwise clears the
     * view and shows the add-image section.
     */
    public void refreshImageViews() {
        if (imageFileName != null && imageFileName.length() > 0) {
            addImageSection.setVisibility(View.GONE);
            imageSection.setVisibility(View.VISIBLE);

            loadImagePreview(imageFileName, newTaskImageView);
        }
        else {
            newTaskImageView.setImageBitmap(null);

            addImageSection.setVisibility(View.VISIBLE);
            imageSection.setVisibility(View.GONE);
        }
    }
    
    /**
     * Closes the choice dialog, then needs READ_EXTERNAL_STORAGE on Android M and later;
     * permission code 4 leads back to pickImage once granted.
     */
    public void onChooseImage(View v) {
        photoChoiceDialog.cancel();
        photoChoiceDialog = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionRationale(R.string.str_permission_read_external_storage_title,
                            R.string.str_permission_read_external_storage_message,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            4);
                }
                else {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            4);
                }
            }
            else {
                pickImage();
            }
        }
        else {
            pickImage();
        }
    }
    
    /**
     * Swaps play and pause icons to match audioPlaying and shows the transcript; without audio it
     * shows the add-audio section and resets the progress bar.
     */
    public void refreshAudioViews() {
        if (audioFileName != null && audioFileName.length() > 0) {
            if (audioPlaying) {
                audioPauseIcon.setVisibility(View.VISIBLE);
                audioPlayIcon.setVisibility(View.INVISIBLE);
            }
            else {
                audioPauseIcon.setVisibility(View.INVISIBLE);
                audioPlayIcon.setVisibility(View.VISIBLE);
            }

            audioText.setText(String.format(activity.getResources().getString(R.string.task_audio_text), speechText));

            addAudioSection.setVisibility(View.GONE);
            audioSection.setVisibility(View.VISIBLE);
        }
        else {
            addAudioSection.setVisibility(View.VISIBLE);
            audioSection.setVisibility(View.GONE);
            audioProgressBar.setProgress(0);
        }
    }

    /**
     * Toggles playback. A paused player resumes; with no player, one is built from the file in
     * files/audio, and any failure releases it and redraws the section.
     */
    public void onPlayAudio(View v) {
        if (audioPlaying) {
            audioPlaying = false;

            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }

            audioPlayIcon.setVisibility(View.VISIBLE);
            audioPauseIcon.setVisibility(View.INVISIBLE);
        }
        else {
            audioPlayIcon.setVisibility(View.INVISIBLE);
            audioPauseIcon.setVisibility(View.VISIBLE);

            if (mediaPlayer != null) {
                audioPlaying = true;

                mediaPlayer.start();
            }
            else {
                File storageDir = new File(activity.getFilesDir(), "audio");
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                File currentFile = new File(storageDir, audioFileName);

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(currentFile);
                }
                catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    refreshAudioViews();
                    return;
                }
                mediaPlayer = new MediaPlayer();
                try {
                    // The data source is taken from the open file's descriptor, so the stream can
                    // be closed right after.
                    mediaPlayer.setDataSource(fis.getFD());
                    fis.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    refreshAudioViews();
                    return;
                }
                try {
                    mediaPlayer.prepare();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    refreshAudioViews();
                    return;
                }

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                ViewCompat.animate(audioProgressBar).scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).start();
                                mp.start();
                                audioPlaying = true;

                                audioProgressUpdater = new AudioProgressUpdater();
                                new Thread(audioProgressUpdater).start();

                                refreshAudioViews();
                            }

                        });

                        // At the end the player is stopped, reset and released, the bar is filled
                        // and shrunk away, and the player field is cleared so the next tap builds
                        // a new one.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                audioProgressUpdater.stop();

                                mp.stop();
                                mp.reset();
                                mp.release();

                                audioProgressBar.setProgress(audioProgressBar.getMax());
                                ViewCompat.animate(audioProgressBar).scaleX(0f).scaleY(0f).setInterpolator(new AnticipateInterpolator()).start();

                                audioPlaying = false;
                                refreshAudioViews();

                                mediaPlayer = null;
                            }

                        });
            }
        }
    }
    
    /**
     * Skips the quota check for pro users and for those who already passed it in this session.
     */
    public void onAddAudioClick(View v) {
        if (upgradeLimits.isProEnabled() || audioUpgradeChecked) {
            checkAudioPermission();
        }
        else {
            checkRecordingQuota();
        }
    }

    /**
     * For an existing task it compares the editor with a fresh copy of the stored row; an empty
     * title counts as no change, and any enabled reminder counts as one. For a new task any title
     * text counts.
     */
    public boolean hasUnsavedChanges() {
        boolean unsavedChanges = false;
        
        if (isEditing) {
            Task checkTask = taskDb.getTaskById(taskId);

            
            if (checkTask != null) {
                String title = titleEdit.getText().toString();

                // Each pair of negated tests joined by && is a null-safe inequality: it is true
                // only when the two values are neither both null nor equal.
                unsavedChanges = title.length() > 0
                        && (!title.equals(checkTask.getTitle())
                        || dueDate.getTime() != checkTask.getDateDueOriginal()
                        || allDay != checkTask.isDueAllDay()
                        || repeatInterval != checkTask.getDueRepeatValue()
                        || RepeatMode.toCode(repeatType) != checkTask.getDueRepeatUnit()
                        || repeatDays != checkTask.getDueRepeatCustom()
                        || placeReminders.size() != checkTask.getLocationReminderCount()
                        || hasActivePlaceReminder()
                        || hasActiveTimeReminder()
                        || timeReminders.size() != checkTask.getTimeReminderCount()
                        || !(noteContent == null && checkTask.getNotes() == null)
                        && !(noteContent != null && checkTask.getNotes() != null
                        && noteContent.equals(checkTask.getNotes()))
                        || !(audioFileName == null && checkTask.getAudioPath() == null)
                        && !(audioFileName != null && checkTask.getAudioPath() != null
                        && audioFileName.equals(checkTask.getAudioPath()))
                        || !(imageFileName == null && checkTask.getImagePath() == null)
                        && !(imageFileName != null && checkTask.getImagePath() != null
                        && imageFileName.equals(checkTask.getImagePath())));
            }
        }
        else {
            unsavedChanges = titleEdit.getText().toString().length() > 0;
        }

        return unsavedChanges;
    }
    
    /**
     * Opens a chooser over the image gallery; the picked image comes back as request code 2 and is
     * copied into app storage.
     */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent,
                activity.getResources().getString(R.string.task_image_select_file)),
                2);
    }

    /**
     * Opens the quadrant picker for the current list; the choice arrives in onCategorySelected.
     */
    public void showQuadrantPicker(View v) {
        CategoryDialog categoryList = new CategoryDialog(activity, this, R.style.PriorityDialog, category, quadrant);
        categoryList.setCancelable(true);
        categoryList.show();
    }

    /**
     * Starts speech recognition only while no recording is attached, asking for the audio as well
     * as the text; the result comes back as request code 3. Without a recognizer an error toast is
     * shown.
     */
    public void startSpeechInput() {
        if (audioFileName == null || audioFileName.length() == 0) {
            try {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getResources().getString(R.string.task_speech_recognizer_prompt));
                intent.putExtra("android.speech.extra.GET_AUDIO_FORMAT", "audio/AMR");
                intent.putExtra("android.speech.extra.GET_AUDIO", true);
                activity.startActivityForResult(intent, 3);
            }
            catch (ActivityNotFoundException ex) {
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.task_speech_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Opens the list picker; the choice arrives in onListSelected.
     */
    public void showCategoryPicker(View v) {
        ListDialog listPicker = new ListDialog(activity, this, R.style.PriorityDialog, category);
        listPicker.setCancelable(true);
        listPicker.show();
    }

    /**
     * An empty title shows the error text, focuses the field and tints it red, returning null;
     * otherwise the task is saved and any playing audio is stopped and released.
     */
    public Task validateAndSave() {
        Task result = null;

        if (titleEdit.getText().toString().length() == 0) {
            if (errorText != null) {
                errorText.setVisibility(View.VISIBLE);
            }
            titleEdit.requestFocus();
            titleEdit.getBackground().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        }
        else {
            result = saveTask();

            if (audioPlaying && mediaPlayer != null) {
                audioProgressUpdater.stop();

                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        }

        return result;
    }

    /**
     * Callbacks to the host for title edits, focus changes, and quadrant or list changes.
     */
    public interface TaskEditListener {

        public void onTitleTextChanged(EditText v);
        public void onQuadrantChanged(ListInfo category, int quadrant);
        public void onTitleFocusChanged(boolean focused);

    }

}
