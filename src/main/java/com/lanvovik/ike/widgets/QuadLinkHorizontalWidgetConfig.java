/*
 * Configuration screen shown when a horizontal four-quadrant widget is placed, together with the
 * static helpers that store each widget's settings. The settings live in one private
 * SharedPreferences file keyed by widget id: "list_<id>" holds the list id and "list_name_<id>"
 * holds whether the title shows. The activity lets the user pick a list from a spinner, saves both
 * values, draws the widget once through QuadLinkHorizontalWidgetProvider.updateWidget and returns
 * RESULT_OK. Without the pro flag, a dialog that can only cancel is shown instead.
 */
package com.lanvovik.ike.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class QuadLinkHorizontalWidgetConfig extends Activity {

	static final String TAG_CLASS_NAME = QuadLinkHorizontalWidgetConfig.class.getName();

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private Spinner listSpinner;
	private CheckBox showListNameCheckBox;
	private  List<ListInfo> taskLists;
	private ListRepository taskListRepository;
	private int selectedPosition = 0;
	private PreferenceStore proManager;

	/**
	 * Returns -1 when no list is saved; the provider treats -1 as unconfigured and draws nothing.
	 */
	static long getListId(Context context, int appWidgetId) {
		SharedPreferences pref = context.getSharedPreferences(
				"com.lanvovik.ike.widgets.quadlinkhorizontalwidgetprovider", Context.MODE_PRIVATE);
		return pref.getLong("list_" + appWidgetId, -1L);
	}

	/**
	 * commit() writes synchronously, and its boolean result is not checked. The provider also
	 * calls this to repoint a widget after its list is deleted.
	 */
	static void saveListId(Context context, int appWidgetId, long listId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				"com.lanvovik.ike.widgets.quadlinkhorizontalwidgetprovider", Context.MODE_PRIVATE).edit();
		
		prefs.putLong("list_" + appWidgetId, listId);
		prefs.commit();
	}
	
	static void saveShowListName(Context context, int appWidgetId, boolean showListName) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				"com.lanvovik.ike.widgets.quadlinkhorizontalwidgetprovider", Context.MODE_PRIVATE).edit();
		
		prefs.putBoolean("list_name_" + appWidgetId, showListName);
		prefs.commit();
	}

	/**
	 * Defaults to true, so the title shows unless the user unchecked it.
	 */
	static boolean getShowListName(Context context, int appWidgetId) {
		SharedPreferences pref = context.getSharedPreferences(
				"com.lanvovik.ike.widgets.quadlinkhorizontalwidgetprovider", Context.MODE_PRIVATE);
		return pref.getBoolean("list_name_" + appWidgetId, true);
	}

	
	View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Context context = QuadLinkHorizontalWidgetConfig.this;
			
			// The spinner is read directly rather than through selectedPosition. Its position
			// indexes taskLists because the adapter items were built from that list in the same
			// order.
			int listIndex = listSpinner.getSelectedItemPosition();
			// With no lists nothing is selected; the widget is not placed
			if (listIndex == AdapterView.INVALID_POSITION) {
				finish();
				return;
			}
			ListInfo list = taskLists.get(listIndex);
			long listId = list.getId();
			
			// When user taps save button, save the list id related to the widget
			saveListId(context, appWidgetId, listId);
			
			boolean showListName = showListNameCheckBox.isChecked();
			
			saveShowListName(context, appWidgetId, showListName);

			// It is the responsibility of the configuration activity to update the app widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Both settings are saved first, since updateWidget reads the title visibility back
			// from preferences.
			QuadLinkHorizontalWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId, listId);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The host keeps the widget only on RESULT_OK with the same widget id. Any other exit
			// leaves the RESULT_CANCELED set in onCreate.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);
		proManager = new PreferenceStore(this);

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// Without pro, the config UI is never shown, and the button leaves the result cancelled,
		// so the host drops the widget.
		if (proManager.isProEnabled() == false) {
			setContentView(R.layout.widget_dialog_pro);
			
			findViewById(R.id.pro_button).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});

		} else {
			setContentView(R.layout.widget_quad_link_horizontal_config);
			findViewById(R.id.save_button).setOnClickListener(saveClickListener);
			listSpinner = (Spinner) findViewById(R.id.task_list_spinner);
			showListNameCheckBox = (CheckBox) findViewById(R.id.task_list_checkbox);
			taskListRepository = new ListRepository(this);
			taskLists = taskListRepository.loadAll();
			ArrayList<ListItem> listItems = new ArrayList<ListItem>();
			
			for (int i = 0; i < taskLists.size(); i++) {
				ListInfo list = taskLists.get(i);
				// Load list theme
				QuadrantColors colors = ThemeManager.loadTheme(this, list.getTheme());
				listItems.add(new ListItem(colors.getIcon(), list.getTitle(), i));
			}
			
			SpinnerListAdapter adapter = new SpinnerListAdapter(this, listItems);
			listSpinner.setAdapter(adapter);
			
			listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedPosition = position;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// selectedPosition is still 0 here, so the first list starts selected.
			listSpinner.setSelection(selectedPosition);
		}
	}
}
