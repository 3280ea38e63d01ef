/*
 * Renders a home-screen widget for one quadrant of one task list: the quadrant name, the list
 * title, the count of open tasks and a progress ring coloured from the list's theme. Each widget's
 * list id and quadrant come from QuadChipWidgetConfig. onUpdate, onAppWidgetOptionsChanged and the
 * app's broadcasts in onReceive all end in updateWidget. updateWidget queries ListRepository and
 * TaskDatabase, picks a layout and icon size from the widget's current span, and pushes a new
 * RemoteViews.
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
import android.util.Log;
import android.widget.RemoteViews;

import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.tasklist.TaskListActivity;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.List;

public class QuadChipWidgetProvider extends AppWidgetProvider {
	private static final String TAG_CLASS_NAME = QuadChipWidgetProvider.class.getName();
	
	/**
	 * Both width and height must reach a threshold, so a span 3 cells wide by 2 high takes the
	 * medium size, not large. Spans of 3x3 and above share the large size. The thresholds match
	 * createRemoteViews, so each layout always gets one icon size.
	 */
	private static int getIconSizeForSpan(Context context, int minWidth, int minHeight) {
		int heightCells = WidgetIconRenderer.cellCountFor(minHeight);
		int widthCells = WidgetIconRenderer.cellCountFor(minWidth);
		
		if (widthCells >= 4 && heightCells >= 4) {
			return context.getResources().getDimensionPixelSize(R.dimen.widget_quad_chip_icon_size_large);
		} else if (widthCells >= 3 && heightCells >= 3) {
			return context.getResources().getDimensionPixelSize(R.dimen.widget_quad_chip_icon_size_large);
		} else if (widthCells >= 2 && heightCells >= 2) {
			return context.getResources().getDimensionPixelSize(R.dimen.widget_quad_chip_icon_size_medium);
		} else {
			return context.getResources().getDimensionPixelSize(R.dimen.widget_quad_chip_icon_size_small);
		}
	}
	
	/**
	 * The two-intent stack makes Back from the task list land on MainActivity. FLAG_CANCEL_CURRENT
	 * replaces any earlier PendingIntent under the same request code, so the extras always carry
	 * the latest list and quadrant.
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
		
		// Each widget has the four request codes from appWidgetId * 4, as on the four-quadrant
		// widgets, so no other widget's intent cancels this one; the one quadrant takes the first
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(appWidgetId * 4,
		        PendingIntent.FLAG_CANCEL_CURRENT);
		
		return pendingIntent;
	}
	
	/**
	 * A listId or quadrant of -1 means the widget has no saved config. It is still drawn, with
	 * empty texts, zero progress and the default colours below. If the configured list no longer
	 * exists, the method returns before drawing, so the widget keeps its last image.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, long listId, int quadrant) {
	
		String listName = "";
		String quadrantName = "";
		int backgroundColor = -1;
		int progressTextColor = -1;
		int progressNumber = 0; //0-100
		int taskNumber = 0;
		
		if (listId != -1 && quadrant != -1) {

			//get list
			ListRepository repository = new ListRepository(context);
			ListInfo list = repository.findById(listId);
			// A deleted list is left as it was drawn
			if (list == null) {
				return;
			}
			listName = list.getTitle();
			
			quadrantName = WidgetIconRenderer.quadrantName(context, list, quadrant);
			
			//get num of tasks for ProgressText
			TaskDatabase taskDatabase = new TaskDatabase(context);
			int numTasks = taskDatabase.countTasks(listId, quadrant);
			int completedTasks = taskDatabase.countCompleted(listId, quadrant);
			int incompleteTasks = numTasks - completedTasks;
			
			// The percentage truncates: 3 done of 4 gives 75, and 2 of 3 gives 66. With no tasks,
			// 0f/0f is NaN and the int cast yields 0, so an empty quadrant shows no progress.
			progressNumber = (int) (((float) completedTasks / (float) numTasks) * 100);
			taskNumber = incompleteTasks;
			
			// Load list theme
			QuadrantColors colors = ThemeManager.loadTheme(context, list.getTheme());
			// Quadrants 0 to 3 map to upper-left, upper-right, lower-left and lower-right. Any
			// other value leaves both colours at -1.
			switch (quadrant) {
			case 0:
				backgroundColor = colors.getUpperLeftColor();
				progressTextColor = colors.getUpperLeftAccent();
				break;
			case 1:
				backgroundColor = colors.getUpperRightColor();
				progressTextColor = colors.getUpperRightAccent();
				break;
			case 2:
				backgroundColor = colors.getLowerLeftColor();
				progressTextColor = colors.getLowerLeftAccent();
				break;
			case 3:
				backgroundColor = colors.getLowerRightColor();
				progressTextColor = colors.getLowerRightAccent();
				break;
			}
		}
		// This is built even for an unconfigured widget, and its extras then carry -1 for the list
		// and the quadrant.
		PendingIntent pendingIntent = buildTaskListIntent(context, appWidgetId, listId, quadrant);

		// Calculate the actual size of the widget on the display
		Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
		// Both dimensions come from the MIN_WIDTH/MIN_HEIGHT options. The layout and icon size are
		// both derived from these same two values.
		int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

		RemoteViews views = createRemoteViews(context, minWidth, minHeight);
		
		// Attach an on-click listener to the icon
		views.setOnClickPendingIntent(R.id.button, pendingIntent);

		views.setTextViewText(R.id.quadrant_name, quadrantName);
		views.setTextViewText(R.id.list_name, listName);
		views.setTextViewText(R.id.progress_bar_task_num, String.valueOf(taskNumber));

		
		WidgetIconRenderer.fillColorImage(views, R.id.widget_background, backgroundColor);

		int iconSize = getIconSizeForSpan(context, minWidth, minHeight);

		WidgetIconRenderer.drawCircleOutline(views, R.id.widget_progress_ring, progressTextColor, iconSize);
		WidgetIconRenderer.drawProgressArc(views, R.id.widget_progress_bitmap, progressTextColor, iconSize, progressNumber);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}


	/**
	 * This uses the same thresholds as getIconSizeForSpan. Spans of 4x4 and 3x3 both get the 3x3
	 * layout, at least 2x2 gets the 2x2 layout, and anything smaller gets the base chip layout.
	 */
	private static RemoteViews createRemoteViews(Context context, int minWidth, int minHeight) {
		// Determine the minimum dimensions of the widget
		int heightCells = WidgetIconRenderer.cellCountFor(minHeight);
		int widthCells = WidgetIconRenderer.cellCountFor(minWidth);

		// Create the remote views based on appearance
		RemoteViews views;

		if (widthCells >= 4 && heightCells >= 4) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_quad_chip_3x3);
		} else if (widthCells >= 3 && heightCells >= 3) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_quad_chip_3x3);
		} else if (widthCells >= 2 && heightCells >= 2) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_quad_chip_2x2);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_quad_chip);
		}
		
		return views;
	}
	
	/**
	 * This runs when the widget is resized. Redrawing re-runs the span checks, so the layout and
	 * icon size follow the new size. The config is reloaded because the options bundle does not
	 * carry it.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		
		long listId = QuadChipWidgetConfig.loadListId(context, appWidgetId);
		int quadrant = QuadChipWidgetConfig.loadQuadrant(context, appWidgetId);
		
		updateWidget(context, appWidgetManager, appWidgetId, listId, quadrant);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG_CLASS_NAME, "onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG_CLASS_NAME, "onEnabled");
	}

	/**
	 * The app's own broadcasts are handled first, and then the intent passes to
	 * AppWidgetProvider.onReceive, which dispatches the standard widget actions to onUpdate and
	 * the other callbacks. Each branch scans every placed instance of this provider and acts only
	 * on those whose saved list matches the LIST_ID extra.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		ComponentName thisWidget = new ComponentName(context.getApplicationContext(), QuadChipWidgetProvider.class);
		
		if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_UPDATE") || intent.getAction().equals("com.lanvovik.ike.broadcast.TASK_COMPLETED")) {
			long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1L);
			int quadrant = intent.getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", -1);
			
			
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int widgetId : appWidgetIds) {
					long listIdInWidgetSettings = QuadChipWidgetConfig.loadListId(context, widgetId);
					int quadrantInWidgetConfig = QuadChipWidgetConfig.loadQuadrant(context, widgetId);
					
					// Task changes touch one quadrant, so both the list and the quadrant must
					// match. A broadcast missing either extra carries -1, and it matches only
					// widgets whose saved value is also -1.
					if (listIdInWidgetSettings == listId && quadrantInWidgetConfig == quadrant){
						
						// Configure the widget
						updateWidget(context, appWidgetManager, widgetId, listId, quadrant);
					}
				}
			}
		} else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_THEME_CHANGED") ||
				intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_QUADRANT_RENAMED") ||
				intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_LIST_RENAMED")) {
			
			long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1L);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int widgetId : appWidgetIds) {
					long listIdInWidgetSettings = QuadChipWidgetConfig.loadListId(context, widgetId);
					int quadrantInWidgetConfig = QuadChipWidgetConfig.loadQuadrant(context, widgetId);
					
					// Theme and name changes affect the whole list, so each widget on that list is
					// redrawn with its own saved quadrant.
					if (listIdInWidgetSettings == listId){
						// Configure the widget
						updateWidget(context, appWidgetManager, widgetId, listId, quadrantInWidgetConfig);
					}
				}
			}
		} else if (intent.getAction().equals("com.lanvovik.ike.broadcast.TASKLIST_LIST_DELETED")) {
			long listId = intent.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1L);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				for (int widgetId : appWidgetIds) {
					
					long listIdInWidgetSettings = QuadChipWidgetConfig.loadListId(context, widgetId);
					int quadrantInWidgetConfig = QuadChipWidgetConfig.loadQuadrant(context, widgetId);
					
					// The widget moves to the first list that loadAll returns and keeps its
					// quadrant. The new id is saved before the redraw, so later broadcasts and
					// updates use it. If no list remains, nothing is saved or drawn.
					if (listIdInWidgetSettings == listId){
						
						//get first list among all existing lists
						List<ListInfo> taskLists = new ListRepository(context).loadAll();
						if (taskLists.size() > 0) {
							ListInfo firstList = taskLists.get(0);
							QuadChipWidgetConfig.saveListId(context, widgetId, firstList.getId());
							
							// Configure the widget
							updateWidget(context, appWidgetManager, widgetId, firstList.getId(), quadrantInWidgetConfig);
						}
					}
				}
			}
		}
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Each requested instance is redrawn from its saved config, and unconfigured ones are
		// drawn with updateWidget's defaults.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			
			long listId = QuadChipWidgetConfig.loadListId(context, appWidgetId);
			int quadrant = QuadChipWidgetConfig.loadQuadrant(context, appWidgetId);

			updateWidget(context, appWidgetManager, appWidgetId, listId, quadrant);
		}
	}

}
