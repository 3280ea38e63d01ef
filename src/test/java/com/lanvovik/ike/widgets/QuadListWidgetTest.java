/*
 * Drives the quad list widget the way Robolectric's widget host would. setUp makes a "Home" list
 * and a task database, and the helpers do the rest of the preparation. place saves a widget's list
 * and quadrant through QuadListWidgetConfig and then sends it an update. rows builds the row
 * factory from TaskListWidgetService, and row turns one row into real views. Most tests follow the
 * same pattern: save a selection or send a broadcast, idle the main looper, then read the widget's
 * current views or its stored selection.
 */
package com.lanvovik.ike.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The quad list widget as the launcher's widget host (Robolectric's AppWidgetManager) places,
 * configures and updates it, its rows, its item actions and the broadcasts that refresh it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuadListWidgetTest {

    /**
     * 86,400,000 ms. It places due dates a day or two either side of now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Context app;
    private ShadowAppWidgetManager widgets;
    private ListInfo list;
    private TaskDatabase tasks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each test gets a fresh "Home" list, because Robolectric resets the application and its
        // storage between tests. Every task added through addTask belongs to this list.
        list = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build());
        tasks = new TaskDatabase(app);
    }

    /**
     * Builds a task with creation time 1000 and repeat unit 0, with its original due date set to
     * the due date. index sets its place among the rows, as the ordering test relies on. The
     * inserted task is returned so tests can use its id in selections.
     */
    private Task addTask(String title, int quadrant, int index, boolean completed, long due, int repeat) {
        return tasks.insertTaskRow(new Task.TaskBuilder(title, quadrant, list.getId(), index, 1000L, completed)
                .withDateDue(due).withDateDueOriginal(due).withDueRepeatValue(repeat).withDueRepeatUnit(0).build());
    }

    /** A widget already configured for the list and quadrant, updated by the host. */
    private int place(long listId, int quadrant) {
        // createWidget gives the widget a fresh id and inflates the layout, before any config
        // exists for it.
        int id = widgets.createWidget(QuadListWidgetProvider.class, R.layout.widget_quad_list);
        // The list and quadrant are saved before the update, so that the update draws the widget
        // for them.
        QuadListWidgetConfig.saveListId(app, id, listId);
        QuadListWidgetConfig.saveQuadrant(app, id, quadrant);
        update(id);
        return id;
    }

    private void update(int id) {
        // Calls the provider's onReceive directly, with an id array holding only this widget. Only
        // this one widget is redrawn, as in a host update for a single widget.
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    private QuadListRemoteViewsFactory rows(int id) {
        // setupService creates the service and runs onCreate on it. The intent names the widget,
        // so the factory reads that widget's list and quadrant.
        QuadListRemoteViewsFactory factory = (QuadListRemoteViewsFactory) Robolectric.setupService(TaskListWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate and onDataSetChanged are called here in the order a host would call them. This
        // must happen before getCount or getViewAt can report the widget's tasks.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private View row(QuadListRemoteViewsFactory rows, int position) {
        // Applies the row's RemoteViews inside a throwaway FrameLayout parent, giving views that
        // can be searched and checked.
        return rows.getViewAt(position).apply(app, new FrameLayout(app));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Selections are stored as sets of decimal id strings, so building the expected set the same
     * way lets it equal getSelectedTasks.
     */
    private static Set<String> ids(Task... selected) {
        Set<String> set = new HashSet<>();
        for (Task task : selected) {
            set.add(String.valueOf(task.getId()));
        }
        return set;
    }

    private void idle() {
        // Runs the work posted to the main looper. Broadcast receivers and spinner listeners only
        // run here, so each broadcast or selection is followed by this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configuredWidgetShowsTheQuadrantsTasksAndCompletesTheSelectedOne() {
        // Two tasks go in quadrant 1 and one in quadrant 2. A widget on quadrant 1 must therefore
        // show exactly two rows, with index 0 first.
        Task first = addTask("Call the bank", 1, 0, false, 0, 0);
        addTask("Plan the trip", 1, 1, false, 0, 0);
        addTask("Water the plants", 2, 0, false, 0, 0);
        // Pro is switched on because without it the config screen shows the pro dialog instead, as
        // configWithoutPro shows.
        new PreferenceStore(app).setProEnabled(true);
        int id = widgets.createWidget(QuadListWidgetProvider.class, R.layout.widget_quad_list);

        // Work is inserted after Home. The spinner then holds Home at position 0 and Work at
        // position 1, so selecting 1 and then 0 ends on Home.
        new ListRepository(app).insert(new ListInfo.Builder("Work", 0).build());

        QuadListWidgetConfig config = Robolectric.buildActivity(QuadListWidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // the quadrant is picked before the list, here Work and then Home again
        ((Spinner) config.findViewById(R.id.category_spinner)).setSelection(1);
        // Idling after each selection lets that selection's callback finish before the next
        // spinner change.
        idle();
        ((Spinner) config.findViewById(R.id.task_list_spinner)).setSelection(1);
        idle();
        ((Spinner) config.findViewById(R.id.task_list_spinner)).setSelection(0);
        idle();
        config.findViewById(R.id.save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // Quadrant 1's title is the quadrant_goals string, and the subtitle carries the chosen
        // list.
        assertEquals(app.getString(R.string.quadrant_goals), text(widgets.getViewFor(id), R.id.list_title));
        assertEquals("Home", text(widgets.getViewFor(id), R.id.list_subtitle));
        QuadListRemoteViewsFactory rows = rows(id);
        assertEquals(2, rows.getCount());
        assertEquals("Call the bank", text(row(rows, 0), R.id.title));

        // A tap on a row sends the list's click template filled in with the row's task id
        app.sendBroadcast(new Intent(app, QuadListWidgetProvider.class)
                .setAction("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_CLICK_ACTION")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", first.getId()));
        idle();
        // The click broadcast leaves the selection holding only the tapped task's id.
        assertEquals(ids(first), QuadListWidgetConfig.getSelectedTasks(app, id));

        // With one task selected, the toolbar's single-complete button acts on that task.
        widgets.getViewFor(id).findViewById(R.id.task_single_complete).performClick();
        idle();

        assertTrue(tasks.getTaskById(first.getId()).isCompleted());
        // Completing clears the selection to null, unlike the deletion broadcast further on, which
        // leaves an empty set.
        assertNull(QuadListWidgetConfig.getSelectedTasks(app, id));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast is the task-list update, and its TASKS long array starts with
        // the completed task's id.
        Intent update = sent.get(sent.size() - 1);
        assertEquals("com.lanvovik.ike.broadcast.TASKLIST_UPDATE", update.getAction());
        assertEquals(first.getId(), update.getLongArrayExtra("com.lanvovik.ike.broadcast.extra.TASKS")[0]);
    }

    @Test
    public void addButtonOpensTheAddDialogWhichSavesTheTaskInTheWidgetsQuadrant() {
        // The widget is placed on quadrant 2 of Home, which holds no tasks yet.
        int id = place(list.getId(), 2);

        widgets.getViewFor(id).findViewById(R.id.list_select_add).performClick();
        // The tap's intent is taken from the started-activity queue. The dialog is built from that
        // same intent, so it receives whatever extras the widget put in.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AddTaskDialogActivity dialog = Robolectric.buildActivity(AddTaskDialogActivity.class, started).setup().get();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Book the dentist");
        dialog.findViewById(R.id.btn_add).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The task is saved under the widget's quadrant 2 and the Home list. A factory built
        // afterwards sees one row.
        List<Task> saved = tasks.getTasksByTypeAndList(2, list.getId());
        assertEquals(1, saved.size());
        assertEquals("Book the dentist", saved.get(0).getTitle());
        assertEquals(1, rows(id).getCount());
    }

    @Test
    public void configWithoutProShowsTheProDialogAndSavesNothing() {
        // Pro is left at its default, which other tests show to be off, and no config is saved for
        // this widget.
        int id = widgets.createWidget(QuadListWidgetProvider.class, R.layout.widget_quad_list);

        QuadListWidgetConfig config = Robolectric.buildActivity(QuadListWidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        config.findViewById(R.id.pro_button).performClick();

        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        // -1 shows that no list was saved for the widget.
        assertEquals(-1, QuadListWidgetConfig.getListId(app, id));
    }

    @Test
    public void rowsFollowListOrderStrikeCompletedTasksAndMarkRepeatingOnesOverdueOrValid() {
        // All due dates are measured from the same instant. That keeps Late two days overdue and
        // Soon two days ahead for the whole test.
        long now = System.currentTimeMillis();
        // Done is completed with no due date. Late and Soon repeat, one overdue and one not yet
        // due. Reset is completed, repeating, and was due a day ago.
        addTask("Done", 0, 2, true, 0, 0);
        addTask("Late", 0, 0, false, now - 2 * DAY, 1);
        addTask("Soon", 0, 1, false, now + 2 * DAY, 1);
        addTask("Reset", 0, 3, true, now - DAY, 1);
        QuadListRemoteViewsFactory rows = rows(place(list.getId(), 0));

        // Rows follow index: Late 0, Soon 1, Done 2, Reset 3.
        View late = row(rows, 0);
        View soon = row(rows, 1);
        View done = row(rows, 2);
        assertEquals("Late", text(late, R.id.title));
        // Element 0 of getCompoundDrawables is the left drawable. The shadow reports the resource
        // id it was created from.
        assertEquals(R.drawable.ic_repeat_overdue_12dp, shadowOf(
                ((TextView) late.findViewById(R.id.subtitle)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.ic_repeat_valid_12dp, shadowOf(
                ((TextView) soon.findViewById(R.id.subtitle)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(View.VISIBLE, late.findViewById(R.id.subtitle).getVisibility());
        // INVISIBLE, not GONE, so the overlay still takes up its space on an open task.
        assertEquals(View.INVISIBLE, late.findViewById(R.id.completed_overlay).getVisibility());

        CharSequence title = ((TextView) done.findViewById(R.id.title)).getText();
        // The completed title carries exactly one strikethrough span over its text.
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), StrikethroughSpan.class).length);
        assertEquals(View.VISIBLE, done.findViewById(R.id.completed_overlay).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.subtitle).getVisibility());
        // a completed repeating task recycled into that row shows its reset text again
        rows.getViewAt(3).reapply(app, done);
        assertEquals(View.VISIBLE, done.findViewById(R.id.subtitle).getVisibility());
    }

    @Test
    public void toolbarFollowsTheStateOfTheSelectedTasks() {
        Task open = addTask("Open", 0, 0, false, 0, 0);
        Task done = addTask("Done", 0, 1, true, 0, 0);
        Task alsoDone = addTask("Also done", 0, 2, true, 0, 0);
        int id = place(list.getId(), 0);

        // Each case pairs a selection with the toolbar child it should show: one open task 1, one
        // done task 3, one open and one done 2, two done tasks 4.
        Object[][] cases = {{ids(open), 1}, {ids(done), 3}, {ids(open, done), 2}, {ids(done, alsoDone), 4}};
        for (Object[] selection : cases) {
            // The cast is unchecked because the cases table holds plain Objects.
            QuadListWidgetConfig.saveSelectedTasks(app, id, (Set<String>) selection[0]);
            // The toolbar is redrawn only on an update, so each new selection is followed by one.
            update(id);
            assertEquals(selection[1],
                    ((ViewFlipper) widgets.getViewFor(id).findViewById(R.id.toolbar_layout)).getDisplayedChild());
        }
    }

    /** The widgets' clock stands still, as in one periodic update of several widgets. */
    @Test
    @Config(instrumentedPackages = "com.lanvovik.ike.widgets")
    public void eachWidgetsToolbarActsOnThatWidget() {
        // Two widgets show the same list and quadrant, and both select the same task, so only the
        // widget id tells them apart.
        Task task = addTask("Call the bank", 0, 0, false, 0, 0);
        int first = place(list.getId(), 0);
        int second = place(list.getId(), 0);
        QuadListWidgetConfig.saveSelectedTasks(app, first, ids(task));
        QuadListWidgetConfig.saveSelectedTasks(app, second, ids(task));

        // Deselecting on the first widget must clear only its own selection and leave the second
        // widget's intact.
        widgets.getViewFor(first).findViewById(R.id.task_single_deselect).performClick();
        idle();
        assertNull(QuadListWidgetConfig.getSelectedTasks(app, first));
        assertEquals(ids(task), QuadListWidgetConfig.getSelectedTasks(app, second));
    }

    @Test
    public void broadcastsRefreshOnlyTheWidgetsOfTheirListAndQuadrant() {
        // The task is in quadrant 1 of Home. home1 matches it, home2 differs only by quadrant, and
        // work1 differs only by list.
        Task task = addTask("Shared", 1, 0, false, 0, 0);
        ListInfo work = new ListRepository(app).insert(new ListInfo.Builder("Work", 0).build());
        int home1 = place(list.getId(), 1);
        int home2 = place(list.getId(), 2);
        int work1 = place(work.getId(), 1);
        for (int id : new int[]{home1, home2, work1}) {
            QuadListWidgetConfig.saveSelectedTasks(app, id, ids(task));
        }

        // The deletion broadcast names Home and quadrant 1 together with the task's id.
        TaskReminders.sendTaskListUpdate(app, "other", task.getId(), list.getId(), 1,
                "com.lanvovik.ike.broadcast.TASK_DELETED");
        idle();
        // Only the matching widget is refreshed: its selection becomes an empty set, while the
        // other two keep theirs.
        assertTrue(QuadListWidgetConfig.getSelectedTasks(app, home1).isEmpty());
        assertEquals(ids(task), QuadListWidgetConfig.getSelectedTasks(app, home2));
        assertEquals(ids(task), QuadListWidgetConfig.getSelectedTasks(app, work1));

        list.setTitle("House");
        // The rename is stored before the broadcast goes out, so the widgets read "House" when
        // they redraw.
        new ListRepository(app).update(list);
        app.sendBroadcast(new Intent("com.lanvovik.ike.broadcast.TASKLIST_LIST_RENAMED")
                .putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", list.getId()));
        idle();
        // The rename reaches both Home widgets whatever their quadrant, and leaves the Work widget
        // untouched.
        assertEquals("House", text(widgets.getViewFor(home1), R.id.list_subtitle));
        assertEquals("House", text(widgets.getViewFor(home2), R.id.list_subtitle));
        assertEquals("Work", text(widgets.getViewFor(work1), R.id.list_subtitle));
    }
}
