/*
 * Configures a newly placed quad-link widget without asking the user anything. With pro enabled,
 * it binds the widget to the first stored task list, draws it through
 * QuadLinkWidgetProvider.updateWidget and returns RESULT_OK. On a first run with no lists, it
 * creates the default lists before choosing. Without pro it shows an upgrade dialog whose button
 * cancels. saveListId keeps the chosen list id per widget in a private preferences file, and the
 * provider reads it back with getListId on every later redraw.
 */
package com.lanvovik.ike.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;

import java.util.List;

public class QuadLinkWidgetConfig extends Activity {

	private int appWidgetId;
	private PreferenceStore purchaseManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that every early exit reports cancellation and the widget is not placed:
		// the invalid-id finish, an empty list set and the pro dialog's button all end this way.
		setResult(RESULT_CANCELED);

		// Get the app widget id
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without extras the field keeps its default 0, which equals INVALID_APPWIDGET_ID, so a
		// missing bundle also ends here.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		purchaseManager = new PreferenceStore(this);

		if (purchaseManager.isProEnabled()) {
			// Load the task lists, creating the defaults on first run if there are none
			ListRepository taskListStore = new ListRepository(this);
			List<ListInfo> taskLists = taskListStore.loadAll();

			if (purchaseManager.isFirstRun()) {
				if (taskLists == null || taskLists.size() == 0) {
					taskListStore.populateDefaults(this, purchaseManager);
				}
				// Reloaded so that lists just created by populateDefaults are seen.
				taskLists = taskListStore.loadAll();
			}

			if (taskLists.size() > 0) {
				ListInfo firstList = (ListInfo) taskLists.get(0);
				// Update the widget
				Context context = QuadLinkWidgetConfig.this;
				// Saved before drawing so that later redraws from onUpdate or broadcasts find the
				// same list.
				QuadLinkWidgetConfig.saveListId(context, appWidgetId, firstList.getId());
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				QuadLinkWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId, firstList.getId());

				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
			}

			finish();
		} else {
			setContentView(R.layout.widget_dialog_pro);

			// Set up close button
			findViewById(R.id.pro_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
	}

	static long getListId(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.lanvovik.ike.widgets.quadlinkwidgetprovider", Context.MODE_PRIVATE);
		// -1 marks a widget with no saved list, and updateWidget draws nothing for that value.
		return prefs.getLong("list_" + appWidgetId, -1);
	}

	static void saveListId(Context context, int appWidgetId, long taskListId) {
		SharedPreferences prefs = context.getSharedPreferences("com.lanvovik.ike.widgets.quadlinkwidgetprovider", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("list_" + appWidgetId, taskListId);
		// commit writes synchronously, so the provider can read the new id right after this
		// returns.
		prefsEditor.commit();
	}
}
