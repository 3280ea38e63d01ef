/*
 * Drives NewTaskActivity, the task editor, opened either from the task list or from a hand-built
 * intent. It checks what the editor stores: the task row, its time and place reminders, the alarm
 * and geofence, the note, the image, the repeat settings and the result extras. It also checks
 * that the editor refuses an empty title and asks for the upgrade once free uses run out. Helpers
 * click views inside the activity or the latest dialog, answer activities started for a result,
 * and serve a small PNG from a content URI, and each one idles the main looper so posted work
 * finishes before the next check. setUp adds one list, grants location, audio and storage
 * permissions, and reports a camera.
 */
package com.lanvovik.ike.newtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.tasklist.TaskListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Adding and editing a task on the editor screen, and the rules the editor keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTaskActivityTest {

    private Application app;
    /**
     * Every task in these tests belongs to this one list, whose id is placed in each intent.
     */
    private ListInfo list;
    private TaskDatabase tasks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        list = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build());
        tasks = new TaskDatabase(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /**
     * quadrant chooses the list's quadrant to show. viewId is the task that the edit button opens,
     * or -1 when the test only adds a task.
     */
    private TaskListActivity openList(int quadrant, long viewId) {
        Intent intent = new Intent(app, TaskListActivity.class)
                .putExtra("com.lanvovik.ike.listid", list.getId())
                .putExtra("com.lanvovik.ike.tasktype", quadrant)
                .putExtra("com.lanvovik.ike.viewid", viewId);
        TaskListActivity activity = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
        // Idling lets the list load its tasks and lay out its rows before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the task list's rows. */
    private static String rows(TaskListActivity activity) {
        RecyclerView view = (RecyclerView) activity.findViewById(R.id.task_list_view);
        StringBuilder texts = new StringBuilder();
        // Only rows already laid out as children of the view are read, which covers every task for
        // the few tasks these tests use.
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.append(((TextView) view.getChildAt(i).findViewById(R.id.task_list_title)).getText()).append(';');
        }
        return texts.toString();
    }

    /** The editor as the task list opens it: the extras tasktype, edit and editid are strings. */
    private NewTaskActivity open(int quadrant, long editId) {
        Intent intent = new Intent(app, NewTaskActivity.class);
        intent.putExtra("com.lanvovik.ike.tasktype", String.valueOf(quadrant));
        // The edit flag is derived from editId: -1 gives the string false, and any other id gives
        // true.
        intent.putExtra("com.lanvovik.ike.edit", String.valueOf(editId != -1));
        intent.putExtra("com.lanvovik.ike.editid", String.valueOf(editId));
        // The location is sent as a float extra, unlike the three string extras.
        intent.putExtra("com.lanvovik.ike.tasklocation", 0f);
        intent.putExtra("com.lanvovik.ike.listid", list.getId());
        return Robolectric.buildActivity(NewTaskActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity that the editor started for a result. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        // This takes the oldest request that has not been answered yet, so answers must follow the
        // order in which the editor started its activities.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri content(String name) {
        Uri uri = Uri.parse("content://test/" + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An 8 by 6 bitmap compressed to PNG provides real image bytes, which the content resolver
        // returns for this URI.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));
        return uri;
    }

    private static Map<?, ?> registeredGeofences() throws Exception {
        Field field = LocationServices.class.getDeclaredField("geofences");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    private Task insertTask(String title, long due) {
        return tasks.insertTaskRow(new Task.TaskBuilder(title, 0, list.getId(), 0, System.currentTimeMillis(), false)
                .withDateDue(due).withDateDueOriginal(due).build());
    }

    @Test
    public void addsTaskWithItsDetailsToItsListAndQuadrant() throws Exception {
        // The list opens on quadrant 2 with no task selected. The intent that the add button
        // starts for a result is reused to build the editor, so the editor receives the same
        // extras the list sends.
        TaskListActivity taskList = openList(2, -1);
        click(taskList, R.id.task_add_button);
        ShadowActivity.IntentForResult add = shadowOf(taskList).getNextStartedActivityForResult();
        NewTaskActivity activity = Robolectric.buildActivity(NewTaskActivity.class, add.intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText)).setText("Buy milk");

        // due at the next quarter hour, reminded when due
        click(activity, R.id.section_add_due);
        // With a due date just set, choosing when due in the reminder dialog creates the
        // zero-value time reminder checked below.
        click(activity, R.id.section_add_reminder);
        clickInDialog(R.id.btn_when_due);

        // reminded on arriving at a place picked in the place picker
        click(activity, R.id.btn_reminder_add_another);
        // Choosing arrive starts the place picker for a result, and answer() replies with the
        // place's id, name, address and coordinates.
        clickInDialog(R.id.btn_location_arrive);
        Intent place = new Intent()
                .putExtra(PlacePicker.EXTRA_PLACE_ID, "shop-1")
                .putExtra(PlacePicker.EXTRA_PLACE_NAME, "Corner shop")
                .putExtra(PlacePicker.EXTRA_PLACE_ADDRESS, "1 High Street")
                .putExtra(PlacePicker.EXTRA_PLACE_LATITUDE, 51.5)
                .putExtra(PlacePicker.EXTRA_PLACE_LONGITUDE, -0.1);
        answer(activity, Activity.RESULT_OK, place);

        // the note is written in the note screen
        click(activity, R.id.section_add_note);
        // click() has already idled the looper, yet the note request can be read only after the
        // clock moves on one second, so the note screen is started with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ShadowActivity.IntentForResult noteRequest = shadowOf(activity).getNextStartedActivityForResult();
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, noteRequest.intent).setup().get();
        ((EditText) note.findViewById(R.id.note_edit_text)).setText("Semi-skimmed");
        note.onBackPressed();
        // Back in the note screen sets its result, and that intent is passed to the editor as the
        // answer to the note request.
        shadowOf(activity).receiveResult(noteRequest.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        assertEquals("Semi-skimmed", ((TextView) activity.findViewById(R.id.note_text)).getText().toString());

        // an image from the gallery, kept in the app's files
        click(activity, R.id.section_add_image);
        clickInDialog(R.id.btn_choose_image);
        // The gallery answer points at the registered PNG, and the stored imagePath must name a
        // file under files/images.
        answer(activity, Activity.RESULT_OK, new Intent().setData(content("photo")));

        click(activity, R.id.btn_add);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A new task has not moved quadrant. The default of true makes a missing extra fail the
        // check.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("task_moved", true));

        // Quadrant 2 of the list must hold exactly one task, the new one.
        List<Task> stored = tasks.loadTasks(2, list.getId());
        assertEquals(1, stored.size());
        Task task = stored.get(0);
        assertEquals("Buy milk", task.getTitle());
        assertEquals("Semi-skimmed", task.getNotes());
        assertTrue(task.getDateDue() > System.currentTimeMillis());
        assertTrue(new File(new File(app.getFilesDir(), "images"), task.getImagePath()).exists());

        List<TimeReminder> timeReminders = tasks.getTimeRemindersForTask(task.getId());
        assertEquals(1, timeReminders.size());
        // The when-due reminder is stored with time value 0, and its alarm fires at the due date
        // itself.
        assertEquals(0, timeReminders.get(0).getTimeValue());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(task.getDateDue(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        List<LocationReminder> places = tasks.getLocationRemindersForTask(task.getId());
        assertEquals(1, places.size());
        assertEquals("shop-1", places.get(0).getPlaceId());
        assertEquals(LocationReminder.ReminderType.toValue(LocationReminder.ReminderType.PLACE_REMINDER_TYPE_ARRIVING),
                places.get(0).getType());
        // The geofence is keyed by the place reminder's id as a string.
        assertTrue(registeredGeofences().containsKey(String.valueOf(places.get(0).getId())));

        // Handing the editor's result back to the task list must reload it, so the new title
        // appears as the only row.
        shadowOf(taskList).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy milk;", rows(taskList));
    }

    @Test
    public void editingSavesTheChangesAndCancelKeepsTheTask() {
        // The task is due one day ahead, with a reminder ten minutes before.
        Task task = insertTask("Old title", System.currentTimeMillis() + 86400000L);
        TimeReminder reminder = tasks.insertTimeReminder(new TimeReminder.TimeReminderBuilder(10,
                TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES)).build());
        tasks.insertTaskTimeReminder(task.getId(), reminder.getId());

        // The list opens on quadrant 0 with this task selected, so the edit button opens the
        // editor on it.
        TaskListActivity taskList = openList(0, task.getId());
        click(taskList, R.id.task_edit_button);
        ShadowActivity.IntentForResult edit = shadowOf(taskList).getNextStartedActivityForResult();

        // cancelled: nothing changes
        NewTaskActivity activity = Robolectric.buildActivity(NewTaskActivity.class, edit.intent).setup().get();
        assertEquals("Old title", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        ((EditText) activity.findViewById(R.id.editText)).setText("Thrown away");
        ((View) activity.findViewById(R.id.linear_layout_reminders)).findViewById(R.id.btn_remove).performClick();
        // Leaving by back after changing the title and removing the reminder must return
        // RESULT_CANCELED and leave the stored task and reminder as they were.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Old title", tasks.getTaskById(task.getId()).getTitle());
        assertEquals(1, tasks.getTimeRemindersForTask(task.getId()).size());

        // saved: new title, moved to the lower right quadrant, reminder removed
        activity = Robolectric.buildActivity(NewTaskActivity.class, edit.intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText)).setText("New title");
        ((View) activity.findViewById(R.id.linear_layout_reminders)).findViewById(R.id.btn_remove).performClick();
        // Item 3 in the category dialog's list moves the task to quadrant 3.
        click(activity, R.id.section_category);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view)).performItemClick(null, 3, 3);
        click(activity, R.id.btn_add);

        Intent result = shadowOf(activity).getResultIntent();
        // A moved task reports its new quadrant and its id, so the task list can drop it from the
        // quadrant it is showing.
        assertTrue(result.getBooleanExtra("task_moved", false));
        assertEquals(3, result.getIntExtra("task_moved_quadrant", -1));
        assertEquals(task.getId(), result.getLongExtra("task_moved_id", -1));
        Task saved = tasks.getTaskById(task.getId());
        assertEquals("New title", saved.getTitle());
        assertEquals(3, saved.getType());
        assertTrue(tasks.getTimeRemindersForTask(task.getId()).isEmpty());

        shadowOf(taskList).receiveResult(edit.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // The task list still shows quadrant 0, which is now empty, while quadrant 3 holds the
        // task.
        assertEquals("", rows(taskList));
        assertEquals(task.getId(), tasks.loadTasks(3, list.getId()).get(0).getId());
    }

    @Test
    public void emptyTitleIsRefusedWithTheErrorText() {
        // A new task whose title was never typed.
        NewTaskActivity activity = open(0, -1);

        click(activity, R.id.btn_add);

        TextView error = (TextView) activity.findViewById(R.id.errorText);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.task_title_error), error.getText().toString());
        // The editor stays open and nothing is stored in the quadrant.
        assertFalse(activity.isFinishing());
        assertTrue(tasks.loadTasks(0, list.getId()).isEmpty());
    }

    @Test
    public void eachRepeatModeStoresItsNextDueDateAfterNow() {
        // Wednesday 15 January 2020, 09:00
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2020, Calendar.JANUARY, 15, 9, 0);
        // buttons, fields and texts share one index. The stored repeat unit must equal that index,
        // and fields[mode] is one step of that repeat mode.
        int[] buttons = {R.id.btn_repeat_every_day, R.id.btn_repeat_every_week,
                R.id.btn_repeat_every_month, R.id.btn_repeat_every_year};
        int[] fields = {Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
        String[] texts = {"Every day", "Every week", "Every month", "Every year"};

        for (int mode = 0; mode < 4; mode++) {
            // Each mode edits a fresh task whose due date lies long in the past, so saving has to
            // roll the due date forward.
            Task task = insertTask("Repeats", start.getTimeInMillis());
            NewTaskActivity activity = open(0, task.getId());
            click(activity, R.id.btn_due_repeat);
            clickInDialog(buttons[mode]);
            assertEquals(texts[mode], ((TextView) activity.findViewById(R.id.due_repeat_text)).getText().toString());
            // now is read before saving, so any due date the save computes must come at or after
            // it.
            long now = System.currentTimeMillis();
            click(activity, R.id.btn_add);

            Task saved = tasks.getTaskById(task.getId());
            // The original due date stays at the start time, and only dateDue moves.
            assertEquals(start.getTimeInMillis(), saved.getDateDueOriginal());
            assertEquals(mode, saved.getDueRepeatUnit());
            assertEquals(1, saved.getDueRepeatValue());
            // the first occurrence after now: one step earlier is already past
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(saved.getDateDue());
            // Together with the check after one step back, this pins the saved date to the first
            // occurrence after now, always at 9:00. For example, for a daily repeat saved at 15:00
            // the date is 9:00 tomorrow, and one step back gives 9:00 today, which has already
            // passed.
            assertTrue(next.getTimeInMillis() >= now);
            assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
            next.add(fields[mode], -1);
            assertTrue(next.getTimeInMillis() < now);
        }
        // weekly on given days reads as its interval and days
        assertEquals("Every 2 weeks on Mon, Thu", NewTaskEditor.describeRepeat(app,
                AppDefaults.RepeatMode.REPEAT_EVERY_WEEK, 2, (1 << 1) | (1 << 4)));
    }

    @Test
    public void playingAMissingRecordingLeavesPlayShown() {
        // The audio path names a file that is never created, so playback has nothing to play.
        Task task = tasks.insertTaskRow(new Task.TaskBuilder("Call the bank", 0, list.getId(), 0, 1000L, false)
                .withAudioPath("gone.3gp").withAudioText("call the bank").build());
        NewTaskActivity activity = open(0, task.getId());

        click(activity, R.id.section_audio);

        // The play control must stay visible after the failed attempt.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_image_play).getVisibility());
    }

    @Test
    public void freeUsesAreCountedAndThenNeedTheUpgrade() {
        PreferenceStore prefs = new PreferenceStore(app);
        // Audio starts one below the limit of five that is checked below, while images and places
        // already sit at it.
        prefs.setProAudioUses(4);
        prefs.setProImageUses(5);
        prefs.setProLocationUses(5);
        NewTaskActivity activity = open(0, -1);

        // the fifth recording is counted when it arrives
        click(activity, R.id.section_add_audio);
        Intent speech = new Intent().setData(content("speech"))
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("call the bank")));
        // The speech answer carries a content URI and the recognised text, and it is counted when
        // it arrives, which raises audio uses from 4 to 5.
        answer(activity, Activity.RESULT_OK, speech);
        assertEquals(5, prefs.getProAudioUses());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.section_audio).getVisibility());

        // past five, each kind asks for the upgrade instead
        activity = open(0, -1);
        // A fresh editor, with all three counters now at 5, must ask for the upgrade for each kind
        // instead of starting it.
        click(activity, R.id.section_add_audio);
        assertUpgradeAsked(R.string.upgrade_audio_entice);
        click(activity, R.id.section_add_image);
        assertUpgradeAsked(R.string.upgrade_image_entice);
        click(activity, R.id.section_add_reminder);
        // Leaving a place is a location reminder, so it runs into the location limit.
        clickInDialog(R.id.btn_location_leave);
        assertUpgradeAsked(R.string.upgrade_location_entice);
    }

    /**
     * Checks that the newest dialog is showing with the given message, then dismisses it so that
     * it does not stay open under the next dialog.
     */
    private void assertUpgradeAsked(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
    }
}
