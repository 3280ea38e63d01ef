package com.lanvovik.ike.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.tasklist.TaskListActivity;

import java.util.List;

/**
 * Binds the add button of every quick-add widget instance to a task-creation screen.
 */
public class QuickAddWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager
            appWidgetManager, int[] appWidgetIds) {

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_quick_add);

            // On Lollipop and later the button opens AddTaskDialogActivity with the widget id.
            // Older versions open TaskListActivity for the first list, with MainActivity below it
            // in the back stack.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(context, AddTaskDialogActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                // The widget id as request code keeps each widget's intent apart from the others'.
                // FLAG_CANCEL_CURRENT replaces any matching intent, so the new extras are the ones
                // delivered.
                final PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                views.setOnClickPendingIntent(R.id.widget_add_btn, pendingIntent);
            }
            else {
                ListRepository listRepository = new ListRepository(context);
                List<ListInfo> lists = listRepository.loadAll();
                // This stays -1 when no lists are stored and is passed on as is.
                long listId = -1;
                if (lists != null && lists.size() > 0) {
                    listId = lists.get(0).getId();
                }

                Intent mainIntent = new Intent(context, MainActivity.class);
                Intent addIntent = new Intent(context, TaskListActivity.class);
                mainIntent.putExtra("com.lanvovik.ike.listid", listId);
                addIntent.putExtra("com.lanvovik.ike.listid", listId);
                addIntent.putExtra("com.lanvovik.ike.tasktype", 0);
                addIntent.putExtra("com.lanvovik.ike.addnew", true);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // the Main activity forms the bottom of the back stack
                stackBuilder.addNextIntent(mainIntent);
                // the task list opening a new task goes on top of it
                stackBuilder.addNextIntent(addIntent);
                // get a PendingIntent containing the entire back stack; the request code is
                // negative, as on the other widgets' add stacks, so it never equals a quadrant's
                final PendingIntent pendingIntent = stackBuilder.getPendingIntent(-appWidgetId, PendingIntent.FLAG_CANCEL_CURRENT);

                views.setOnClickPendingIntent(R.id.widget_add_btn, pendingIntent);
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
