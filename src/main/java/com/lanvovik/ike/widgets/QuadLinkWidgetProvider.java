/*
 * Draws the four-quadrant summary widget for the task list that QuadLinkWidgetConfig saved for
 * each widget. Each quadrant shows its count of open tasks, a completion ring and a due-today and
 * overdue status, and tapping it opens that quadrant's task list above MainActivity. The widget's
 * size picks both the layout and the icon size, using the same thresholds in createRemoteViews and
 * getIconSize. onUpdate, onAppWidgetOptionsChanged and the app's task-list broadcasts in onReceive
 * all end in updateWidget with a list id read back from preferences. When a list is deleted,
 * widgets bound to it move to the first remaining list.
 */
package com.lanvovik.ike.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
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

/**
 * Implementation of App Widget functionality.
 */
public class QuadLinkWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Uses the same column and row thresholds as createRemoteViews, so the ring size fits the
	 * layout chosen there. For example, 3 columns by 4 rows gives the large size, 3 by 3 gives
	 * medium, 2 columns by 3 rows gives small_long and 2 by 2 gives small. Anything smaller keeps
	 * the small default.
	 */
	private static int getIconSize(Context context, int widthUnits, int heightUnits) {
		int rows = WidgetIconRenderer.cellCountFor(heightUnits);
        int columns = WidgetIconRenderer.cellCountFor(widthUnits);
        
    	int iconSize = context.getResources().getDimensionPixelSize(R.dimen.widget_quad_link_icon_size_small);
        if (columns >=3 && rows >= 4) {
	    	iconSize = context.getResources().getDimensionPixelSize(R.dimen.widget_quad_link_icon_size_large);
        }
        else if (columns >=3 && rows >= 3) {
	    	iconSize = context.getResources().getDimensionPixelSize(R.dimen.widget_quad_link_icon_size_medium);
		}
		else if (columns >=2 && rows >= 2) {
	    	if (rows > 2) {
		    	iconSize = context.getResources().getDimensionPixelSize(R.dimen.widget_quad_link_icon_size_small_long);
	    	}
	    	else {
		    	iconSize = context.getResources().getDimensionPixelSize(R.dimen.widget_quad_link_icon_size_small);
	    	}
		}
        
        return iconSize;
	}

	/**
	 * Type is the quadrant index 0 to 3, and the task list opens with its animation disabled. The
	 * request code is appWidgetId * 4 + type. For example, widget 5's quadrant 2 gets 22 and
	 * widget 6's quadrant 0 gets 24, so for types 0 to 3 the codes of neighbouring widgets follow
	 * on without overlap.
	 */
	public static PendingIntent createPendingIntent(Context context, int appWidgetId, long taskListId, int type) {
		Intent mainNav = new Intent(context, MainActivity.class);
		Intent taskNav = new Intent(context, TaskListActivity.class);
		mainNav.putExtra("com.lanvovik.ike.listid", taskListId);
		taskNav.putExtra("com.lanvovik.ike.listid", taskListId);
		taskNav.putExtra("com.lanvovik.ike.tasktype", type);
		taskNav.putExtra("com.lanvovik.ike.tasklist.disableanimation", true);

		// The stack puts MainActivity under TaskListActivity, so Back from the opened quadrant
		// lands on the main screen; both intents carry the list id.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(mainNav);
		stackBuilder.addNextIntent(taskNav);
		// The request code is unique per widget and quadrant, so PendingIntents that differ only in
		// extras, like the four quadrants, are not merged; FLAG_CANCEL_CURRENT replaces any equal
		// one still held.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(appWidgetId * 4 + type, PendingIntent.FLAG_CANCEL_CURRENT);
		
		return pendingIntent;
	}
	
	/**
	 * Fills one quadrant from TaskDatabase counts for quadrantType of taskList: the tap target,
	 * background fill, ring outline, progress arc, remaining count, title and status lines. The
	 * passed view ids decide which quadrant's views are written.
	 */
	private static void populateQuadrant(Context context, int appWidgetId, TaskDatabase taskDatabase, RemoteViews widgetViews, 
			int iconSize, int bgColor, int progressColor, ListInfo taskList, int quadrantType, 
			int quadrantId, int iconId, int iconRingId, int iconGraphId, int taskNumId, int quadrantTitleId, int statusId) {
		long taskListId = taskList.getId();
		int taskCount = taskDatabase.countTasks(taskListId, quadrantType),
			completedCount = taskDatabase.countCompleted(taskListId, quadrantType);
		
		widgetViews.setOnClickPendingIntent(quadrantId, createPendingIntent(context, appWidgetId, taskListId, quadrantType));
		WidgetIconRenderer.fillColorImage(widgetViews, iconId, bgColor);
		WidgetIconRenderer.drawCircleOutline(widgetViews, iconRingId, progressColor, iconSize);
		// With 3 of 4 tasks done this is 0.75, drawn as 75 percent. With no tasks, 0f / 0f is NaN
		// and casting NaN to int yields 0, so an empty quadrant shows an empty arc.
		float fPercentComplete = (float)completedCount / (float)taskCount;
		int percentageComplete = (int) (fPercentComplete * 100);
    	WidgetIconRenderer.drawProgressArc(widgetViews, iconGraphId, progressColor, iconSize, percentageComplete);
		// Shows the tasks still open: 4 tasks with 3 done shows 1.
		widgetViews.setTextViewText(taskNumId, String.valueOf(taskCount - completedCount));
		widgetViews.setTextViewText(quadrantTitleId, WidgetIconRenderer.quadrantName(context, taskList, quadrantType));

		// dueToday is counted over the range from now to DateFormatter.endOfToday(), and
		// dueOverdue against the current time alone; they fill the due-today and overdue plural
		// lines.
		int dueToday = taskDatabase.countIncompleteDueInRange(taskListId, quadrantType, System.currentTimeMillis(), DateFormatter.endOfToday());
		int dueOverdue = taskDatabase.countDueTasks(taskListId, quadrantType, System.currentTimeMillis());
		String sDueInfo = "";
		// Each case ends with exactly two line breaks, so the status block keeps the same height.
		// Only one count gives its line plus an empty one, both counts give one line each, and
		// neither gives the two bare breaks set below.
		if (dueToday > 0) {
            sDueInfo += context.getResources().getQuantityString(R.plurals.tasklist_stat_due_today, dueToday, dueToday) + "\n";
            if (dueOverdue == 0) {
            	sDueInfo += "\n";
            }
		}
		if (dueOverdue > 0) {
            sDueInfo += context.getResources().getQuantityString(R.plurals.tasklist_stat_overdue, dueOverdue, dueOverdue) + "\n";
            if (dueToday == 0) {
            	sDueInfo += "\n";
            }
		}
        if (sDueInfo.length() == 0) {
        	sDueInfo = "\n\n";		// Set to two line breaks for proper alignment
        }
        
        widgetViews.setTextViewText(statusId, sDueInfo);
	}
	
	/**
	 * Redraws one widget for taskListId. For -1, the value getListId returns when nothing was
	 * saved, it draws nothing and leaves the widget as it is. The RemoteViews is rebuilt in full
	 * and pushed in the single updateAppWidget call at the end, so nothing shows until every
	 * quadrant and click target is set.
	 */
	static void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final long taskListId) {

		if (taskListId != -1) {
			final ListRepository store = new ListRepository(context);
			ListInfo taskList = store.findById(taskListId);
			// A deleted list is left as it was drawn, like an unconfigured one
			if (taskList == null) {
				return;
			}

			// Find out how big the widget is
			Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);	
			// The current minimum size, in dp, comes from the widget options, so a resize followed
			// by a redraw picks a fitting layout.
			int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			
			// Set up remote views
	    	RemoteViews widgetViews = createRemoteViews(context, minWidth, minHeight);
	    	// Colors come from the list's own theme, so widgets bound to different lists can look
	    	// different.
	    	QuadrantColors quadrantColors = ThemeManager.loadTheme(context, taskList.getTheme());

	        final int iconSize = getIconSize(context, minWidth, minHeight);

	        TaskDatabase taskDatabase = new TaskDatabase(context);
	        widgetViews.setTextViewText(R.id.list_title, taskList.getTitle());
		        
	        // Set the list selection intent
			Intent intent = new Intent(context, ListDialogActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra(ListDialogActivity.EXTRA_LIST_ID, taskList.getId());
			// The widget id as request code keeps each widget's intent apart from the others'.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    	widgetViews.setOnClickPendingIntent(R.id.list_select, pendingIntent);

	        // Populate quadrants
	        populateQuadrant(context, appWidgetId, taskDatabase, widgetViews, iconSize, quadrantColors.getUpperLeftColor(), quadrantColors.getUpperLeftAccent(), taskList, 0, 
	        		R.id.quadrant_ul, R.id.ul_bg, R.id.ul_progress_bg, R.id.ul_progress_ring, R.id.ul_task_num, R.id.ul_quadrant_name, R.id.ul_status);
	        // Quadrant indices 0 to 3 go upper-left, upper-right, lower-left, lower-right, each
	        // with its own color pair and view ids. The index also feeds that quadrant's request
	        // code in createPendingIntent.
	        populateQuadrant(context, appWidgetId, taskDatabase, widgetViews, iconSize, quadrantColors.getUpperRightColor(), quadrantColors.getUpperRightAccent(), taskList, 1, 
	        		R.id.quadrant_ur, R.id.ur_bg, R.id.ur_progress_bg, R.id.ur_progress_ring, R.id.ur_task_num, R.id.ur_quadrant_name, R.id.ur_status);
	        populateQuadrant(context, appWidgetId, taskDatabase, widgetViews, iconSize, quadrantColors.getLowerLeftColor(), quadrantColors.getLowerLeftAccent(), taskList, 2, 
	        		R.id.quadrant_ll, R.id.ll_bg, R.id.ll_progress_bg, R.id.ll_progress_ring, R.id.ll_task_num, R.id.ll_quadrant_name, R.id.ll_status);
	        populateQuadrant(context, appWidgetId, taskDatabase, widgetViews, iconSize, quadrantColors.getLowerRightColor(), quadrantColors.getLowerRightAccent(), taskList, 3, 
	        		R.id.quadrant_lr, R.id.lr_bg, R.id.lr_progress_bg, R.id.lr_progress_ring, R.id.lr_task_num, R.id.lr_quadrant_name, R.id.lr_status);

	        // Set up add task launcher
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    		// From Lollipop on, the add button opens AddTaskDialogActivity for this list with
	    		// quadrant 0. It shares request code appWidgetId with the list-select intent but
	    		// targets a different activity, so the two PendingIntents stay distinct.
	    		Intent showTaskDialogIntent = new Intent(context, AddTaskDialogActivity.class);
	    		showTaskDialogIntent.putExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_LIST", true);
	    		showTaskDialogIntent.putExtra("com.lanvovik.ike.broadcast.extra.EDIT_MODE", false);
	    		showTaskDialogIntent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", taskListId);
	    		showTaskDialogIntent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", 0);
				PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, showTaskDialogIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				widgetViews.setOnClickPendingIntent(R.id.list_select_add, pending);
			}
			else {
    	        // Older versions instead open quadrant 0's task list over MainActivity with the
    	        // addnew flag set.
    	        Intent mainNav = new Intent(context, MainActivity.class);
    	        Intent taskNav = new Intent(context, TaskListActivity.class);
				mainNav.putExtra("com.lanvovik.ike.listid", taskListId);
				taskNav.putExtra("com.lanvovik.ike.listid", taskListId);
				taskNav.putExtra("com.lanvovik.ike.tasktype", 0);
	    		taskNav.putExtra("com.lanvovik.ike.addnew", true);
	    		
        		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        		stackBuilder.addNextIntent(mainNav);
        		stackBuilder.addNextIntent(taskNav);
        		// Negative, so it never equals a quadrant's request code
        		PendingIntent pending = stackBuilder.getPendingIntent(-appWidgetId, PendingIntent.FLAG_CANCEL_CURRENT);
    			widgetViews.setOnClickPendingIntent(R.id.list_select_add, pending);
			}

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
		}
	}
	
	/**
	 * Chooses the layout from cell counts derived from the minimum size: at least 3 columns and 4
	 * rows uses the 4x3 layout, and 3 by 3 uses the 3x3 one. 2 or more columns with more than 2
	 * rows uses the 2plusx2 one, and everything else uses the basic layout, including sizes below
	 * 2 by 2.
	 */
	@SuppressWarnings("deprecation")
	private static RemoteViews createRemoteViews(Context context, int minWidth, int minHeight) {
		RemoteViews remoteViews = null;
        int rows = WidgetIconRenderer.cellCountFor(minHeight);
        int columns = WidgetIconRenderer.cellCountFor(minWidth);
        
		// Set up remote views
        if (columns >=3 && rows >= 4) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_quad_link_4x3);
		}
		else if (columns >=3 && rows >= 3) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_quad_link_3x3);
		}
		else if (columns >=2 && rows >= 2) {
	    	if (rows > 2) {
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_quad_link_2plusx2);
	    	}
	    	else {
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_quad_link);
	    	}
		}
		else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_quad_link);
		}
        
        return remoteViews;
	}
	
	/**
	 * Called on resize; redrawing with the saved list lets updateWidget choose a new layout and
	 * icon size for the new options.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		long taskListId = QuadLinkWidgetConfig.getListId(context, appWidgetId);
		updateWidget(context, appWidgetManager, appWidgetId, taskListId);

		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
	
	/**
	 * Handles the app's own task-list broadcasts by redrawing only the widgets bound to the list
	 * named in the LIST_ID extra.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), QuadLinkWidgetProvider.class);
        if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_UPDATE") || intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_THEME_CHANGED") ||
        		intent.getAction().equals("com.lanvovik.ike.broadcast.TASK_COMPLETED") || intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_QUADRANT_RENAMED") ||
        		intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_LIST_RENAMED")) {

        	// Update all with this listId
	        long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
        	// If the extra is missing, -1 matches unconfigured widgets, and updateWidget returns
        	// at once for those.
        	int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        	if (widgetIds != null && widgetIds.length > 0) {
        		// Update our widgets
                for (int widgetId : widgetIds) {
                	long tlId = QuadLinkWidgetConfig.getListId(context, widgetId);
                	if (tlId == listId) {
                        updateWidget(context, appWidgetManager, widgetId, tlId);
                	}
                }
        	}
        }
        else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_LIST_DELETED")) {
        	// Update all with this listId
	        long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
        	int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        	if (widgetIds != null && widgetIds.length > 0) {
            	for (int widgetId : widgetIds) {
            		// Check if this widget was affected
                	long tlId = QuadLinkWidgetConfig.getListId(context, widgetId);
                	// A widget bound to the deleted list is rebound to the first remaining list,
                	// with the new id saved before redrawing. With no lists left, the widget is
                	// left unchanged.
                	if (tlId == listId) {
                		// Find the first list and update the widget
            			ListRepository listRepo = new ListRepository(context);
                		List<ListInfo> taskLists = listRepo.loadAll();
                		if (taskLists.size() > 0) {
                			ListInfo firstList = taskLists.get(0);
                			QuadLinkWidgetConfig.saveListId(context, widgetId, firstList.getId());
                			updateWidget(context, appWidgetManager, widgetId, firstList.getId());
                		}
                	}
                }
        	}
        }

        // Called last so that standard widget actions still reach onUpdate and the other provider
        // callbacks.
        super.onReceive(context, intent);
	}
	
	/**
	 * Each id is redrawn with its own saved list; ids with nothing saved are skipped inside
	 * updateWidget.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
        	int appWidgetId = appWidgetIds[i];
        	// Get the task list id
        	long taskListId = QuadLinkWidgetConfig.getListId(context, appWidgetId);
        	updateWidget(context, appWidgetManager, appWidgetId, taskListId);
        }
    }
}
