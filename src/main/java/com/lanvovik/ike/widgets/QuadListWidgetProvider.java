/*
 * Drives a home-screen widget that shows one quadrant of one task list, lets the user select tasks
 * in it and acts on the selection from a toolbar. updateWidget builds the whole widget: the
 * header, the colors, a remote adapter backed by TaskListWidgetService for the rows, and
 * PendingIntents that send row and toolbar clicks back to this provider as broadcasts or open
 * dialog activities. onReceive handles those click broadcasts and the app's task-list broadcasts.
 * It reads and writes each widget's list id, quadrant and selected task ids through
 * QuadListWidgetConfig, which is the only state kept between calls. The handlers save a changed
 * selection before they notify the list and before getToolbarState picks the toolbar child, so
 * anything rebuilt afterwards reads the new set.
 */
package com.lanvovik.ike.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;
import com.lanvovik.ike.tasklist.TaskListActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Declares no fields. Every handler rereads per-widget state from QuadListWidgetConfig, because
 * the system may create a new receiver instance for each broadcast.
 */
public class QuadListWidgetProvider extends AppWidgetProvider {

    /**
     * Picks which child of toolbar_layout to show. It looks up each selected id in TaskDatabase
     * and counts the completed and the active tasks. A null or empty set gives 0. One id gives 3
     * if that task is completed, 1 if it is active, and 0 if it is not found. Two or more ids give
     * 4 only when more than one is completed and none is active, and 2 otherwise.
     */
    private static int getToolbarState(Context context, Set<String> selectedTasks) {
        int mode = 0;
        if (selectedTasks != null && selectedTasks.size() != 0) {
            TaskDatabase db = new TaskDatabase(context);
            int numActive = 0, numComplete = 0;
            for (String taskId : selectedTasks) {
                // Ids are stored as decimal strings, the form the click handler writes with
                // String.valueOf. A task that no longer exists returns null and is left out of
                // both counts, although the set size below still includes it.
                Task task = db.getTaskById(Long.parseLong(taskId));
                if (task != null) {
                    if (task.isCompleted()) {
                        numComplete++;
                    } else {
                        numActive++;
                    }
                }
            }

            // Examples: three ids with two completed and one missing give numComplete 2 and
            // numActive 0, so 4. Two ids with one completed and one missing give 2. A single id
            // whose task is missing leaves mode at 0.
            if (selectedTasks.size() == 1) {
                if (numComplete == 1) {
                    mode = 3;
                } else if (numActive == 1) {
                    mode = 1;
                }
            } else if (selectedTasks.size() > 1) {
                if (numComplete > 1 && numActive == 0) {
                    mode = 4;
                } else {
                    mode = 2;
                }
            }
        }
        return mode;
    }

    /**
     * Sends a partial update that only switches the displayed child of toolbar_layout and leaves
     * the rest of the widget as it was last drawn. partiallyUpdateAppWidget merges these actions
     * into the current views instead of replacing them. With refreshToolbarState false, the
     * RemoteViews carry no actions at all.
     */
    static void updateToolbar(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                              long listId, int quadrant, Set<String> selectedTasks, boolean refreshToolbarState) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_quad_list);
        if (refreshToolbarState) {
            rv.setDisplayedChild(R.id.toolbar_layout, getToolbarState(context, selectedTasks));
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
    }

    /**
     * Builds and pushes the complete widget for one list and quadrant. When either id is -1,
     * nothing is bound, and the bare layout is pushed with updateAppWidget, which replaces
     * whatever was shown. Otherwise it sets the header, the colors, the row adapter and every
     * button's PendingIntent. The toolbar child is recomputed only when refreshToolbarState is
     * true.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                             long listId, int quadrant, Set<String> selectedTasks, boolean refreshToolbarState) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_quad_list);

        if (listId != -1 && quadrant != -1) {
            // Get the list
            ListRepository repo = new ListRepository(context);
            ListInfo listInfo = repo.findById(listId);
            // A deleted list is left as it was drawn
            if (listInfo == null) {
                return;
            }

            rv.setTextViewText(R.id.list_title, WidgetIconRenderer.quadrantName(context, listInfo, quadrant));
            rv.setTextViewText(R.id.list_subtitle, listInfo.getTitle());

            // Stays gray only when quadrant is outside 0 to 3. Each case also sets the matching
            // corner icon on list_icon.
            int highlightColor = Color.GRAY;
            QuadrantColors colors = ThemeManager.loadTheme(context, listInfo.getTheme());
            switch (quadrant) {
                case 0:
                    highlightColor = colors.getUpperLeftColor();
                    rv.setImageViewResource(R.id.list_icon, R.drawable.notification_ul_icon);
                    break;
                case 1:
                    highlightColor = colors.getUpperRightColor();
                    rv.setImageViewResource(R.id.list_icon, R.drawable.notification_ur_icon);
                    break;
                case 2:
                    highlightColor = colors.getLowerLeftColor();
                    rv.setImageViewResource(R.id.list_icon, R.drawable.notification_ll_icon);
                    break;
                case 3:
                    highlightColor = colors.getLowerRightColor();
                    rv.setImageViewResource(R.id.list_icon, R.drawable.notification_lr_icon);
                    break;
            }
            // The toolbar background takes the full quadrant color, and the rows get the paler
            // tint built below.
            rv.setInt(R.id.toolbar_layout, "setBackgroundColor", highlightColor);

            // Setup the intent to implement the RemoteViewsService
            Intent intent = new Intent(context, TaskListWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The row highlight keeps the quadrant color's hue, sets saturation to 0.2 and value
            // to 0.95, and adds alpha 150 of 255. This gives a pale, partly transparent tint,
            // which the row service receives as COLOR_HL.
            float[] hsv = new float[3];
            Color.colorToHSV(highlightColor, hsv);
            hsv[1] = .2f;
            hsv[2] = .95f;
            intent.putExtra("com.lanvovik.ike.broadcast.extra.COLOR_HL", Color.HSVToColor(150, hsv));
            intent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId);
            intent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", quadrant);
            // Intent.filterEquals ignores extras, so embedding the intent in its own data URI
            // makes each widget's adapter intent distinct. Without it, widgets from this provider
            // could share one adapter that holds the first widget's list, quadrant and color.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(appWidgetId, R.id.list_view, intent);
            // empty_view takes the place of list_view whenever the adapter reports no rows.
            rv.setEmptyView(R.id.list_view, R.id.empty_view);

            Intent clickIntent = new Intent(context, QuadListWidgetProvider.class);
            clickIntent.setAction("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_CLICK_ACTION");
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The request code is the widget id. These broadcasts differ only in their widget id
            // extra, which PendingIntent matching ignores. With a shared request code,
            // FLAG_UPDATE_CURRENT would let one widget's id overwrite another's.
            PendingIntent clickPIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Each row's fill-in intent is merged into this template, so the click handler can
            // find TASK_ID only if the row supplies it.
            rv.setPendingIntentTemplate(R.id.list_view, clickPIntent);

            // With false, the toolbar child is not set here. Callers that only change list data
            // then avoid another database lookup for every selected id.
            if (refreshToolbarState) {
                rv.setDisplayedChild(R.id.toolbar_layout, getToolbarState(context, selectedTasks));
            }

            // Associate action buttons to broadcast receiver
            // Deselect
            Intent deselectIntent = new Intent(context, QuadListWidgetProvider.class);
            deselectIntent.setAction("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_DESELECT_ACTION");
            deselectIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent deselectPIntent = PendingIntent.getBroadcast(context,
                    appWidgetId, deselectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.task_single_deselect, deselectPIntent);
            rv.setOnClickPendingIntent(R.id.task_multi_deselect, deselectPIntent);
            rv.setOnClickPendingIntent(R.id.task_single_complete_deselect, deselectPIntent);
            rv.setOnClickPendingIntent(R.id.task_multi_complete_deselect, deselectPIntent);

            // Complete
            Intent completeIntent = new Intent(context, QuadListWidgetProvider.class);
            completeIntent.setAction("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_COMPLETE_ACTION");
            completeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent completePIntent = PendingIntent.getBroadcast(context,
                    appWidgetId, completeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.task_single_complete, completePIntent);
            rv.setOnClickPendingIntent(R.id.task_multi_complete, completePIntent);

            // Uncomplete
            Intent uncompleteIntent = new Intent(context, QuadListWidgetProvider.class);
            uncompleteIntent.setAction("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_UNCOMPLETE_ACTION");
            uncompleteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent uncompletePIntent = PendingIntent.getBroadcast(context,
                    appWidgetId, uncompleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.task_single_complete_uncomplete, uncompletePIntent);
            rv.setOnClickPendingIntent(R.id.task_multi_complete_uncomplete, uncompletePIntent);

            // Change quadrant
            Intent changeIntent = new Intent(context, QuadrantDialogActivity.class);
            changeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            changeIntent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId);
            changeIntent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", quadrant);
            PendingIntent changePIntent = PendingIntent.getActivity(context,
                    appWidgetId, changeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            rv.setOnClickPendingIntent(R.id.list_select, changePIntent);

            // Add task
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent addTaskIntent = new Intent(context, AddTaskDialogActivity.class);
                addTaskIntent.putExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_LIST", true);
                addTaskIntent.putExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_QUADRANT", true);
                addTaskIntent.putExtra("com.lanvovik.ike.broadcast.extra.EDIT_MODE", false);
                addTaskIntent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId);
                addTaskIntent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", quadrant);
                PendingIntent addTaskPIntent = PendingIntent.getActivity(context,
                        appWidgetId, addTaskIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                rv.setOnClickPendingIntent(R.id.list_select_add, addTaskPIntent);
            } else {
                Intent upIntent = new Intent(context, MainActivity.class);
                Intent startIntent = new Intent(context, TaskListActivity.class);
                upIntent.putExtra("com.lanvovik.ike.listid", listId);
                startIntent.putExtra("com.lanvovik.ike.listid", listId);
                startIntent.putExtra("com.lanvovik.ike.tasktype", quadrant);
                startIntent.putExtra("com.lanvovik.ike.addnew", true);
                // MainActivity is placed under TaskListActivity, so pressing back from the task
                // list lands on the main screen instead of leaving the app.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(upIntent);
                stackBuilder.addNextIntent(startIntent);

                // Use the stack to construct the pending intent; a negative request code never
                // equals the list icon's
                PendingIntent addTaskI = stackBuilder.getPendingIntent(-appWidgetId,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                rv.setOnClickPendingIntent(R.id.list_select_add, addTaskI);
            }

            // Edit buttons get an intent only on Lollipop and later, the same condition under
            // which the add-task dialog is used. The edit handler in onReceive opens that dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Edit
                Intent editIntent = new Intent(context, QuadListWidgetProvider.class);
                editIntent.setAction("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_EDIT_ACTION");
                editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent editPIntent = PendingIntent.getBroadcast(context,
                        appWidgetId, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.task_single_edit, editPIntent);
                rv.setOnClickPendingIntent(R.id.task_single_complete_edit, editPIntent);
            }

            // View
            Intent viewIntent = new Intent(context, QuadListWidgetProvider.class);
            viewIntent.setAction("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_VIEW_ACTION");
            viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent viewPIntent = PendingIntent.getBroadcast(context,
                    appWidgetId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.task_single_view, viewPIntent);
            rv.setOnClickPendingIntent(R.id.task_single_complete_view, viewPIntent);

            // Icon
            PendingIntent listIntent = createListPendingIntent(context, appWidgetId, listId, quadrant);
            rv.setOnClickPendingIntent(R.id.list_icon, listIntent);
        }

        // Reached in every case except a list that was not found above. Unlike updateToolbar, it
        // replaces the widget's views outright.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /* Opens the task list of the given list and quadrant, with the main activity behind it. */
    public static PendingIntent createListPendingIntent(Context context, int widgetId,
                                                     long listId, int type) {
        Intent upIntent = new Intent(context, MainActivity.class);
        Intent activityIntent = new Intent(context, TaskListActivity.class);
        upIntent.putExtra("com.lanvovik.ike.listid", listId);
        activityIntent.putExtra("com.lanvovik.ike.listid", listId);
        activityIntent.putExtra("com.lanvovik.ike.tasktype", type);

        // Disable list animation
        activityIntent.putExtra("com.lanvovik.ike.tasklist.disableanimation", true);
        // Request code example: widget 7 showing quadrant 2 gets 7 * 4 + 2 = 30. Quadrants 0 to 3
        // of widget 7 use 28 to 31, and widget 8 starts at 32.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(upIntent);
        stackBuilder.addNextIntent(activityIntent);
        // FLAG_CANCEL_CURRENT replaces any matching earlier intent, so the newest list id and
        // quadrant are used. The request code is unique per widget and quadrant.
        return stackBuilder.getPendingIntent(widgetId * 4 + type, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Called when the widget's options, such as its size, change. It redraws from the saved config
     * without recomputing the toolbar child, then lets the base class finish.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        updateWidget(context, appWidgetManager, appWidgetId,
                QuadListWidgetConfig.getListId(context, appWidgetId),
                QuadListWidgetConfig.getQuadrant(context, appWidgetId),
                QuadListWidgetConfig.getSelectedTasks(context, appWidgetId), false);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Runs when the system asks for an update. Each widget is redrawn from its saved list,
     * quadrant and selection, and its toolbar child is recomputed so it matches the stored
     * selection.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update each of the widgets with the remote adapter
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, QuadListWidgetConfig.getListId(context, appWidgetId),
                    QuadListWidgetConfig.getQuadrant(context, appWidgetId),
                    QuadListWidgetConfig.getSelectedTasks(context, appWidgetId),
                    true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatches on the action. Each branch reads the widget id from the intent or looks up
        // every widget of this provider, then loads that widget's config before acting.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        // A null action cannot be compared with equals below, so it goes straight to the base
        // class.
        if (intent.getAction() == null) {
            super.onReceive(context, intent);
            return;
        } else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_UPDATE")) {
            // A task list changed, refresh the widgets showing it
            long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
            // Read as an int but held in a long and compared with each widget's int quadrant. A
            // widget is touched only when both its list id and its quadrant match.
            long quadrant = intent.getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", -1);
            ComponentName provider = new ComponentName(context.getApplicationContext(),
                    QuadListWidgetProvider.class);
            int appWidgetIds[] = appWidgetManager.getAppWidgetIds(provider);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                // For each widget with matching list ids, try to update
                for (int appWidgetId : appWidgetIds) {
                    long curId = QuadListWidgetConfig.getListId(context, appWidgetId);
                    int curType = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
                    if (curId == listId && curType == quadrant) {
                        // The broadcast this provider sends after complete or uncomplete has no
                        // UPDATE_ACTION, so it takes the else branch, which refreshes rows and
                        // redraws the widget.
                        String updateAction = intent.getStringExtra("com.lanvovik.ike.broadcast.extra.UPDATE_ACTION");
                        // Moved or deleted tasks are dropped from the selection
                        if (updateAction != null &&
                                (updateAction.equals("com.lanvovik.ike.broadcast.TASK_MOVED") ||
                                        updateAction.equals("com.lanvovik.ike.broadcast.TASK_DELETED"))) {
                            Set<String> selectedTasks = QuadListWidgetConfig.getSelectedTasks(context, appWidgetId);
                            boolean refreshToolbar = true;
                            if (selectedTasks != null) {
                                // origSize is kept so the same toolbar rule as a click can apply:
                                // the toolbar refreshes only while the set ends with at most two
                                // ids and did not start with three.
                                int origSize = selectedTasks.size();
                                long[] tasks = intent.getLongArrayExtra("com.lanvovik.ike.broadcast.extra.TASKS");
                                if (tasks != null && tasks.length > 0) {
                                    for (long taskId : tasks) {
                                        selectedTasks.remove(String.valueOf(taskId));
                                    }
                                }
                                // Leave the toolbar as is while more than two tasks are or were selected
                                if (selectedTasks.size() > 2 || origSize == 3) {
                                    refreshToolbar = false;
                                }
                            }
                            // Saved even when none of the broadcast ids were selected. A null set
                            // is saved as null, and with refreshToolbar still true the toolbar
                            // then shows child 0.
                            QuadListWidgetConfig.saveSelectedTasks(context, appWidgetId, selectedTasks);
                            updateToolbar(context, appWidgetManager, appWidgetId, curId, curType,
                                    selectedTasks, refreshToolbar);
                            // Only moves or deletes made from the view or add-task dialogs also
                            // refresh the rows and redraw here. For other senders, only the
                            // toolbar update above runs.
                            String className = intent.getStringExtra("com.lanvovik.ike.broadcast.extra.CLASS");
                            if (className.equals(ViewTaskDialogActivity.class.getName()) ||
                                    className.equals(AddTaskDialogActivity.class.getName())) {
                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                                updateWidget(context, appWidgetManager, appWidgetId, curId,
                                        curType, selectedTasks, false);
                            }
                        } else {
                            Set<String> selectedTasks = QuadListWidgetConfig.getSelectedTasks(context, appWidgetId);
                            // All other updates don't remove task selections
                            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                            updateWidget(context, appWidgetManager, appWidgetId, curId,
                                    curType, selectedTasks, false);
                        }
                    }
                }
            }
        } else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_THEME_CHANGED") ||
                intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_QUADRANT_RENAMED") ||
                intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_LIST_RENAMED")) {
            // Theme and name changes apply to every quadrant of a list, so widgets match on list
            // id alone. Each one is rebuilt in full to pick up the new colors and titles, with its
            // selection untouched.
            long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
            ComponentName provider = new ComponentName(context.getApplicationContext(),
                    QuadListWidgetProvider.class);
            int appWidgetIds[] = appWidgetManager.getAppWidgetIds(provider);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                // For each widget with matching list ids, do full widget update
                for (int appWidgetId : appWidgetIds) {
                    long curId = QuadListWidgetConfig.getListId(context, appWidgetId);
                    if (curId == listId) {
                        updateWidget(context, appWidgetManager, appWidgetId, listId,
                                QuadListWidgetConfig.getQuadrant(context, appWidgetId),
                                QuadListWidgetConfig.getSelectedTasks(context, appWidgetId),
                                false);
                    }
                }
            }
        } else if (intent.getAction().equals("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_CLICK_ACTION")) {
            // Toggle a task's selection
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // Falls back to -1 when the merged intent carries no TASK_ID. That value is then
            // toggled like any other id.
            long id = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", -1);
            Set<String> selectedTasks = QuadListWidgetConfig.getSelectedTasks(context, appWidgetId);
            // A widget with nothing saved starts from an empty set, so its first click adds one
            // id.
            if (selectedTasks == null) {
                selectedTasks = new HashSet<>();
            }

            String idStr = String.valueOf(id);
            int origSize = selectedTasks.size();
            if (selectedTasks.contains(idStr)) {
                selectedTasks.remove(idStr);
            } else {
                selectedTasks.add(String.valueOf(id));
            }
            int newSize = selectedTasks.size();
            // Saved before notifyAppWidgetViewDataChanged, so the rows' selected look follows the
            // new set when they reload.
            QuadListWidgetConfig.saveSelectedTasks(context, appWidgetId, selectedTasks);

            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
            boolean refreshToolbar = true;
            // Trace of this rule: going from 0 to 1, 1 to 2, 2 to 1 or 1 to 0 refreshes the
            // toolbar. Going from 2 to 3 (newSize 3), 3 to 2 (origSize 3), or any change that
            // leaves more than two does not. The child chosen when the set reached two therefore
            // stays while the set grows and shrinks back to two.
            if (newSize > 2 || origSize == 3) {
                refreshToolbar = false;
            }
            if (refreshToolbar) {
                updateToolbar(context, appWidgetManager, appWidgetId,
                        QuadListWidgetConfig.getListId(context, appWidgetId),
                        QuadListWidgetConfig.getQuadrant(context, appWidgetId),
                        selectedTasks, refreshToolbar);
            }
        } else if (intent.getAction().equals("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_DESELECT_ACTION")) {
            // Deselect everything
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // Read only to pass along. With a null selection, getToolbarState returns 0.
            long listId = QuadListWidgetConfig.getListId(context, appWidgetId);
            int quadrant = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
            QuadListWidgetConfig.saveSelectedTasks(context, appWidgetId, null);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
            updateToolbar(context, appWidgetManager, appWidgetId, listId, quadrant, null, true);
        } else if (intent.getAction().equals("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_COMPLETE_ACTION") ||
                intent.getAction().equals("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_UNCOMPLETE_ACTION")) {
            // Completes or uncompletes all selected tasks
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Set<String> selectedTasks = QuadListWidgetConfig.getSelectedTasks(context, appWidgetId);
            // An empty or missing selection makes the complete and uncomplete buttons do nothing.
            // The widget's own list and quadrant are passed to the database for every selected id.
            if (selectedTasks != null && selectedTasks.size() > 0) {
                long listId = QuadListWidgetConfig.getListId(context, appWidgetId);
                int quadrant = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
                QuadListWidgetConfig.saveSelectedTasks(context, appWidgetId, null);

                TaskDatabase db = new TaskDatabase(context);
                Task task;
                long[] ids = new long[selectedTasks.size()];
                int count = 0;
                for (String taskId : selectedTasks) {
                    long id = Long.parseLong(taskId);
                    // The task is read before its state changes. On complete it is handed to
                    // cancelReminders, and on uncomplete to scheduleReminders.
                    task = db.getTaskById(id);
                    if (intent.getAction().equals("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_COMPLETE_ACTION")) {
                        db.completeTask(quadrant, listId, id);
                        TaskReminders.cancelReminders(context, db, task);
                    } else if (intent.getAction().equals("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_UNCOMPLETE_ACTION")) {
                        db.uncompleteTask(quadrant, listId, id);
                        TaskReminders.scheduleReminders(context, db, task);
                    }
                    // ids collects every processed id in the set's iteration order. It is full at
                    // the end, because count reaches the set size.
                    ids[count++] = id;
                }

                // Send a broadcast
                Intent bcastIntent = new Intent("com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
                bcastIntent.setAction("com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
                bcastIntent.putExtra("com.lanvovik.ike.broadcast.extra.CLASS", getClass().getName());
                bcastIntent.putExtra("com.lanvovik.ike.broadcast.extra.TASKS", ids);
                bcastIntent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId);
                bcastIntent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", quadrant);
                context.sendBroadcast(bcastIntent);
                QuadListWidgetConfig.saveSelectedTasks(context, appWidgetId, null);
                updateToolbar(context, appWidgetManager, appWidgetId, listId, quadrant, null, true);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
            }
        } else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASK_COMPLETED")) {
            // Keeps the selection but recomputes the toolbar, since a selected task's completion
            // may have changed. It also reloads the rows of widgets showing this list and
            // quadrant.
            long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
            int quadrant = intent.getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", -1);
            ComponentName provider = new ComponentName(context.getApplicationContext(),
                    QuadListWidgetProvider.class);
            int appWidgetIds[] = appWidgetManager.getAppWidgetIds(provider);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                for (int appWidgetId : appWidgetIds) {
                    long curId = QuadListWidgetConfig.getListId(context, appWidgetId);
                    int curType = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
                    if (curId == listId && curType == quadrant) {
                        updateToolbar(context, appWidgetManager, appWidgetId, curId, curType,
                                QuadListWidgetConfig.getSelectedTasks(context, appWidgetId), true);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                    }
                }
            }
        } else if (intent.getAction().equals("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_EDIT_ACTION")) {
            // Edits a task
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // The selection is cleared and the toolbar reset whatever its size. The editor opens
            // only when exactly one id was selected.
            long listId = QuadListWidgetConfig.getListId(context, appWidgetId);
            int quadrant = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
            Set<String> selectedTasks = QuadListWidgetConfig.getSelectedTasks(context, appWidgetId);
            QuadListWidgetConfig.saveSelectedTasks(context, appWidgetId, null);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
            updateToolbar(context, appWidgetManager, appWidgetId, listId, quadrant, null, true);

            if (selectedTasks != null && selectedTasks.size() == 1) {
                Iterator<String> it = selectedTasks.iterator();
                long taskId = Long.parseLong(it.next());
                Intent addIntent = new Intent(context, AddTaskDialogActivity.class);
                addIntent.putExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_LIST", true);
                addIntent.putExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_QUADRANT", true);
                addIntent.putExtra("com.lanvovik.ike.broadcast.extra.EDIT_MODE", true);
                addIntent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId);
                addIntent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", quadrant);
                addIntent.putExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", taskId);
                // NEW_TASK is required to start an activity from a receiver's context, which has
                // no task of its own.
                addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(addIntent);
            }
        } else if (intent.getAction().equals("com.lanvovik.ike.quadlistwidgetprovider.LIST_ITEM_VIEW_ACTION")) {
            // Views a task in read only mode
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            long listId = QuadListWidgetConfig.getListId(context, appWidgetId);
            int quadrant = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
            Set<String> selectedTasks = QuadListWidgetConfig.getSelectedTasks(context, appWidgetId);
            QuadListWidgetConfig.saveSelectedTasks(context, appWidgetId, null);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
            updateToolbar(context, appWidgetManager, appWidgetId, listId, quadrant, null, true);
            if (selectedTasks != null && selectedTasks.size() == 1) {
                Iterator<String> it = selectedTasks.iterator();
                long taskId = Long.parseLong(it.next());
                // From Lollipop, a read-only dialog opens in a new task, and CLEAR_TASK drops
                // whatever that task held. Earlier versions open the task list with viewid, on top
                // of MainActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent viewIntent = new Intent(context, ViewTaskDialogActivity.class);
                    viewIntent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId);
                    viewIntent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", quadrant);
                    viewIntent.putExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", taskId);
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(viewIntent);
                } else {
                    Intent upIntent = new Intent(context, MainActivity.class);
                    Intent startIntent = new Intent(context, TaskListActivity.class);
                    upIntent.putExtra("com.lanvovik.ike.listid", listId);
                    startIntent.putExtra("com.lanvovik.ike.listid", listId);
                    startIntent.putExtra("com.lanvovik.ike.tasktype", quadrant);
                    startIntent.putExtra("com.lanvovik.ike.viewid", taskId);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(upIntent);
                    stackBuilder.addNextIntent(startIntent);
                    stackBuilder.startActivities();
                }
            }
        } else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_LIST_DELETED")) {
            // Point all widgets of the deleted list at the first remaining list
            long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
            ComponentName provider = new ComponentName(context.getApplicationContext(),
                    QuadListWidgetProvider.class);
            int appWidgetIds[] = appWidgetManager.getAppWidgetIds(provider);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                // For each widget with matching list ids, do full widget update
                for (int appWidgetId : appWidgetIds) {
                    // Each matching widget keeps its quadrant but moves to the first list
                    // returned, and its selection is cleared. If no lists remain, the widget is
                    // left as it was.
                    long id = QuadListWidgetConfig.getListId(context, appWidgetId);
                    if (id == listId) {
                        ListRepository repo = new ListRepository(context);
                        List<ListInfo> lists = repo.getLists();
                        if (lists.size() > 0) {
                            ListInfo list = lists.get(0);
                            int type = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
                            QuadListWidgetConfig.saveSelectedTasks(context, appWidgetId, null);
                            QuadListWidgetConfig.saveListId(context, appWidgetId, list.getId());
                            updateWidget(context, appWidgetManager, appWidgetId, list.getId(),
                                    type, null, true);
                        }
                    }
                }
            }
        }
        // Also reached after every custom action. The base class acts only on the standard widget
        // actions, sending them to onUpdate and onAppWidgetOptionsChanged above.
        super.onReceive(context, intent);
    }
}
