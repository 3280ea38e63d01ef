/*
 * Builds the rows of the quadrant list widget's collection view. The constructor reads the widget
 * id and highlight color from the launching intent. onCreate and onDataSetChanged load that
 * widget's list id, quadrant and selected task ids from QuadListWidgetConfig. Only
 * onDataSetChanged also queries TaskDatabase and sorts the results into tasks, so getCount,
 * getItemId and getViewAt need it to have run first. Each row shows the task's due or reset
 * subtitle, completion and selection overlays, and attachment and reminder icons, and carries a
 * fill-in intent with the task id.
 */
package com.lanvovik.ike.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lanvovik.ike.R;
import com.lanvovik.ike.components.DateFormatter;
import com.lanvovik.ike.components.ui.ReminderViews;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A factory for building {@link RemoteViews} to be inflated in the
 * context of the quadrant list widget.
 */
public class QuadListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Null until onDataSetChanged assigns it; rebuilt and re-sorted by list index on every data
     * change.
     */
    private List<Task> tasks;
    private TaskDatabase taskStore;
    private Context context;

    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent lacks the extra; it is the key for every
     * QuadListWidgetConfig lookup.
     */
    private int appWidgetId;
    /**
     * 0 when the extra is missing; applied to the selection overlay of every row.
     */
    private int highlightColor;

    private long listId;
    private int quadrant;
    /**
     * Task ids stored as decimal strings, so getViewAt matches them against
     * String.valueOf(task.getId()); may be null.
     */
    private Set<String> selectedTaskIds;

    public QuadListRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        this.highlightColor = intent.getIntExtra(
                "com.lanvovik.ike.broadcast.extra.COLOR_HL", 0);
        this.taskStore = new TaskDatabase(context);
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        // The task's database id, which is what hasStableIds returning true relies on.
        return tasks.get(position).getId();
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.widget_quad_list_row_loading);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName()
                , R.layout.widget_quad_list_row);

        Task task = tasks.get(position);

        /* Display info depending on state, if task is due or repeatable */
        if (task.isCompleted()) {
            // A completed repeating task shows the reset icon and text from ReminderViews; a
            // completed one-off task hides the subtitle.
            if (task.getDueRepeatValue() > 0) {
                row.setTextViewCompoundDrawables(R.id.subtitle
                        , R.drawable.ic_repeat_reset_12dp
                        , 0, 0, 0);
                row.setTextViewText(R.id.subtitle
                        , ReminderViews.getResetText(context, task));
                row.setViewVisibility(R.id.subtitle, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.subtitle, View.GONE);
            }
        } else {
            SpannableString dueSpannable = ReminderViews.getDueSpannable(context
                    , task.getDateDue()
                    , task.isDueAllDay());

            // A null spannable hides the subtitle and clears its drawable.
            if (dueSpannable != null) {
                if (task.getDueRepeatValue() > 0) {
                    // Repeating tasks get the overdue icon once the due date is past, otherwise
                    // the valid icon.
                    if (DateFormatter.isInPast(task.getDateDue())) {
                        row.setTextViewCompoundDrawables(R.id.subtitle
                        , R.drawable.ic_repeat_overdue_12dp
                        , 0, 0, 0);
                    } else {
                        row.setTextViewCompoundDrawables(R.id.subtitle
                                , R.drawable.ic_repeat_valid_12dp
                                , 0, 0, 0);
                    }
                } else {
                    // A non-repeating due task shows the due text with no leading icon.
                    row.setTextViewCompoundDrawables(R.id.subtitle
                            , 0, 0, 0, 0);
                }
                row.setTextViewText(R.id.subtitle, dueSpannable);
                row.setViewVisibility(R.id.subtitle, View.VISIBLE);
            } else {
                row.setTextViewCompoundDrawables(R.id.subtitle
                        , 0, 0, 0, 0);
                row.setViewVisibility(R.id.subtitle, View.GONE);
            }
        }

        // The color is set on every row; the visibility steps below decide whether the overlay is
        // seen.
        row.setInt(R.id.selected_overlay, "setBackgroundColor", highlightColor);

        if (task.isCompleted()) {
            SpannableString taskSpannableTitle = new SpannableString(task.getTitle());
            // The strikethrough covers the whole title, from index 0 to its length.
            taskSpannableTitle.setSpan(new StrikethroughSpan(), 0, task.getTitle().length(), 0);
            row.setTextViewText(R.id.title, taskSpannableTitle);
            row.setViewVisibility(R.id.completed_overlay, View.VISIBLE);
        } else {
            row.setTextViewText(R.id.title, task.getTitle());
            row.setViewVisibility(R.id.completed_overlay, View.INVISIBLE);
        }

        // Hidden by default and shown only when this task's id is in the selected set; a null set
        // selects nothing.
        row.setViewVisibility(R.id.selected_overlay, View.INVISIBLE);
        if (selectedTaskIds != null && selectedTaskIds.contains(String.valueOf(task.getId()))) {
            row.setViewVisibility(R.id.selected_overlay, View.VISIBLE);
        }

        // Next, set a fill-intent, which will be used to fill in the each row of list items
        Bundle extras = new Bundle();
        // The host merges this fill-in intent into the collection's click template, so a tap on
        // list_item delivers only the task id.
        extras.putLong("com.lanvovik.ike.broadcast.extra.TASK_ID", task.getId());
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.list_item, fillInIntent);

        /* Show some indicators */
        row.setViewVisibility(R.id.text_separator, View.GONE);

        // The separator starts GONE, and each present indicator also makes it visible. For
        // example, a task with notes only shows icon_note and the separator.
        if (task.getImagePath() != null && task.getImagePath().length() > 0) {
            row.setViewVisibility(R.id.icon_image, View.VISIBLE);
            row.setViewVisibility(R.id.text_separator, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.icon_image, View.GONE);
        }
        if (task.getAudioPath() != null && task.getAudioPath().length() > 0) {
            row.setViewVisibility(R.id.icon_audio, View.VISIBLE);
            row.setViewVisibility(R.id.text_separator, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.icon_audio, View.GONE);
        }
        if (task.getNotes() != null && task.getNotes().length() > 0) {
            row.setViewVisibility(R.id.icon_note, View.VISIBLE);
            row.setViewVisibility(R.id.text_separator, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.icon_note, View.GONE);
        }
        if (task.getTimeReminderCount() > 0) {
            row.setViewVisibility(R.id.icon_time_reminder, View.VISIBLE);
            row.setViewVisibility(R.id.text_separator, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.icon_time_reminder, View.GONE);
        }
        if (task.getLocationReminderCount() > 0) {
            row.setViewVisibility(R.id.icon_location_reminder, View.VISIBLE);
            row.setViewVisibility(R.id.text_separator, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.icon_location_reminder, View.GONE);
        }

        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same layout; the loading row is supplied separately by
        // getLoadingView.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        // Loads only the widget settings; tasks stays unset until onDataSetChanged.
        listId = QuadListWidgetConfig.getListId(context, appWidgetId);
        quadrant = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
        selectedTaskIds = QuadListWidgetConfig.getSelectedTasks(context, appWidgetId);
    }

    @Override
    public void onDataSetChanged() {
        listId = QuadListWidgetConfig.getListId(context, appWidgetId);
        quadrant = QuadListWidgetConfig.getQuadrant(context, appWidgetId);
        selectedTaskIds = QuadListWidgetConfig.getSelectedTasks(context, appWidgetId);

        // Queried by quadrant and list, then ordered in place.
        tasks = taskStore.getTasksByTypeAndList(quadrant, listId);
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                // Ascending by list index. For example, indices 2 and 5 give -3, so the index-2
                // task comes first.
                return lhs.getListIndex() - rhs.getListIndex();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Nothing to do!
    }
}
