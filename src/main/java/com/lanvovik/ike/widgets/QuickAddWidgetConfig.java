/*
 * Configures a quick-add widget by reading its id from the launching intent. On the first run it
 * creates the default lists through ListRepository if none are stored. It then returns RESULT_OK
 * with the same widget id and closes. Both branches return the same result; only the first-run
 * branch touches the list store.
 */
package com.lanvovik.ike.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.billing.PreferenceStore;

import java.util.List;

public class QuickAddWidgetConfig extends Activity {

    static final String className = QuickAddWidgetConfig.class.getName();

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private PreferenceStore widgetSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish() does not end onCreate, so the settings store is still created and the branch
        // below still runs.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        widgetSettings = new PreferenceStore(this);

        if (widgetSettings.isFirstRun()) {
            // Create the default lists if none are stored yet.
            ListRepository listRepository = new ListRepository(this);
            List<ListInfo> lists = listRepository.loadAll();
            // A null result and an empty list both count as no stored lists, and only then are
            // defaults written.
            if (lists == null || lists.size() == 0) {

                listRepository.populateDefaults(this, widgetSettings);
            }

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();

        } else {
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }
}
