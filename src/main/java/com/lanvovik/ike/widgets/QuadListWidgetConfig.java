/*
 * Lets the user bind a new quad-list widget to one task list and one of its four quadrants, chosen
 * with two spinners, when pro is enabled; otherwise it shows an upgrade dialog that cancels.
 * Picking a list rebuilds the quadrant spinner with that list's quadrant titles and theme colors,
 * while keeping the chosen quadrant index. Picking a quadrant tints the spinner's background.
 * Saving writes the list id and quadrant to a private preferences file keyed by widget id, draws
 * the widget through QuadListWidgetProvider.updateWidget and returns RESULT_OK. The static
 * accessors over that file also keep a per-widget set of task strings.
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
import java.util.Set;

public class QuadListWidgetConfig extends Activity {
	
	static final String CLASS_NAME = QuadListWidgetConfig.class.getName();

	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent has no extras.
	 */
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private ListRepository taskListStore;
	private List<ListInfo> taskLists;
	/**
	 * Index into taskLists for the list spinner. Both selections start at 0, the first list's
	 * upper-left quadrant.
	 */
	private int selectedListPosition = 0;
	/**
	 * Quadrant index 0 to 3, in the order upper-left, upper-right, lower-left, lower-right. It is
	 * kept across list changes, so switching lists does not reset the quadrant.
	 */
	private int selectedQuadrant = 0;
	private Spinner listSpinner;
	private View categorySpinnerBg;
	private Spinner categorySpinner;
	/**
	 * Theme of the currently selected list. It is null until the list spinner has reported a
	 * selection, which the quadrant listener checks before tinting.
	 */
	private QuadrantColors quadrantColors;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so that backing out or pressing the pro dialog's button leaves the widget
		// unplaced.
		setResult(RESULT_CANCELED);

		// Get the app widget id
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		PreferenceStore purchaseManager = new PreferenceStore(this);

		if (purchaseManager.isProEnabled()) {
			setContentView(R.layout.widget_quad_list_config);

			// Set up the view
			findViewById(R.id.save_button).setOnClickListener(saveListener);
			listSpinner = (Spinner) findViewById(R.id.task_list_spinner);
			categorySpinnerBg = (View) findViewById(R.id.category_spinner_bg);
			categorySpinner = (Spinner) findViewById(R.id.category_spinner);
			taskListStore = new ListRepository(this);
			taskLists = taskListStore.loadAll();
	
			// Populate the list spinner
			ArrayList<ListItem> lists = new ArrayList<ListItem>();
			for (int i = 0; i < taskLists.size(); i++) {
				ListInfo taskList = taskLists.get(i);
				QuadrantColors listColors = ThemeManager.loadTheme(QuadListWidgetConfig.this, taskList.getTheme());
				// Each item carries index i, so a spinner position is the same index into
				// taskLists.
				lists.add(new ListItem(listColors.getIcon(), taskList.getTitle(), i));
			}
			SpinnerListAdapter dataAdapter = new SpinnerListAdapter(QuadListWidgetConfig.this, lists);
			listSpinner.setAdapter(dataAdapter);
			final Activity activity = this;
			listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					selectedListPosition = position; 
					ListInfo taskList = taskLists.get(selectedListPosition);
							
					// A custom quadrant title is used only when it is non-null and non-empty;
					// otherwise the default name for that position is shown.
					String sUL = (taskList.getQuadrantUlTitle() != null && taskList.getQuadrantUlTitle().length() != 0) ? taskList.getQuadrantUlTitle() : getResources().getString(R.string.quadrant_focus);
					String sUR = (taskList.getQuadrantUrTitle() != null && taskList.getQuadrantUrTitle().length() != 0) ? taskList.getQuadrantUrTitle() : getResources().getString(R.string.quadrant_goals);
					String sLL = (taskList.getQuadrantLlTitle() != null && taskList.getQuadrantLlTitle().length() != 0) ? taskList.getQuadrantLlTitle() : getResources().getString(R.string.quadrant_busywork);
					String sLR = (taskList.getQuadrantLrTitle() != null && taskList.getQuadrantLrTitle().length() != 0) ? taskList.getQuadrantLrTitle() : getResources().getString(R.string.quadrant_backburner);
					
					// Kept in the field so that the quadrant listener tints with this list's
					// colors.
					quadrantColors = ThemeManager.loadTheme(activity, taskList.getTheme());
					ArrayList<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
					categoryItems.add(new CategoryItem(R.drawable.notification_ul_icon, quadrantColors.getUpperLeftColor(), 
							QuadListWidgetConfig.this.getResources().getString(R.string.rename_categories_ul_title), sUL, selectedQuadrant == 0));
					categoryItems.add(new CategoryItem(R.drawable.notification_ur_icon, quadrantColors.getUpperRightColor(), 
							QuadListWidgetConfig.this.getResources().getString(R.string.rename_categories_ur_title), sUR, selectedQuadrant == 1));
					categoryItems.add(new CategoryItem(R.drawable.notification_ll_icon, quadrantColors.getLowerLeftColor(), 
							QuadListWidgetConfig.this.getResources().getString(R.string.rename_categories_ll_title), sLL, selectedQuadrant == 2));
					categoryItems.add(new CategoryItem(R.drawable.notification_lr_icon, quadrantColors.getLowerRightColor(), 
							QuadListWidgetConfig.this.getResources().getString(R.string.rename_categories_lr_title), sLR, selectedQuadrant == 3));
					// The adapter is rebuilt on every list change because titles and colors differ
					// per list. The earlier chosen quadrant is marked in the items and selected
					// again below.
					CategoryRowAdapter categoryAdapter = new CategoryRowAdapter(activity, categoryItems);
					categorySpinner.setAdapter(categoryAdapter);
					categorySpinner.setSelection(selectedQuadrant);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Do nothing
				}
				
			});
			listSpinner.setSelection(selectedListPosition);

			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Recorded so that a later list change keeps this quadrant.
					selectedQuadrant = position;
					if (quadrantColors != null) {
						switch (position) {
							case 0: {
								categorySpinnerBg.setBackgroundColor(quadrantColors.getUpperLeftColor());
								break;
							}
							case 1: {
								categorySpinnerBg.setBackgroundColor(quadrantColors.getUpperRightColor());
								break;
							}
							case 2: {
								categorySpinnerBg.setBackgroundColor(quadrantColors.getLowerLeftColor());
								break;
							}
							case 3: {
								categorySpinnerBg.setBackgroundColor(quadrantColors.getLowerRightColor());
								break;
							}
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Do nothing
				}
				
			});
		} else {
			setContentView(R.layout.widget_dialog_pro);

			// Set up close button
			findViewById(R.id.pro_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setResult(RESULT_CANCELED);
							finish();
						}
					});
		}
	}
	
	/**
	 * A field initializer, so it exists before onCreate registers it on the save button. It reads
	 * the spinners' current positions, not the cached fields.
	 */
	View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Context context = QuadListWidgetConfig.this;

			// Get the list
			int listPosition = listSpinner.getSelectedItemPosition();
			// With no lists nothing is selected; the widget is not placed
			if (listPosition == AdapterView.INVALID_POSITION) {
				finish();
				return;
			}
			ListInfo taskList = taskLists.get(listPosition);
			long listId = taskList.getId(); 
			// Saved as 0 to 3, in the same quadrant order as the spinner items.
			int quadrant = categorySpinner.getSelectedItemPosition();
		
			// Save the list and quadrant
			QuadListWidgetConfig.saveListId(context, widgetId, listId);
			// List id and quadrant are committed before drawing, so the provider's later redraws
			// find the same choice.
			QuadListWidgetConfig.saveQuadrant(context, widgetId, quadrant);
			
			// Update the widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			QuadListWidgetProvider.updateWidget(context, appWidgetManager, widgetId, listId, quadrant, null, true);
			
			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
		
	};

	/**
	 * Returns -1 when this widget has no saved list.
	 */
	static long getListId(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.lanvovik.ike.widgets.quadlistwidgetprovider", Context.MODE_PRIVATE);
		return prefs.getLong("list_" + appWidgetId, -1);
	}

	static void saveQuadrant(Context context, int appWidgetId, int quadrant) {
		SharedPreferences prefs = context.getSharedPreferences("com.lanvovik.ike.widgets.quadlistwidgetprovider", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("quadrant_" + appWidgetId, quadrant);
		// commit writes synchronously, so the provider sees the value straight after.
		prefsEditor.commit();
	}

	static void saveListId(Context context, int appWidgetId, long taskListId) {
		SharedPreferences prefs = context.getSharedPreferences("com.lanvovik.ike.widgets.quadlistwidgetprovider", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("list_" + appWidgetId, taskListId);
		prefsEditor.commit();
	}

	/**
	 * Stores a string set under selected_tasks_ plus the widget id, in the same file as the list
	 * and quadrant.
	 */
	static void saveSelectedTasks(Context context, int appWidgetId, Set<String> tasks) {
		SharedPreferences prefs = context.getSharedPreferences("com.lanvovik.ike.widgets.quadlistwidgetprovider", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putStringSet("selected_tasks_" + appWidgetId, tasks);
		prefsEditor.commit();
	}

	static int getQuadrant(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.lanvovik.ike.widgets.quadlistwidgetprovider", Context.MODE_PRIVATE);
		// -1 means no quadrant was saved for this widget.
		return prefs.getInt("quadrant_" + appWidgetId, -1);
	}

	static Set<String> getSelectedTasks(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.lanvovik.ike.widgets.quadlistwidgetprovider", Context.MODE_PRIVATE);
		// Returns null when no set was saved for this widget.
		return prefs.getStringSet("selected_tasks_" + appWidgetId, null);
	}

}
