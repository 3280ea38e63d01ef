package com.lanvovik.ike.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The quad list widget as the launcher's widget host (Robolectric's AppWidgetManager) places,
 * configures and updates it, its list rows and its item actions.
 */
@RunWith(RobolectricTestRunner.class)
public class QuadListWidgetTest {

    private Context app;
    private ShadowAppWidgetManager widgets;
    private ListInfo list;
    private TaskDatabase tasks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        list = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build());
        tasks = new TaskDatabase(app);
    }

    private Task addTask(String title, int quadrant, int index, boolean completed, long due, int repeat) {
        return tasks.insertTaskRow(new Task.TaskBuilder(title, quadrant, list.getId(), index, 1000L, completed)
                .withDateDue(due).withDateDueOriginal(due).withDueRepeatValue(repeat).build());
    }

    private QuadListRemoteViewsFactory factory(int widgetId) {
        RemoteViewsService service = Robolectric.setupService(TaskListWidgetService.class);
        QuadListRemoteViewsFactory factory = (QuadListRemoteViewsFactory) service.onGetViewFactory(
                new Intent(app, TaskListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private View row(QuadListRemoteViewsFactory factory, int position) {
        return factory.getViewAt(position).apply(app, new FrameLayout(app));
    }

    private void send(String action, int widgetId) {
        app.sendBroadcast(new Intent(app, QuadListWidgetProvider.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configuredWidgetShowsTheQuadrantsTasksAndCompletesTheSelectedOne() {
        Task first = addTask("Call the bank", 1, 0, false, 0, 0);
        addTask("Plan the trip", 1, 1, false, 0, 0);
        addTask("Water the plants", 2, 0, false, 0, 0);
        new PreferenceStore(app).setProEnabled(true);
        int id = widgets.createWidget(QuadListWidgetProvider.class, R.layout.widget_quad_list);

        QuadListWidgetConfig config = Robolectric.buildActivity(QuadListWidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        android.widget.Spinner quadrants = config.findViewById(R.id.category_spinner);
        quadrants.setSelection(1);
        config.findViewById(R.id.save_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.quadrant_goals),
                ((TextView) widget.findViewById(R.id.list_title)).getText().toString());
        assertEquals("Home", ((TextView) widget.findViewById(R.id.list_subtitle)).getText().toString());
        QuadListRemoteViewsFactory rows = factory(id);
        assertEquals(2, rows.getCount());
        assertEquals("Call the bank", ((TextView) row(rows, 0).findViewById(R.id.title)).getText().toString());

        // A tap on the row (the list's click template filled in with the row's task id) selects it
        app.sendBroadcast(new Intent(app, QuadListWidgetProvider.class)
                .setAction("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_CLICK_ACTION")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", first.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        ViewFlipper toolbar = widgets.getViewFor(id).findViewById(R.id.toolbar_layout);
        assertEquals(1, toolbar.getDisplayedChild());

        widgets.getViewFor(id).findViewById(R.id.task_single_complete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(tasks.getTaskById(first.getId()).isCompleted());
        assertNull(QuadListWidgetConfig.getSelectedTasks(app, id));
        assertEquals(0, ((ViewFlipper) widgets.getViewFor(id).findViewById(R.id.toolbar_layout)).getDisplayedChild());
    }
}
