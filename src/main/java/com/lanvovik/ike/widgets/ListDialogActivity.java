/*
 * Lets the user pick which task list a QuadLink widget shows. onCreate sets a cancelled result
 * first, reads the widget id and current list id from the intent, and builds one radio row per
 * stored list with its theme icon, marking the current list. A tap stores the chosen list with
 * QuadLinkWidgetConfig.saveListId, redraws the widget through QuadLinkWidgetProvider.updateWidget
 * and returns RESULT_OK carrying the widget id.
 */
package com.lanvovik.ike.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ListDialogActivity extends Activity {
	public static String EXTRA_LIST_ID = "com.lanvovik.ike.widgets.listdialogactivity.list";

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private long currentListId;
	/**
	 * Row to mark as chosen; stays 0, the first row, when no list matches currentListId.
	 */
	private int selectedIndex;

	private List<ListInfo> taskLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else so leaving without a tap reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widget_dialog_list);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// get the widget id and list id from the intent
        Intent i = getIntent();
        appWidgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // -1 when absent, in which case no list id matches and the first row is marked.
        currentListId = i.getLongExtra(EXTRA_LIST_ID, -1);

        ArrayList<ListItem> list = new ArrayList<ListItem>();
		ListRepository listRepository = new ListRepository(this);
		taskLists = listRepository.loadAll();

		// round up all the lists, colors and titles
		// for the adapter that will display them
		for (int j = 0; j < taskLists.size(); j++) {
			ListInfo currentList = taskLists.get(j);

			QuadrantColors quadrantColors = ThemeManager.loadTheme(this, currentList.getTheme());

			boolean isCurrent = currentList.getId() == currentListId;

			// Rows are added in list order, so an adapter position indexes taskLists directly.
			list.add(new ListItem(quadrantColors.getIcon(), currentList.getTitle(), j));

			if (isCurrent)
				selectedIndex = j;
		}

		final RadioListAdapter adapter = new RadioListAdapter(this, list);
		adapter.setSelectedPosition(selectedIndex);

		final ListView listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		final Activity activity = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The marked row is moved before finishing so the tap shows at once.
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();

				long listId = taskLists.get(position).getId();

				// The per-widget choice is stored, then the widget is redrawn right away with the
				// same list id.
				QuadLinkWidgetConfig.saveListId(activity, appWidgetId, taskLists.get(position).getId());

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
				QuadLinkWidgetProvider.updateWidget(activity, appWidgetManager, appWidgetId, listId);

			    Intent resultValue = new Intent();
			    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			    setResult(RESULT_OK, resultValue);
			    
			    finish();
			}
		});
	}
}
