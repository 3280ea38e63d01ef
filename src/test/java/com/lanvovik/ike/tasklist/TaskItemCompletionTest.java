/*
 * Robolectric tests that drive the quadrant screen through TaskItemScreen's helpers. Each test
 * puts tasks into TaskDatabase under the list LaunchActivity seeds, opens TaskListActivity the way
 * MainActivity's upper-left tile does, then swipes or taps rows and checks both the stored Task
 * and what the row and header show. A swipe is a short drag to the right followed by runEffects,
 * which waits until the row effects and the work they post have finished, so the asserts see the
 * final state. Reminder checks count AlarmManager alarms aimed at AlarmService, and rate-prompt
 * checks read the latest dialog and the PreferenceStore flag. The last two tests build a
 * CompletionViewHolder and a SlideOut directly on a bound row rather than through touches.
 */
package com.lanvovik.ike.tasklist;

import static com.lanvovik.ike.tasklist.TaskItemScreen.app;
import static com.lanvovik.ike.tasklist.TaskItemScreen.defaultList;
import static com.lanvovik.ike.tasklist.TaskItemScreen.drag;
import static com.lanvovik.ike.tasklist.TaskItemScreen.idle;
import static com.lanvovik.ike.tasklist.TaskItemScreen.openFromTile;
import static com.lanvovik.ike.tasklist.TaskItemScreen.row;
import static com.lanvovik.ike.tasklist.TaskItemScreen.runEffects;
import static com.lanvovik.ike.tasklist.TaskItemScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.animation.holder.CompletionViewHolder;
import com.lanvovik.ike.animation.path.SlideOut;
import com.lanvovik.ike.animation.path.TickAnimation;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.alarm.AlarmService;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.render.CompletionState;
import com.lanvovik.ike.render.StateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Completing and uncompleting a task on the quadrant screen: the swipe and the panel's buttons,
 * what is stored, what the row and the header show, the reminders and the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskItemScreen.BitmapTextureView.class)
public class TaskItemCompletionTest {

    /**
     * One hour in milliseconds, used to place due dates around the current time; for example, 48 *
     * HOUR is two days back.
     */
    private static final long HOUR = 3600000L;

    /**
     * Recreated before each test on the test application; every test reads back what the screen
     * stored through it.
     */
    private TaskDatabase db;
    private long list;

    @Before
    public void setUp() {
        // Must run before any insert, because it sets up LaunchActivity and the tasks are attached
        // to the list id it returns.
        list = defaultList();
        db = new TaskDatabase(app());
    }

    /**
     * Inserts an open task into quadrant 0 (the builder's second argument) of the default list at
     * the given list index, with a creation time of 1000 ms. The same due value goes to both
     * withDateDue and withDateDueOriginal. A due of 0 is a task without a due date, and a repeat
     * of 1 makes the task repeating, as the Stretch test relies on.
     */
    private Task add(String title, int index, long due, int repeat) {
        return db.insertTaskRow(new Task.TaskBuilder(title, 0, list, index, 1000L, false)
                .withDateDue(due).withDateDueOriginal(due).withDueRepeatValue(repeat).build());
    }

    /**
     * Header texts are matched with startsWith because only their leading count is asserted.
     */
    private static String text(TaskListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The alarms set to start AlarmService, which posts the reminder notifications. */
    private static int reminderAlarms() {
        // Counts only alarms whose PendingIntent targets AlarmService by class name, so any other
        // alarm the app schedules does not change the result.
        int count = 0;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (AlarmService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves the finger right from the row's middle in three steps, to 1/8, 1/4 and 1/3 of the list
     * width. For a list 480 px wide, that is 60, 120 and 160 px. Because the distance scales with
     * the RecyclerView's width, the gesture crosses the same share of the row on any screen size.
     */
    private static void swipeRight(TaskListActivity activity, int position) throws InterruptedException {
        int width = activity.getRecyclerView().getWidth();
        drag(activity, position, width / 8, width / 4, width / 3);
        runEffects(activity);
    }

    @Test
    public void swipeCompletesAndPanelResetUncompletes() throws Exception {
        // A plain task, with no due date and no repeat.
        Task task = add("Water the plants", 0, 0, 0);
        TaskListActivity activity = openFromTile();

        swipeRight(activity, 0);

        // A single swipe both sets the completed flag and stamps a completion time.
        assertTrue(db.getTaskById(task.getId()).isCompleted());
        assertTrue(db.getTaskById(task.getId()).getDateCompleted() > 0);
        TaskListAdapter.TaskViewHolder holder = row(activity, 0);
        assertEquals(View.VISIBLE, holder.uncompleteIcon.getVisibility());
        // A completed row is drawn at half opacity with a struck-through title and the uncomplete
        // icon. The progress number counts open tasks only, so it drops to 0.
        assertEquals(0.5f, holder.getItemLayout().getAlpha(), 0f);
        assertTrue(((Spanned) holder.title.getText()).getSpans(0, 1, StrikethroughSpan.class).length > 0);
        assertTrue(text(activity, R.id.header_completed).startsWith("1 completed"));
        assertEquals("0", text(activity, R.id.progress_bar_task_num));

        // the panel of a completed task offers reset in place of complete
        tap(activity, 0);
        View actions = activity.findViewById(R.id.task_action_panel);
        assertEquals(View.GONE, actions.findViewById(R.id.complete_layout).getVisibility());
        // runEffects lets the reset reach the database and the rebound row before the checks
        // below.
        actions.findViewById(R.id.reset_layout).performClick();
        runEffects(activity);

        assertFalse(db.getTaskById(task.getId()).isCompleted());
        holder = row(activity, 0);
        assertEquals(View.VISIBLE, holder.completeIcon.getVisibility());
        assertEquals(1f, holder.getItemLayout().getAlpha(), 0f);
        assertEquals(0, ((Spanned) holder.title.getText()).getSpans(0, 1, StrikethroughSpan.class).length);
        // With the task open again, the open-task count returns to 1.
        assertEquals("1", text(activity, R.id.progress_bar_task_num));
    }

    @Test
    public void completedTaskMovesBelowOpenOnesAndCounts() throws Exception {
        // Second sits at index 0 and is two days overdue, while First has no due date; at open,
        // the user order puts Second first and the header counts one overdue.
        Task second = add("Second", 0, System.currentTimeMillis() - 48 * HOUR, 0);
        Task first = add("First", 1, 0, 0);
        TaskListActivity activity = openFromTile();
        assertEquals("Second", row(activity, 0).title.getText().toString());
        assertTrue(text(activity, R.id.header_overdue).startsWith("1"));

        swipeRight(activity, 0);

        // Completing Second moves it below the open task, both on screen and in the stored list
        // indices, which swap to 0 and 1.
        assertEquals("First", row(activity, 0).title.getText().toString());
        assertEquals("Second", row(activity, 1).title.getText().toString());
        assertEquals(1, db.getTaskById(second.getId()).getListIndex());
        assertEquals(0, db.getTaskById(first.getId()).getListIndex());
        // a completed task no longer counts as overdue
        assertTrue(text(activity, R.id.header_overdue).startsWith("0"));
        assertTrue(text(activity, R.id.header_completed).startsWith("1"));
    }

    @Test
    public void completedRepeatingTaskShowsWhenItResets() throws Exception {
        // Both tasks are due in two hours, but only Stretch repeats. The first swipe completes
        // Stretch and moves it below Once, so the second swipe on row 0 completes Once, which then
        // ends up above Stretch.
        add("Stretch", 0, System.currentTimeMillis() + 2 * HOUR, 1);
        add("Once", 1, System.currentTimeMillis() + 2 * HOUR, 0);
        TaskListActivity activity = openFromTile();

        swipeRight(activity, 0);
        swipeRight(activity, 0);

        TaskListAdapter.TaskViewHolder repeating = row(activity, 1);
        assertEquals("Stretch", repeating.title.getText().toString());
        assertEquals(View.VISIBLE, repeating.dateView.getVisibility());
        // The date of a completed repeating task shows when it resets rather than when it is due.
        assertTrue(repeating.dateView.getText().toString().startsWith("Resets"));
        // a completed task that does not repeat shows no date
        assertEquals(View.GONE, row(activity, 0).dateView.getVisibility());
    }

    @Test
    public void completingCancelsTimeRemindersAndUncompletingSchedulesThem() throws Exception {
        // A task due in a day with one linked time reminder. Scheduling it directly puts exactly
        // one AlarmService alarm in place before the screen opens. As the list's only task, it
        // stays at row 0, so the second swipe acts on the now-completed task and uncompletes it.
        Task task = db.insertTaskRow(new Task.TaskBuilder("Call", 0, list, 0, 1000L, false)
                .withDateDue(System.currentTimeMillis() + 24 * HOUR).withTimeReminderCount(1).build());
        TimeReminder reminder = db.insertTimeReminder(new TimeReminder.TimeReminderBuilder(0, 0).build());
        db.insertTaskTimeReminder(task.getId(), reminder.getId());
        TaskReminders.scheduleReminders(app(), db, task);
        assertEquals(1, reminderAlarms());
        TaskListActivity activity = openFromTile();

        swipeRight(activity, 0);
        assertEquals(0, reminderAlarms());

        swipeRight(activity, 0);
        assertEquals(1, reminderAlarms());
    }

    @Test
    public void firstCompletionAtTheTopAsksForARatingOnce() throws Exception {
        // With a single task at the top, the first completion shows the rating dialog and stores
        // that it was shown.
        add("Only", 0, 0, 0);
        TaskListActivity activity = openFromTile();

        swipeRight(activity, 0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(new PreferenceStore(app()).isRateAppShown());
        dialog.dismiss();

        // Uncompleting and completing again leaves the same dialog object as the latest one, so no
        // second prompt was made.
        swipeRight(activity, 0);
        swipeRight(activity, 0);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void noRatingPromptWithinTenDaysOfInstall() throws Exception {
        // Sets the package's last update time to nine days ago, inside the ten-day window, so
        // completing produces no dialog and leaves the flag unset.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .lastUpdateTime = System.currentTimeMillis() - 9 * 24 * HOUR;
        add("Only", 0, 0, 0);
        TaskListActivity activity = openFromTile();

        swipeRight(activity, 0);

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new PreferenceStore(app()).isRateAppShown());
    }

    @Test
    public void completionCancelledWhileItsDotsRunLeavesTheRowToTheNextEffect() throws Exception {
        add("Water the plants", 0, 0, 0);
        TaskListAdapter.TaskViewHolder holder = row(openFromTile(), 0);
        // Builds the completion effect directly on the bound row, in the COMPLETING state, with no
        // swipe involved.
        CompletionViewHolder effect = new CompletionViewHolder(holder, CompletionState.COMPLETING);
        // A one-element array, so the anonymous listener can set a flag that Java requires to be
        // effectively final.
        final boolean[] dotsStarted = {false};
        effect.addListener(new StateListener() {
            public void onStart() {}
            public void onStateChanged(int state) { dotsStarted[0] |= state == TickAnimation.Stage.REACHED_END.getValue(); }
            public void onFinish() {}
            public void onCancel() {}
            public void onRelease() {}
        });
        effect.start();
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // Advances the looper 16 ms and draws one frame on a 64x64 bitmap, until the tick
        // animation reports REACHED_END, for at most 200 frames (3.2 s of looper time).
        for (int i = 0; i < 200 && !dotsStarted[0]; i++) {
            idle(16);
            effect.draw(canvas);
        }
        // Cancelling only after REACHED_END means the cancel lands while the dots run; the final
        // check on dotsStarted proves this.
        effect.cancel();
        // the next effect takes the row; the cancelled one must not release it
        holder.setSwiping(true);
        // One second of idling lets any callback left by the cancelled effect run; the row must
        // still be marked as swiping afterwards.
        idle(1000);
        assertTrue(dotsStarted[0]);
        assertTrue(holder.isSwiping());
    }

    @Test
    public void slideShorterThanAMillisecondKeepsAFiniteVelocity() throws Exception {
        add("Water the plants", 0, 0, 0);
        TaskListAdapter.TaskViewHolder holder = row(openFromTile(), 0);
        // A speed of four row widths asks for a slide that, as the test name puts it, lasts under
        // a millisecond; the velocity SlideOut reports must stay finite and no higher than the
        // speed it was given.
        float speed = 4f * holder.getWidth();
        assertTrue(new SlideOut(holder, speed, TaskListAdapter.Action.COMPLETE).getVelocity() <= speed);
    }
}
