/*
 * Exercises the four-quadrant link, horizontal link, chip and quick-add widgets under
 * Robolectric's widget host. setUp launches LaunchActivity first and then loads every list; tests
 * read lists.get(0) and get(1), so that launch must leave at least two lists. The helpers add
 * tasks, start a config activity for a widget id, and read text from the widget's current views.
 * Tests either go through the config activities or call a provider's static updateWidget directly.
 * They then tap widget views and check the extras of the intent each tap starts.
 */
package com.lanvovik.ike.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovik.ike.LaunchActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.tasklist.TaskListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/**
 * The four-quadrant, horizontal, one-quadrant and quick-add widgets, as the launcher's widget host
 * (Robolectric's AppWidgetManager) places, configures and updates them.
 */
@RunWith(RobolectricTestRunner.class)
public class QuadrantWidgetsTest {

    private Context app;
    private ShadowAppWidgetManager widgets;
    private List<ListInfo> lists;
    private TaskDatabase tasks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The launch runs before loadAll, so the lists it leaves behind are the ones the tests
        // index into.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        lists = new ListRepository(app).loadAll();
        tasks = new TaskDatabase(app);
    }

    private void addTask(long list, int quadrant, boolean completed) {
        // Every task is titled "Task", sits at index 0, is created at 1000 and has no due date.
        tasks.insertTaskRow(new Task.TaskBuilder("Task", quadrant, list, 0, 1000L, completed).build());
    }

    private <T extends Activity> T configure(Class<T> config, int widgetId) {
        // The widget id goes in EXTRA_APPWIDGET_ID, the way the host starts a widget's config
        // activity.
        Intent intent = new Intent(app, config).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(config, intent).setup().get();
    }

    private String text(int widgetId, int viewId) {
        // Reads from the views last set for the widget, so it only reflects the most recent
        // update.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void quadLinkWithoutProShowsTheProDialogAndIsNotPlaced() {
        // Pro stays at its default here, which this test shows to be off.
        int id = widgets.createWidget(QuadLinkWidgetProvider.class, R.layout.widget_quad_link);
        QuadLinkWidgetConfig config = configure(QuadLinkWidgetConfig.class, id);

        assertNotNull(config.findViewById(R.id.pro_button));
        config.findViewById(R.id.pro_button).performClick();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        // -1 shows that no list was stored for the widget.
        assertEquals(-1, QuadLinkWidgetConfig.getListId(app, id));
    }

    @Test
    public void quadLinkShowsCountsPicksAnotherListAndFollowsRenames() {
        new PreferenceStore(app).setProEnabled(true);
        ListInfo first = lists.get(0);
        // Quadrant 0 gets two open tasks and one completed one. The upper-left count of 2 shows
        // completed tasks are left out, and the lower-right quadrant has none.
        addTask(first.getId(), 0, false);
        addTask(first.getId(), 0, false);
        addTask(first.getId(), 0, true);
        int id = widgets.createWidget(QuadLinkWidgetProvider.class, R.layout.widget_quad_link);

        QuadLinkWidgetConfig config = configure(QuadLinkWidgetConfig.class, id);
        // With pro on, the config finishes with RESULT_OK without any input and binds the widget
        // to the first list.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(first.getTitle(), text(id, R.id.list_title));
        assertEquals("2", text(id, R.id.ul_task_num));
        assertEquals("0", text(id, R.id.lr_task_num));

        // the title opens the list picker, whose second row binds the widget to the second list
        widgets.getViewFor(id).findViewById(R.id.list_select).performClick();
        // getNextStartedActivity removes the intent from the queue, so each tap's intent is read
        // exactly once.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ListDialogActivity.class.getName(), picker.getComponent().getClassName());
        ListInfo second = lists.get(1);
        ListDialogActivity dialog = Robolectric.buildActivity(ListDialogActivity.class, picker).setup().get();
        ListView rows = dialog.findViewById(R.id.list_view);
        // Position 1 with id 1 is the dialog's second row. Clicking it stores the second list for
        // the widget and redraws the widget's title.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(second.getId(), QuadLinkWidgetConfig.getListId(app, id));
        assertEquals(second.getTitle(), text(id, R.id.list_title));

        // a rename of the bound list reaches the widget through the app's broadcast
        second.setTitle("Errands");
        new ListRepository(app).update(second);
        app.sendBroadcast(new Intent("com.lanvovik.ike.broadcast.TASKLIST_LIST_RENAMED")
                .putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", second.getId()));
        // Idling delivers the rename broadcast, so the widget has redrawn by the time the title is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Errands", text(id, R.id.list_title));
    }

    @Test
    public void quadLinkHorizontalHidesTheListNameWhenUnchecked() {
        new PreferenceStore(app).setProEnabled(true);
        // One open task in quadrant 1 should give an upper-right count of 1.
        addTask(lists.get(0).getId(), 1, false);
        int id = widgets.createWidget(QuadLinkHorizontalWidgetProvider.class, R.layout.widget_quad_link_horizontal);

        QuadLinkHorizontalWidgetConfig config = configure(QuadLinkHorizontalWidgetConfig.class, id);
        ((CheckBox) config.findViewById(R.id.task_list_checkbox)).setChecked(false);
        config.findViewById(R.id.save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.list_title).getVisibility());
        assertEquals("1", text(id, R.id.ur_task_num));
    }

    /** The widgets' clock stands still, as within one millisecond. */
    @Test
    @Config(instrumentedPackages = "com.lanvovik.ike.widgets")
    public void everyQuadrantOfTheLinkAndChipWidgetsOpensItsOwnTaskList() {
        // The widgets are drawn through updateWidget directly, with no config activity or pro.
        long list = lists.get(0).getId();
        int link = widgets.createWidget(QuadLinkWidgetProvider.class, R.layout.widget_quad_link);
        int row = widgets.createWidget(QuadLinkHorizontalWidgetProvider.class, R.layout.widget_quad_link_horizontal);
        QuadLinkWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), link, list);
        QuadLinkHorizontalWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), row, list);

        // Array index equals quadrant number: upper-left 0, upper-right 1, lower-left 2,
        // lower-right 3.
        int[] quadrants = {R.id.quadrant_ul, R.id.quadrant_ur, R.id.quadrant_ll, R.id.quadrant_lr};
        for (int id : new int[]{link, row}) {
            for (int quadrant = 0; quadrant < 4; quadrant++) {
                widgets.getViewFor(id).findViewById(quadrants[quadrant]).performClick();
                Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // Each tap must carry its own quadrant. The -1 default exposes a missing extra.
                assertEquals(quadrant, opened.getIntExtra("com.lanvovik.ike.tasktype", -1));
            }
        }

        // two chip widgets and two quick-add widgets, each updated in that same moment
        int[] chips = new int[2];
        // Both pairs are created before any of them is updated, so all their ids exist first.
        int[] adds = new int[2];
        for (int quadrant = 0; quadrant < 2; quadrant++) {
            chips[quadrant] = widgets.createWidget(QuadChipWidgetProvider.class, R.layout.widget_quad_chip);
            adds[quadrant] = widgets.createWidget(QuickAddWidgetProvider.class, R.layout.widget_quick_add);
        }
        for (int quadrant = 0; quadrant < 2; quadrant++) {
            // Chip widget n is bound to quadrant n, both on the same list.
            QuadChipWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), chips[quadrant], list, quadrant);
        }
        for (int quadrant = 0; quadrant < 2; quadrant++) {
            widgets.getViewFor(chips[quadrant]).findViewById(R.id.button).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(quadrant, opened.getIntExtra("com.lanvovik.ike.tasktype", -1));
            widgets.getViewFor(adds[quadrant]).findViewById(R.id.widget_add_btn).performClick();
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Each quick-add tap carries its own widget id, keeping two quick-add widgets apart.
            assertEquals(adds[quadrant], opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    @Test
    public void aChipWidgetWhoseIdMeetsAQuadrantsRequestCodeLeavesItsTapWhole() {
        // The link widget is bound to the second list, so a tap that kept its own extras must name
        // that list.
        long list = lists.get(1).getId();
        int link = widgets.createWidget(QuadLinkWidgetProvider.class, R.layout.widget_quad_link);
        QuadLinkWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), link, list);
        // chip widgets are placed until one's id equals the top-right quadrant's link * 4 + 1
        int chip;
        do {
            chip = widgets.createWidget(QuadChipWidgetProvider.class, R.layout.widget_quad_chip);
        } while (chip < link * 4 + 1);
        // This chip is on the same list but on quadrant 0, so its extras differ from the link's
        // upper-right quadrant.
        QuadChipWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), chip, list, 0);

        widgets.getViewFor(link).findViewById(R.id.quadrant_ur).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(list, opened.getLongExtra("com.lanvovik.ike.listid", -1));
        // The link's upper-right tap still names its list and quadrant 1, so updating the chip did
        // not overwrite it.
        assertEquals(1, opened.getIntExtra("com.lanvovik.ike.tasktype", -1));
    }

    @Test
    public void withEveryListDeletedTheLinkWidgetsNeitherCrashNorArePlaced() {
        // Pro is on, so the config below gets as far as its save button.
        new PreferenceStore(app).setProEnabled(true);
        int link = widgets.createWidget(QuadLinkWidgetProvider.class, R.layout.widget_quad_link);
        int row = widgets.createWidget(QuadLinkHorizontalWidgetProvider.class, R.layout.widget_quad_link_horizontal);
        // gone keeps the first list's id, which no longer exists in the repository once the loop
        // finishes.
        long gone = lists.get(0).getId();
        for (ListInfo list : lists) {
            new ListRepository(app).remove(list);
        }
        // Both updates are given an id whose list has been removed. The test only requires that
        // neither throws.
        QuadLinkWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), link, gone);
        QuadLinkHorizontalWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), row, gone);

        QuadLinkHorizontalWidgetConfig config = configure(QuadLinkHorizontalWidgetConfig.class, row);
        // Saving with no lists left cancels the config and finishes it.
        config.findViewById(R.id.save_button).performClick();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }

    @Test
    public void quadChipShowsItsQuadrantOpensItAndRefreshesOnlyForIt() {
        // The second list is used, so spinner position 1 must pick it, as the title assertion
        // confirms.
        ListInfo list = lists.get(1);
        addTask(list.getId(), 1, false);
        int id = widgets.createWidget(QuadChipWidgetProvider.class, R.layout.widget_quad_chip);

        QuadChipWidgetConfig config = configure(QuadChipWidgetConfig.class, id);
        android.widget.Spinner quadrants = config.findViewById(R.id.category_spinner);
        // the quadrant is picked before the list
        quadrants.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.Spinner) config.findViewById(R.id.task_list_spinner)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        config.findViewById(R.id.save_button).performClick();
        // The quadrant name comes from WidgetIconRenderer for this list and quadrant 1.
        assertEquals(WidgetIconRenderer.quadrantName(app, list, 1), text(id, R.id.quadrant_name));
        assertEquals(list.getTitle(), text(id, R.id.list_name));
        // One open task in quadrant 1 gives a count of 1.
        assertEquals("1", text(id, R.id.progress_bar_task_num));

        widgets.getViewFor(id).findViewById(R.id.button).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("com.lanvovik.ike.tasktype", -1));

        // A second open task is added, but the widget keeps showing 1 until a broadcast for its
        // quadrant arrives.
        addTask(list.getId(), 1, false);
        Intent completed = new Intent("com.lanvovik.ike.broadcast.TASK_COMPLETED")
                .putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", list.getId());
        // new Intent(completed) copies the base intent, so each send carries only its own quadrant
        // extra.
        app.sendBroadcast(new Intent(completed).putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A broadcast for quadrant 0 does not match the chip's quadrant 1, so the count stays at
        // 1.
        assertEquals("1", text(id, R.id.progress_bar_task_num));
        app.sendBroadcast(new Intent(completed).putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The matching quadrant-1 broadcast redraws the chip, so its count becomes 2.
        assertEquals("2", text(id, R.id.progress_bar_task_num));
    }

    @Test
    public void quickAddIsPlacedAtOnceAndOpensTheAddDialog() {
        int id = widgets.createWidget(QuickAddWidgetProvider.class, R.layout.widget_quick_add);
        // The quick-add config returns RESULT_OK at once, with no input and pro left off.
        assertEquals(Activity.RESULT_OK, shadowOf(configure(QuickAddWidgetConfig.class, id)).getResultCode());

        widgets.getViewFor(id).findViewById(R.id.widget_add_btn).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddTaskDialogActivity.class.getName(), opened.getComponent().getClassName());
        // The add dialog's intent names the widget that was tapped.
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
