/*
 * Robolectric tests of TaskListActivity for the GOALS quadrant of a "Home" list that each test
 * creates fresh. Tasks go straight into TaskDatabase, and the screen is started from the intent
 * that MainActivity's upper-right tile fires. Each check compares shown, the titles bound to the
 * RecyclerView's holders, with stored, the order that loadTasks reads back. Touches are hand-built
 * MotionEvents sent to the RecyclerView, menu items are clicked through the activity shadow, and
 * dialogs are read from ShadowDialog. The main looper is idled after each step so posted work and
 * animations finish. The ActivityController is kept so a test can stop, destroy, restart or resume
 * the screen.
 */
package com.lanvovik.ike.tasklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.ui.RadialRoundProgressBar;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.newtask.NewTaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The task list of one quadrant, opened as MainActivity's upper right tile opens it: its order and
 * sorts, adding, deleting with undo, clearing, dragging, moving a task away, the header and the
 * list broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {

    /**
     * The quadrant value given to the task builder and to loadTasks. The screen titles this
     * quadrant "GOALS", while quadrant 0 is called "Focus" in the move snackbar.
     */
    private static final int GOALS = 1;

    private Application app;
    private TaskDatabase db;
    private long listId;
    /**
     * controller and activity are set only by openFromTile, so every helper that reads the list
     * needs it to have run first.
     */
    private ActivityController<TaskListActivity> controller;
    private TaskListActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new TaskDatabase(app);
        // A new list per test keeps each test's tasks apart; its id goes into every task and every
        // query.
        listId = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build()).getId();
    }

    /**
     * The creation time drives the date-created sort. A due of 0 means no due date, and completed
     * sets the task's state at insert.
     */
    private Task add(String title, int index, long created, long due, boolean completed) {
        return db.insertTaskRow(new Task.TaskBuilder(title, GOALS, listId, index, created, completed)
                .withDateDue(due).build());
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the list as a tap on MainActivity's upper right quadrant does. */
    private void openFromTile() {
        // Opens MainActivity on this list through the listid extra, so its tile starts the screen
        // for this list.
        Intent main = new Intent(app, MainActivity.class).putExtra("com.lanvovik.ike.listid", listId);
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        mainActivity.findViewById(R.id.quadrant_ur).performClick();
        idle(1000);
        // Replays the intent MainActivity started to build the screen, as the system would.
        Intent started = shadowOf(mainActivity).getNextStartedActivity();
        controller = Robolectric.buildActivity(TaskListActivity.class, started).setup();
        activity = controller.get();
        idle(100);
    }

    private RecyclerView list() {
        return activity.getRecyclerView();
    }

    /**
     * Idles first so pending adapter changes are bound. It reads a holder for every position, so
     * each must be laid out, which holds for these short lists.
     */
    private List<String> shown() {
        idle(100);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            TaskListAdapter.TaskViewHolder holder =
                    (TaskListAdapter.TaskViewHolder) list().findViewHolderForAdapterPosition(i);
            titles.add(holder.title.getText().toString());
        }
        return titles;
    }

    /**
     * Uses a fresh TaskDatabase each time and reads the stored order for the quadrant, independent
     * of what the screen shows.
     */
    private List<String> stored(int quadrant) {
        List<String> titles = new ArrayList<>();
        for (Task task : new TaskDatabase(app).loadTasks(quadrant, listId)) {
            titles.add(task.getTitle());
        }
        return titles;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void touch(int action, long downTime, float x, float y) {
        // Each event takes the current uptime but shares the gesture's down time, so the events
        // read as one gesture. The event is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap on a row opens the task panel. */
    private void tap(int position) {
        View row = row(position);
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // Down and up at the same point, with no idling between, so the list sees a tap rather
        // than a long press.
        touch(MotionEvent.ACTION_DOWN, down, list().getWidth() / 2f, y);
        touch(MotionEvent.ACTION_UP, down, list().getWidth() / 2f, y);
        idle(100);
    }

    /** Long press on a row, then drag it down by the given number of rows and let go. */
    private void drag(int position, float rows) {
        View row = row(position);
        long down = SystemClock.uptimeMillis();
        float x = list().getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float dy = rows * row.getHeight();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // Holding still for 800 ms lets the long press start the drag before the finger moves.
        idle(800);
        // Moves in 20 even steps, 20 ms apart. For example, rows = 1.5 with a row 100 px high
        // moves 150 px, 7.5 px per step.
        for (int i = 1; i <= 20; i++) {
            touch(MotionEvent.ACTION_MOVE, down, x, y + dy * i / 20);
            idle(20);
        }
        touch(MotionEvent.ACTION_UP, down, x, y + dy);
        // The 300 ms after lifting lets the row settle and the new order be stored.
        idle(300);
    }

    private void panelAction(int id) {
        activity.findViewById(R.id.task_action_panel).findViewById(id).performClick();
    }

    /**
     * Clicks a menu item that opens a confirmation, and returns the dialog it showed.
     */
    private AlertDialog menuDialog(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(100);
    }

    /**
     * Today at 23:59:59, so a task due then counts as due today at any time of day the test runs;
     * two days earlier counts as overdue.
     */
    private static long endOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }

    @Test
    public void showsTheUserOrderAndTheHeader() {
        // One task due today, one overdue and one completed, in index order.
        add("Pack", 0, 1000L, endOfToday(), false);
        add("Pay rent", 1, 2000L, endOfToday() - 2 * 86400000L, false);
        add("Post", 2, 3000L, 0, true);

        openFromTile();

        assertEquals(Arrays.asList("Pack", "Pay rent", "Post"), shown());
        assertEquals("GOALS", activity.getSupportActionBar().getTitle().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.progress_bar_task_num)).getText().toString());
        assertEquals("1 completed", ((TextView) activity.findViewById(R.id.header_completed)).getText().toString());
        assertEquals("1 due today", ((TextView) activity.findViewById(R.id.header_due_today)).getText().toString());
        assertEquals("1 overdue", ((TextView) activity.findViewById(R.id.header_overdue)).getText().toString());
        // One of three tasks is completed: 100 / 3 is 33.3, and the bar shows 33.
        assertEquals(33, ((RadialRoundProgressBar) activity.findViewById(R.id.toolbar_progress_bar)).getProgress());
    }

    /**
     * Each sort keeps completed tasks last, turns its direction on every choice, and is stored as
     * the list order.
     */
    @Test
    public void eachSortOfTheMenuOrdersAndStoresTheList() {
        // day is tomorrow. Pear has no date, apple is due the day after, and Fig and the completed
        // Kiwi are due tomorrow. By creation time, the order is Kiwi, apple, Fig, Pear.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        add("Pear", 0, 3000L, 0, false);
        add("apple", 1, 1000L, day.getTimeInMillis() + 86400000L, false);
        add("Fig", 2, 2000L, day.getTimeInMillis(), false);
        add("Kiwi", 3, 500L, day.getTimeInMillis(), true);
        openFromTile();
        assertEquals(Arrays.asList("Pear", "apple", "Fig", "Kiwi"), shown());

        int[] sorts = {R.id.sort_alpha, R.id.sort_date_due, R.id.sort_date_created};
        // Upper case sorts before lower case; tasks without a due date go after dated ones.
        List<List<String>> ascending = Arrays.asList(Arrays.asList("Fig", "Pear", "apple", "Kiwi"),
                Arrays.asList("Fig", "apple", "Pear", "Kiwi"), Arrays.asList("apple", "Fig", "Pear", "Kiwi"));
        List<List<String>> descending = Arrays.asList(Arrays.asList("apple", "Pear", "Fig", "Kiwi"),
                Arrays.asList("apple", "Fig", "Pear", "Kiwi"), Arrays.asList("Pear", "Fig", "apple", "Kiwi"));
        // Each sort is chosen twice. The test does not fix which direction comes first, only that
        // the two choices give opposite orders and that each is stored.
        for (int i = 0; i < sorts.length; i++) {
            shadowOf(activity).clickMenuItem(sorts[i]);
            List<String> first = shown();
            assertEquals(first, stored(GOALS));
            shadowOf(activity).clickMenuItem(sorts[i]);
            List<String> second = shown();
            assertEquals(second, stored(GOALS));
            assertTrue(first + " " + second, first.equals(ascending.get(i)) && second.equals(descending.get(i))
                    || first.equals(descending.get(i)) && second.equals(ascending.get(i)));
        }
    }

    @Test
    public void aTaskAddedOnTheNewTaskScreenShowsAtTheTop() {
        add("Pack", 0, 1000L, 0, false);
        openFromTile();

        // The add button starts NewTaskActivity for a result. The editor is built from that same
        // intent, and its result is handed back through receiveResult as the system would.
        activity.findViewById(R.id.task_add_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NewTaskActivity.class.getName(), request.intent.getComponent().getClassName());
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, request.intent).setup().get();
        ((EditText) editor.findViewById(R.id.editText)).setText("Book flights");
        editor.findViewById(R.id.btn_add).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());

        assertEquals(Arrays.asList("Book flights", "Pack"), shown());
        assertEquals(Arrays.asList("Book flights", "Pack"), stored(GOALS));
        assertEquals("2", ((TextView) activity.findViewById(R.id.progress_bar_task_num)).getText().toString());
    }

    @Test
    public void aDeletedTaskComesBackInItsPlaceOnUndo() {
        add("Pack", 0, 1000L, 0, false);
        add("Pay rent", 1, 2000L, 0, false);
        add("Post", 2, 3000L, 0, false);
        openFromTile();

        // Deletes the middle task from its panel.
        tap(1);
        assertTrue(activity.getBottomSheet().isExpanded());
        panelAction(R.id.delete_layout);
        idle(1000);
        assertEquals(Arrays.asList("Pack", "Post"), shown());
        assertEquals(Arrays.asList("Pack", "Post"), stored(GOALS));
        // The deleted row's view leaves the list too.
        assertEquals(2, list().getChildCount());
        assertEquals(View.VISIBLE, activity.getUndoButton().getVisibility());
        // The first undo button brings a tooltip that says what it does.
        PopupWindow tooltip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertTrue(((TextView) tooltip.getContentView()).getText().toString().startsWith("UNDO"));
        assertTrue(new PreferenceStore(app).isUndoTooltipShown());

        activity.getUndoButton().performClick();
        idle(2000);
        assertEquals(Arrays.asList("Pack", "Pay rent", "Post"), shown());
        assertEquals(Arrays.asList("Pack", "Pay rent", "Post"), stored(GOALS));
        assertEquals(3, list().getChildCount());
        // After undo, the button is hidden again but keeps its space.
        assertEquals(View.INVISIBLE, activity.getUndoButton().getVisibility());
    }

    /** The old view of a changed row is shown again once the change has run, ready for reuse. */
    @Test
    public void aChangedRowsOldViewIsShownAgain() {
        add("Pack", 0, 1000L, 0, false);
        openFromTile();
        View old = row(0);

        // A change makes RecyclerView bind a new view for the row; after the change has run, the
        // old one must be visible again, ready for reuse.
        list().getAdapter().notifyItemChanged(0);
        idle(1000);

        assertTrue(old != row(0));
        assertEquals(View.VISIBLE, old.getVisibility());
    }

    /**
     * A drag made after a delete is counted in: undo puts the task back before the task that
     * followed it.
     */
    @Test
    public void undoAfterADragPutsTheTaskBackBeforeItsFollower() {
        add("A", 0, 1000L, 0, false);
        add("B", 1, 2000L, 0, false);
        add("C", 2, 3000L, 0, false);
        add("D", 3, 4000L, 0, false);
        openFromTile();

        // Deleting B leaves A C D. Dragging A down a row and a half then gives C A D.
        tap(1);
        panelAction(R.id.delete_layout);
        idle(500);
        drag(0, 1.5f);
        assertEquals(Arrays.asList("C", "A", "D"), shown());

        activity.getUndoButton().performClick();
        idle(2000);
        // B returns before C, the task that followed it, rather than at its old index, which would
        // have given C B A D.
        assertEquals(Arrays.asList("B", "C", "A", "D"), shown());
        assertEquals(Arrays.asList("B", "C", "A", "D"), stored(GOALS));
    }

    @Test
    public void aDraggedOrderIsStoredAndShownAgain() {
        add("Pack", 0, 1000L, 0, false);
        add("Pay rent", 1, 2000L, 0, false);
        add("Post", 2, 3000L, 0, false);
        openFromTile();

        // Pack is dragged below Pay rent; the screen is then destroyed and opened again, so the
        // last check reads the stored order.
        drag(0, 1.5f);

        assertEquals(Arrays.asList("Pay rent", "Pack", "Post"), shown());
        assertEquals(Arrays.asList("Pay rent", "Pack", "Post"), stored(GOALS));
        controller.pause().stop().destroy();
        openFromTile();
        assertEquals(Arrays.asList("Pay rent", "Pack", "Post"), shown());
    }

    /**
     * Clear completed keeps a completed repeating task unless its box is ticked; clear all removes
     * the rest, and undo brings them back in order.
     */
    @Test
    public void clearCompletedAndClearAllAskFirstAndCanBeUndone() {
        // Pack is open, Water plants is completed and repeating (built directly to set its repeat
        // value), and Post is completed.
        add("Pack", 0, 1000L, 0, false);
        db.insertTaskRow(new Task.TaskBuilder("Water plants", GOALS, listId, 1, 2000L, true)
                .withDueRepeatValue(1).build());
        add("Post", 2, 3000L, 0, true);
        openFromTile();

        AlertDialog dialog = menuDialog(R.id.task_list_menu_clear_completed);
        assertEquals(app.getString(R.string.tasklist_dialog_remove_completed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked());
        // With the box unticked, clear completed removes only Post.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Pack", "Water plants"), shown());
        assertEquals(Arrays.asList("Pack", "Water plants"), stored(GOALS));

        // With the box ticked, clear all removes every task, and the empty view shows.
        dialog = menuDialog(R.id.task_list_menu_clear_all);
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(Arrays.asList(), stored(GOALS));
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        activity.getUndoButton().performClick();
        assertEquals(Arrays.asList("Pack", "Water plants"), shown());
        assertEquals(Arrays.asList("Pack", "Water plants"), stored(GOALS));
    }

    @Test
    public void cancellingClearAllKeepsTheTasks() {
        add("Pack", 0, 1000L, 0, false);
        openFromTile();

        // Cancelling the dialog leaves the screen and the store unchanged.
        press(menuDialog(R.id.task_list_menu_clear_all), DialogInterface.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("Pack"), shown());
        assertEquals(Arrays.asList("Pack"), stored(GOALS));
    }

    @Test
    public void resetCompletedMakesEveryTaskOpenAgain() {
        add("Pack", 0, 1000L, 0, true);
        add("Post", 1, 2000L, 0, true);
        openFromTile();

        // Reset shows no dialog and acts as soon as the menu item is clicked.
        shadowOf(activity).clickMenuItem(R.id.task_list_menu_reset_completed);

        for (Task task : new TaskDatabase(app).loadTasks(GOALS, listId)) {
            assertFalse(task.getTitle(), task.isCompleted());
        }
        assertEquals("2", ((TextView) activity.findViewById(R.id.progress_bar_task_num)).getText().toString());
    }

    /** Editing a task into another quadrant takes it off this list and offers to view it there. */
    @Test
    public void aTaskEditedIntoAnotherQuadrantLeavesTheList() {
        add("Pack", 0, 1000L, 0, false);
        add("Pay rent", 1, 2000L, 0, false);
        openFromTile();

        tap(1);
        activity.findViewById(R.id.task_edit_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, request.intent).setup().get();
        // Picks the first entry of the category dialog, which stores the task in quadrant 0.
        editor.findViewById(R.id.section_category).performClick();
        ListView quadrants = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view);
        quadrants.performItemClick(null, 0, 0);
        editor.findViewById(R.id.btn_add).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());

        assertEquals(Arrays.asList("Pack"), shown());
        assertEquals(Arrays.asList("Pack"), stored(GOALS));
        assertEquals(Arrays.asList("Pay rent"), stored(0));
        TextView snackbarText = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar names the quadrant the task moved to.
        assertEquals("Task moved to Focus", snackbarText.getText().toString());
    }

    /**
     * On stop the list announces each changed quadrant once, tagged as its own; it reloads on
     * resume for an update of its quadrant from elsewhere and ignores its own.
     */
    @Test
    public void listUpdatesAreBroadcastOnStopAndFollowedOnResume() {
        // Resetting and then clearing changes the quadrant twice before the screen stops.
        add("Pack", 0, 1000L, 0, true);
        add("Post", 1, 2000L, 0, true);
        openFromTile();
        shadowOf(activity).clickMenuItem(R.id.task_list_menu_reset_completed);
        press(menuDialog(R.id.task_list_menu_clear_all), DialogInterface.BUTTON_POSITIVE);

        // Among all broadcasts, keeps only TASKLIST_UPDATE intents whose UPDATE_ACTION extra is
        // also TASKLIST_UPDATE. Exactly one must carry this list, this quadrant and this class as
        // its origin.
        controller.pause().stop();
        List<Intent> updates = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lanvovik.ike.broadcast.TASKLIST_UPDATE".equals(intent.getAction())
                    && "com.lanvovik.ike.broadcast.TASKLIST_UPDATE".equals(
                            intent.getStringExtra("com.lanvovik.ike.broadcast.extra.UPDATE_ACTION"))) {
                updates.add(intent);
            }
        }
        assertEquals(1, updates.size());
        assertEquals(listId, updates.get(0).getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1));
        assertEquals(GOALS, updates.get(0).getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", -1));
        assertEquals(TaskListActivity.class.getName(),
                updates.get(0).getStringExtra("com.lanvovik.ike.broadcast.extra.CLASS"));

        // A task is stored behind the screen's back, and the screen's own update is replayed; on
        // resume the list stays empty, so an update tagged with this class does not reload it.
        add("From a widget", 0, 5000L, 0, false);
        app.sendBroadcast(updates.get(0));
        idle(100);
        controller.start().resume();
        assertEquals(Arrays.asList(), shown());

        controller.pause().stop();
        // An update with no CLASS extra, as from elsewhere, for this list and quadrant, makes the
        // resumed screen reload and show the stored task.
        Intent fromWidget = new Intent("com.lanvovik.ike.broadcast.TASKLIST_UPDATE")
                .putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId)
                .putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", GOALS);
        app.sendBroadcast(fromWidget);
        idle(100);
        controller.start().resume();
        assertEquals(Arrays.asList("From a widget"), shown());
    }
}
