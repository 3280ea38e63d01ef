/*
 * Configuration screen for a QuadChip widget: the user picks a task list and one of its four
 * quadrants, and saving stores both under the widget's id and redraws the widget. onCreate sets a
 * cancelled result, reads the widget id, seeds default lists on a first run with none, then
 * setupViews builds two spinners. Choosing a list rebuilds the quadrant spinner with that list's
 * titles and colours while keeping the chosen quadrant; choosing a quadrant tints its background.
 * The static helpers read and write the per-widget values in one shared preferences file.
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
import android.widget.Spinner;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class QuadChipWidgetConfig extends Activity {
	static final String CLASS_NAME = QuadChipWidgetConfig.class.getName();

	private PreferenceStore settings;
	private ListRepository listRepository;
	/**
	 * Colours of the selected list's theme; null until a list is chosen, set by the list spinner
	 * and read by the quadrant spinner.
	 */
	private QuadrantColors quadrantColors;

	private Spinner taskListSpinner;
	private Spinner categorySpinner;
	private View categorySpinnerBg;

	private List<ListInfo> taskLists;
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private int selectedListIndex = 0;
	/**
	 * Quadrant index 0–3, kept across list changes so switching lists does not reset it.
	 */
	private int selectedQuadrant = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so backing out of setup reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
        if (extras != null)
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Without a valid widget id, finish is called with the cancelled result in place.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        	finish();

		listRepository = new ListRepository(this);
		settings = new PreferenceStore(this);
		// Default lists are only created on a first run with no stored lists; both branches then
		// build the views.
		if (settings.isFirstRun()) {
			List<ListInfo> existingLists = listRepository.loadAll();
			if (existingLists == null || existingLists.size() == 0) {
				listRepository.populateDefaults(this, settings);
			}
			setupViews();
		}
		else {
			setupViews();
		}
	}

	private void setupViews() {
		setContentView(R.layout.widget_quad_chip_config);

		findViewById(R.id.save_button).setOnClickListener(saveClickListener);

		taskListSpinner = (Spinner)findViewById(R.id.task_list_spinner);
		categorySpinnerBg = findViewById(R.id.category_spinner_bg);
		categorySpinner = (Spinner)findViewById(R.id.category_spinner);

		taskLists = listRepository.loadAll();
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		// Rows are added in stored order, so spinner position j means taskLists.get(j).
		for (int i = 0; i < taskLists.size(); i++) {
			ListInfo currentList = taskLists.get(i);
			QuadrantColors quadrantColors = ThemeManager.loadTheme(this, currentList.getTheme());
			list.add(new ListItem(quadrantColors.getIcon(), currentList.getTitle(), i));
		}

		SpinnerListAdapter taskListAdapter  = new SpinnerListAdapter(this, list);

		taskListSpinner.setAdapter(taskListAdapter);
		final Activity activity = this;
		taskListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedListIndex = position;

				ListInfo selectedList = taskLists.get(selectedListIndex);

				// Each quadrant shows its custom title, or the default string when that is null or
				// empty.
				String ulText = selectedList.getQuadrantUlTitle() == null
					|| selectedList.getQuadrantUlTitle().length() == 0
					? getResources().getString(R.string.quadrant_focus)
					: selectedList.getQuadrantUlTitle();

				String urText = selectedList.getQuadrantUrTitle() == null
					|| selectedList.getQuadrantUrTitle().length() == 0
					? getResources().getString(R.string.quadrant_goals)
					: selectedList.getQuadrantUrTitle();

				String llText = selectedList.getQuadrantLlTitle() == null
					|| selectedList.getQuadrantLlTitle().length() == 0
					? getResources().getString(R.string.quadrant_busywork)
					: selectedList.getQuadrantLlTitle();

				String lrText = selectedList.getQuadrantLrTitle() == null
					|| selectedList.getQuadrantLrTitle().length() == 0
					? getResources().getString(R.string.quadrant_backburner)
					: selectedList.getQuadrantLrTitle();

				// Stored in the field so the quadrant spinner tints with the current list's
				// colours.
				quadrantColors = ThemeManager.loadTheme(activity, selectedList.getTheme());

				ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
				// The last argument marks the row matching the chosen quadrant.
				items.add(new CategoryItem(R.drawable.notification_ul_icon, quadrantColors.getUpperLeftColor(),
					getResources().getString(R.string.rename_categories_ul_title), ulText,
					selectedQuadrant == 0));
				items.add(new CategoryItem(R.drawable.notification_ur_icon, quadrantColors.getUpperRightColor(),
					getResources().getString(R.string.rename_categories_ur_title), urText,
					selectedQuadrant == 1));
				items.add(new CategoryItem(R.drawable.notification_ll_icon, quadrantColors.getLowerLeftColor(),
					getResources().getString(R.string.rename_categories_ll_title), llText,
					selectedQuadrant == 2));
				items.add(new CategoryItem(R.drawable.notification_lr_icon, quadrantColors.getLowerRightColor(),
					getResources().getString(R.string.rename_categories_lr_title), lrText,
					selectedQuadrant == 3));

				CategoryRowAdapter categoryAdapter = new CategoryRowAdapter(activity, items);
				categorySpinner.setAdapter(categoryAdapter);
				// Reselects the kept quadrant: choosing quadrant 2 and then another list still
				// shows 2.
				categorySpinner.setSelection(selectedQuadrant);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Starts on selectedListIndex, which is 0, the first list.
		taskListSpinner.setSelection(selectedListIndex);

		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedQuadrant = position;
				// Skipped until a list has loaded colours; positions outside 0–3 leave the
				// background unchanged.
				if (quadrantColors != null) {
					switch(position) {
						case 0:
							categorySpinnerBg.setBackgroundColor(quadrantColors.getUpperLeftColor());
							break;
						case 1:
							categorySpinnerBg.setBackgroundColor(quadrantColors.getUpperRightColor());
							break;
						case 2:
							categorySpinnerBg.setBackgroundColor(quadrantColors.getLowerLeftColor());
							break;
						case 3:
							categorySpinnerBg.setBackgroundColor(quadrantColors.getLowerRightColor());
							break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Spinner positions index the lists and quadrants 0–3 directly, because rows were added in
			// that order. With no lists nothing is selected and the widget is not placed.
			if (taskListSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
				finish();
				return;
			}
			long listId = taskLists.get(taskListSpinner.getSelectedItemPosition()).getId();
			int quadrant = categorySpinner.getSelectedItemPosition();

			saveListId(QuadChipWidgetConfig.this, appWidgetId, listId);
			saveQuadrant(QuadChipWidgetConfig.this, appWidgetId, quadrant);

			QuadChipWidgetProvider.updateWidget(QuadChipWidgetConfig.this,
				AppWidgetManager.getInstance(QuadChipWidgetConfig.this), appWidgetId, listId, quadrant);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);

			finish();
		}
	};

	/* 
	 * Custom Shared Preferences are created for each app widget
	 * Each app widget can be assigned a different list
	 */
	final static String LIST_PREFS_NAME 
		= "com.lanvovik.ike.widgets.quadchipwidgetprovider";

	/**
	 * Keys are per widget: widget 42 stores its list under "list_42" and its quadrant under
	 * "quadrant_42". commit writes synchronously, so the value is stored
	 * before the activity finishes.
	 */
	static void saveListId(Context context, int appWidgetId, long listId) {
		SharedPreferences.Editor prefs = 
			context.getSharedPreferences(LIST_PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putLong("list_" + appWidgetId, listId);
		prefs.commit();
	}

	/**
	 * Returns -1 when this widget has no saved list.
	 */
	static long loadListId(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(LIST_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getLong("list_" + appWidgetId, -1);
	}

	static void saveQuadrant(Context context, int appWidgetId, int quadrant) {
		SharedPreferences.Editor prefs =
			context.getSharedPreferences(LIST_PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt("quadrant_" + appWidgetId, quadrant);
		prefs.commit();
	}

	/**
	 * Returns -1 when this widget has no saved quadrant.
	 */
	static int loadQuadrant(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(LIST_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt("quadrant_" + appWidgetId, -1);
	}
}
