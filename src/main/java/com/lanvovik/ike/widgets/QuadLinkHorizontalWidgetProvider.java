/*
 * Renders a widget for all four quadrants of one task list. Each quadrant shows its theme colours,
 * a progress ring, the open-task count, its name and a due/overdue status text, and the list title
 * is optional. The list id and title setting come from QuadLinkHorizontalWidgetConfig. onUpdate,
 * onAppWidgetOptionsChanged and the app's broadcasts all end in updateWidget, which loads the list
 * and theme once and calls fillQuadrant four times on one shared RemoteViews before pushing it.
 * Each quadrant gets its own tap action.
 */
package com.lanvovik.ike.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.components.DateFormatter;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.tasklist.TaskListActivity;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.List;

public class QuadLinkHorizontalWidgetProvider extends AppWidgetProvider {
	
	/**
	 * The span arguments are unused, so every widget size gets the same dimension.
	 */
	private static int getIconSize(Context context, int minWidth, int minHeight) {
		return context.getResources().getDimensionPixelSize(R.dimen.widget_quad_link_horizontal_icon_size);
	}
	
	/**
	 * Widget 5 with quadrant 2 gets request code 5*4+2 = 22; widget 5's codes are 20 to 23 and
	 * widget 6's start at 24. FLAG_CANCEL_CURRENT replaces an earlier intent under the same code,
	 * so its extras stay current.
	 */
	public static PendingIntent buildTaskListIntent(Context context, int appWidgetId, long listId, int quadrant) {
		Intent mainIntent = new Intent(context, MainActivity.class);
		Intent taskListIntent = new Intent(context, TaskListActivity.class);
		mainIntent.putExtra("com.lanvovik.ike.listid", listId);
		taskListIntent.putExtra("com.lanvovik.ike.listid", listId);
		taskListIntent.putExtra("com.lanvovik.ike.tasktype", quadrant);
		taskListIntent.putExtra("com.lanvovik.ike.tasklist.disableanimation", true);
		
		// Back stack: main screen first, then the task list on top
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(mainIntent);
		stackBuilder.addNextIntent(taskListIntent);
		
		// The request code is unique per widget and quadrant, so one quadrant's intent never
		// cancels another's
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(appWidgetId * 4 + quadrant,
		        PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingIntent;
	}
	
	/**
	 * Fills one quadrant into the shared views using the caller's view ids, so the four quadrants
	 * differ only in colours, quadrant id and ids.
	 */
	private static void fillQuadrant(Context context, int appWidgetId, TaskDatabase taskDatabase, RemoteViews views,
			int iconSize, int backgroundColor, int progressColor, ListInfo list, int quadrantId,
			int quadrantLayoutId, int backgroundId, int progressBackgroundId,
			int progressRingId, int taskNumId, int quadrantNameId, int statusId) {
		
		long listId = list.getId();
		int numTasks = taskDatabase.countTasks(listId, quadrantId);
		int completedTasks = taskDatabase.countCompleted(listId, quadrantId);

		PendingIntent pendingIntent = buildTaskListIntent(context, appWidgetId, listId, quadrantId);

		views.setOnClickPendingIntent(quadrantLayoutId, pendingIntent);

		WidgetIconRenderer.fillColorImage(views, backgroundId, backgroundColor);
		WidgetIconRenderer.drawCircleOutline(views, progressBackgroundId, progressColor, iconSize);
		// The percentage truncates, so 1 done of 3 gives 33. With no tasks, 0f/0 is NaN and the
		// cast yields 0.
		WidgetIconRenderer.drawProgressArc(views, progressRingId, progressColor, iconSize, (int) ((float) completedTasks / numTasks * 100));
		views.setTextViewText(taskNumId, String.valueOf(numTasks - completedTasks));
		views.setTextViewText(quadrantNameId, WidgetIconRenderer.quadrantName(context, list, quadrantId));
		
		
		//Due tasks for today
		int numberOfDueTasksToday = taskDatabase.countIncompleteDueInRange(listId, quadrantId, System.currentTimeMillis(), DateFormatter.endOfToday());
		int numberOfOverdueTasks = taskDatabase.countDueTasks(listId, quadrantId, System.currentTimeMillis());
		
		// The status text always ends with exactly two line breaks: "due\n\n", "overdue\n\n",
		// "due\noverdue\n", or "\n\n" when neither count is above zero. Each quadrant's status
		// text therefore keeps the same number of lines.
		String data = "";
		if (numberOfDueTasksToday > 0){
			// getQuantityString picks the plural form for the count and also formats the count
			// into the text.
			data += context.getResources().getQuantityString(R.plurals.tasklist_stat_due_today, numberOfDueTasksToday, numberOfDueTasksToday) + "\n";
			if (numberOfOverdueTasks == 0) {
				data += "\n";
			}
		}
		
		if (numberOfOverdueTasks > 0) {
			data += context.getResources().getQuantityString(R.plurals.tasklist_stat_overdue, numberOfOverdueTasks, numberOfOverdueTasks) + "\n";
			if (numberOfDueTasksToday == 0) {
				data += "\n";
			}
		}
		
		if (data.length() == 0) {
			data = "\n\n";
		}
		
		views.setTextViewText(statusId, data);
	}
	
	/**
	 * With listId -1 (unconfigured) or a list that no longer exists, nothing is pushed, so the
	 * host keeps whatever was drawn before.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, long listId) {
		
		if (listId != -1L) {

			ListRepository listRepository = new ListRepository(context);
			ListInfo listInfo = listRepository.findById(listId);
			// A deleted list is left as it was drawn, like an unconfigured one
			if (listInfo == null) {
				return;
			}
			
			// Calculate the actual size of the widget on the display
			Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
			int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	
			RemoteViews views = createRemoteViews(context, minWidth, minHeight);
	
			// Load list theme
			QuadrantColors colors = ThemeManager.loadTheme(context, listInfo.getTheme());
	
			int iconSize = getIconSize(context, minWidth, minHeight);
			// One database helper serves the queries for all four quadrants.
			TaskDatabase taskDatabase = new TaskDatabase(context);

			// The visibility is set on every redraw because the views are rebuilt from the layout
			// each time.
			views.setViewVisibility(R.id.list_title,
					QuadLinkHorizontalWidgetConfig.getShowListName(context, appWidgetId) ? View.VISIBLE : View.GONE);
			views.setTextViewText(R.id.list_title, listInfo.getTitle());
			
			//quadrant 0 UL
			fillQuadrant(context, appWidgetId, taskDatabase, views, iconSize, colors.getUpperLeftColor(), colors.getUpperLeftAccent(), listInfo, 0,
					R.id.quadrant_ul, R.id.ul_bg, R.id.ul_progress_bg,
					R.id.ul_progress_ring, R.id.ul_task_num, R.id.ul_quadrant_name, R.id.ul_status);
			
			//quadrant 1 UR
			fillQuadrant(context, appWidgetId, taskDatabase, views, iconSize, colors.getUpperRightColor(), colors.getUpperRightAccent(), listInfo, 1,
					R.id.quadrant_ur, R.id.ur_bg, R.id.ur_progress_bg,
					R.id.ur_progress_ring, R.id.ur_task_num, R.id.ur_quadrant_name, R.id.ur_status);
			
			//quadrant 2 LL
			fillQuadrant(context, appWidgetId, taskDatabase, views, iconSize, colors.getLowerLeftColor(), colors.getLowerLeftAccent(), listInfo, 2,
					R.id.quadrant_ll, R.id.ll_bg, R.id.ll_progress_bg,
					R.id.ll_progress_ring, R.id.ll_task_num, R.id.ll_quadrant_name, R.id.ll_status);
			
			//quadrant 3 LR
			fillQuadrant(context, appWidgetId, taskDatabase, views, iconSize, colors.getLowerRightColor(), colors.getLowerRightAccent(), listInfo, 3,
					R.id.quadrant_lr, R.id.lr_bg, R.id.lr_progress_bg,
					R.id.lr_progress_ring, R.id.lr_task_num, R.id.lr_quadrant_name, R.id.lr_status);
			
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	private static RemoteViews createRemoteViews(Context context, int minWidth, int minHeight) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quad_link_horizontal);
		return views;
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		
		long listId = QuadLinkHorizontalWidgetConfig.getListId(context, appWidgetId);
		updateWidget(context, appWidgetManager, appWidgetId, listId);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	/**
	 * The app's broadcasts are handled here, and then AppWidgetProvider.onReceive routes the
	 * standard widget actions to onUpdate and the other callbacks. Because this widget shows every
	 * quadrant, task changes, renames and theme changes only need the list id to match.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		ComponentName thisWidget = new ComponentName(context.getApplicationContext(), QuadLinkHorizontalWidgetProvider.class);
		
		if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_UPDATE") ||
				intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_QUADRANT_RENAMED") ||
				intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_THEME_CHANGED") ||
				intent.getAction().equals("com.lanvovik.ike.broadcast.TASK_COMPLETED") ||
				intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_LIST_RENAMED")) {
			long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1L);
			
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int widgetId : appWidgetIds) {
					
					long listIdInWidgetSettings = QuadLinkHorizontalWidgetConfig.getListId(context, widgetId);
					
					// A broadcast without LIST_ID gives -1, which matches only unconfigured
					// widgets, and updateWidget then skips them.
					if (listIdInWidgetSettings == listId){
						// Configure the widget
						updateWidget(context, appWidgetManager, widgetId, listIdInWidgetSettings);
					}
				}
			}
		} else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_LIST_DELETED")) {
			long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1L);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int widgetId : appWidgetIds) {
					
					long listIdInWidgetSettings = QuadLinkHorizontalWidgetConfig.getListId(context, widgetId);
					
					// The widget is repointed to the first list that loadAll returns, and the new
					// id is saved before the redraw. With no lists left, the widget is unchanged.
					// The list query runs once for each matching widget.
					if (listIdInWidgetSettings == listId){
						
						//get first list among all existing lists
						ListRepository taskListRepository = new ListRepository(context);
						List<ListInfo> infos = taskListRepository.loadAll();
						
						if (infos.size() > 0) {
							ListInfo firstList = infos.get(0);
							QuadLinkHorizontalWidgetConfig.saveListId(context, widgetId, firstList.getId());
							
							// Configure the widget
							updateWidget(context, appWidgetManager, widgetId, firstList.getId());
						}
					}
				}
			}
		}
		super.onReceive(context, intent);
	}
	
	/**
	 * Unconfigured widgets (-1) are skipped inside updateWidget.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			long listId = QuadLinkHorizontalWidgetConfig.getListId(context, appWidgetId);
			updateWidget(context, appWidgetManager, appWidgetId, listId);
		}
	}
}
