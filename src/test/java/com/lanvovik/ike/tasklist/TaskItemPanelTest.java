/*
 * Robolectric tests of the bottom-sheet panel that a tapped row opens on TaskListActivity: its
 * text and icons, the location and audio sections, the edit intent to NewTaskActivity, and the
 * snooze offered when a notification opens the screen. Tests put tasks and their reminders
 * straight into TaskDatabase and write image and audio files under the app's files directory.
 * Robolectric's MediaPlayer and DataSource shadows are steered so that playback either works or
 * fails on demand. Each test opens the screen through TaskItemScreen, then taps, idles the main
 * looper and checks view visibility and text.
 */
package com.lanvovik.ike.tasklist;

import static com.lanvovik.ike.tasklist.TaskItemScreen.app;
import static com.lanvovik.ike.tasklist.TaskItemScreen.defaultList;
import static com.lanvovik.ike.tasklist.TaskItemScreen.idle;
import static com.lanvovik.ike.tasklist.TaskItemScreen.open;
import static com.lanvovik.ike.tasklist.TaskItemScreen.openFromTile;
import static com.lanvovik.ike.tasklist.TaskItemScreen.row;
import static com.lanvovik.ike.tasklist.TaskItemScreen.tap;
import static com.lanvovik.ike.tasklist.TaskItemScreen.tapAt;
import static com.lanvovik.ike.tasklist.TaskItemScreen.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.components.alarm.AlarmService;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.newtask.NewTaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The task panel of the quadrant screen: the details of a tapped task, its edit button, and the
 * snooze offered when a reminder notification opens the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskItemScreen.BitmapTextureView.class)
public class TaskItemPanelTest {

    /**
     * Both fields are set before each test; the list comes from defaultList, so LaunchActivity has
     * already run.
     */
    private TaskDatabase db;
    private long list;

    @Before
    public void setUp() {
        list = defaultList();
        db = new TaskDatabase(app());
        // Players refuse calls made in a wrong state, as a device's do.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /**
     * Looks the TextView up inside the given view, which may be the panel, a section of it or one
     * address row, rather than across the whole activity.
     */
    private static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void tapShowsTheTaskDetails() {
        // Notes, a repeat value, a due date an hour out and one linked time reminder, but no
        // location reminder. The row therefore shows the note and time icons and hides the
        // location icon.
        Task task = db.insertTaskRow(new Task.TaskBuilder("Buy paint", 0, list, 0, 1000L, false)
                .withNotes("White, two litres").withDueRepeatValue(1)
                .withDateDue(System.currentTimeMillis() + 3600000L).withTimeReminderCount(1).build());
        TimeReminder reminder = db.insertTimeReminder(new TimeReminder.TimeReminderBuilder(0, 0).build());
        db.insertTaskTimeReminder(task.getId(), reminder.getId());
        TaskListActivity activity = openFromTile();
        TaskListAdapter.TaskViewHolder holder = row(activity, 0);
        assertEquals("Buy paint", holder.title.getText().toString());
        assertEquals(View.VISIBLE, holder.noteIcon.getVisibility());
        assertEquals(View.VISIBLE, holder.timeIcon.getVisibility());
        assertEquals(View.GONE, holder.locationIcon.getVisibility());

        tap(activity, 0);

        View panel = activity.findViewById(R.id.bottom_sheet);
        assertTrue(activity.getBottomSheet().isExpanded());
        assertEquals("Buy paint", text(panel, R.id.task_title));
        assertEquals("White, two litres", text(panel, R.id.note_text));
        // The panel's reminder line must match the reminder's own description, so both use one
        // format.
        assertEquals(reminder.getDescription(activity), text(panel, R.id.time_reminders_text));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.subtitle_text).getVisibility());
        assertTrue(text(panel, R.id.header_text).length() > 0);
        View actions = activity.findViewById(R.id.task_action_panel);
        // Opened from the tile rather than a notification, the panel shows complete. Snooze is
        // INVISIBLE rather than GONE, so it still takes up its space.
        assertEquals(View.VISIBLE, actions.findViewById(R.id.complete_layout).getVisibility());
        assertEquals(View.INVISIBLE, actions.findViewById(R.id.snooze_layout).getVisibility());

        panel.findViewById(R.id.task_edit_button).performClick();

        // The edit button starts NewTaskActivity for a result. The task id and the edit flag
        // travel as string extras, "true" included, so they must be read as strings.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewTaskActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(String.valueOf(task.getId()), edit.getStringExtra("com.lanvovik.ike.editid"));
        assertEquals("true", edit.getStringExtra("com.lanvovik.ike.edit"));
    }

    @Test
    public void imageAudioAndPlaceShowInTheRowAndThePanel() throws Exception {
        // Writes an 8x8 PNG and an empty audio file into the images and audio folders under the
        // app's files directory. The task stores only the bare file names, so the panel has to
        // find them there.
        File images = new File(app().getFilesDir(), "images");
        images.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(images, "fence.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File audio = new File(app().getFilesDir(), "audio");
        audio.mkdirs();
        new FileOutputStream(new File(audio, "fence.3gp")).close();
        Task task = db.insertTaskRow(new Task.TaskBuilder("Paint the fence", 0, list, 0, 1000L, false)
                .withImagePath("fence.png").withAudioPath("fence.3gp").withAudioText("green paint")
                .withLocationReminderCount(1).build());
        // One place linked to the task; only its name is checked, in the first row of the leaving
        // section.
        LocationReminder place = db.insertLocationReminder(new LocationReminder.LocationReminderBuilder(
                "p1", "Hardware store", "1 Main Street", "", 51.5, -0.1, 1000L, 1).build());
        db.insertTaskLocationReminder(task.getId(), place.getId());
        // Every data source reports a length of 3000 ms, so the empty audio file can be prepared
        // and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        TaskListActivity activity = openFromTile();
        TaskListAdapter.TaskViewHolder holder = row(activity, 0);
        // With an image and audio, the row uses view type 1 and shows the audio buttons and the
        // location icon.
        assertEquals(1, holder.getItemViewType());
        assertEquals(View.VISIBLE, holder.audioButtons.getVisibility());
        assertEquals(View.VISIBLE, holder.locationIcon.getVisibility());

        // A tap in the row's corner, beside the audio buttons, opens the task as one on the title does.
        tapAt(activity, activity.getRecyclerView().getWidth() - 4, holder.itemView.getBottom() - 4);
        assertEquals(View.VISIBLE, holder.playIcon.getVisibility());

        View panel = activity.findViewById(R.id.bottom_sheet);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.section_location_leave).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.section_location_arrive).getVisibility());
        ViewGroup leaving = panel.findViewById(R.id.location_leave_addresses);
        assertEquals("Hardware store", text(leaving.getChildAt(0), R.id.address_text));
        assertEquals(View.GONE, leaving.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.task_background_image).getVisibility());
        View audioSection = panel.findViewById(R.id.section_audio);
        assertEquals("\u201Cgreen paint\u201D", text(audioSection, R.id.audio_text));

        // The first click starts playback, and 100 ms of idling lets it begin so pause shows; the
        // second click pauses at once and play returns.
        audioSection.performClick();
        idle(100);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.audio_image_pause).getVisibility());
        audioSection.performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.audio_image_play).getVisibility());
        // Once hide() has released the player, a tap plays the audio afresh.
        activity.getBottomSheet().hide();
        // The player is shadowed to refuse calls in a wrong state, so showing pause here means a
        // new player was made and started.
        audioSection.performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.audio_image_pause).getVisibility());
    }

    /** Audio whose file is missing or cannot be read leaves play shown, in the row and the panel. */
    @Test
    public void audioThatCannotBeReadLeavesPlayShown() throws Exception {
        // gone.3gp has no file at all, while bad.3gp exists but is empty.
        File audio = new File(app().getFilesDir(), "audio");
        audio.mkdirs();
        new FileOutputStream(new File(audio, "bad.3gp")).close();
        // Every open file is named "bad", and the player cannot read it.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd.valid() ? "bad" : "closed");
        // Any data source keyed "bad" now throws an IOException when it is set on a player.
        ShadowMediaPlayer.addException(DataSource.toDataSource("bad"), new IOException("unreadable"));
        // Both tasks go into the loop: row 0 points at the missing file, row 1 at the unreadable
        // one.
        String[] files = {"gone.3gp", "bad.3gp"};
        for (int i = 0; i < 2; i++) {
            db.insertTaskRow(new Task.TaskBuilder(files[i], 0, list, i, 1000L, false)
                    .withAudioPath(files[i]).withAudioText("notes").build());
        }
        TaskListActivity activity = openFromTile();
        View panel = activity.findViewById(R.id.bottom_sheet);
        for (int i = 0; i < 2; i++) {
            TaskListAdapter.TaskViewHolder holder = row(activity, i);
            // Tapping the row's own play icon must leave play shown after the failure.
            tapOn(activity, holder.playIcon);
            assertEquals(View.VISIBLE, holder.playIcon.getVisibility());
            tap(activity, i);
            panel.findViewById(R.id.section_audio).performClick();
            idle(100);
            assertEquals(View.VISIBLE, panel.findViewById(R.id.audio_image_play).getVisibility());
            // Dismissing the panel and idling a second closes it before the next row is tapped.
            activity.getBottomSheet().dismiss();
            idle(1000);
        }
    }

    @Test
    public void snoozeFromTheNotificationSchedulesTheAlarm() {
        // Due now, as when its reminder has just fired.
        Task task = db.insertTaskRow(new Task.TaskBuilder("Take pills", 0, list, 0, 1000L, false)
                .withDateDue(System.currentTimeMillis()).build());
        // the screen as the reminder notification of AlarmService opens it
        Intent intent = new Intent(app(), TaskListActivity.class)
                .putExtra("com.lanvovik.ike.listid", list)
                .putExtra("com.lanvovik.ike.tasktype", 0)
                .putExtra("com.lanvovik.ike.viewid", task.getId())
                .putExtra("com.lanvovik.ike.viewid.alarmid", 7)
                .putExtra("com.lanvovik.ike.viewid.fromnotification", true);
        // The extras name the list, the quadrant, the task to show and an alarm id of 7. The panel
        // opens on that task with snooze in place of its usual state.
        TaskListActivity activity = open(intent);
        View actions = activity.findViewById(R.id.task_action_panel);
        assertEquals(View.VISIBLE, actions.findViewById(R.id.snooze_layout).getVisibility());

        // Taken before the click, so the trigger time can be bounded on both sides.
        long before = System.currentTimeMillis();
        actions.findViewById(R.id.snooze_layout).performClick();
        idle(500);

        // Keeps the last scheduled alarm that targets AlarmService; the test treats it as the
        // snooze.
        ShadowAlarmManager.ScheduledAlarm snooze = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            if (AlarmService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                snooze = alarm;
            }
        }
        // ten minutes, the default snooze time
        assertTrue(snooze.getTriggerAtMs() >= before + 600000L && snooze.getTriggerAtMs() <= System.currentTimeMillis() + 600000L);
        Intent fired = shadowOf(snooze.operation).getSavedIntent();
        // The task id arrives as the first element of a long array, and the alarm id comes back
        // unchanged.
        assertEquals(task.getId(), fired.getLongArrayExtra("TASK_ID")[0]);
        assertEquals(7, fired.getIntExtra("ALARM_ID", -1));
        // Snoozing also closes the panel.
        assertTrue(!activity.getBottomSheet().isExpanded());
    }
}
