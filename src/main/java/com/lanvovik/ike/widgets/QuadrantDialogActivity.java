/*
 * Lets the user pick a task list and one of its four quadrants for a home-screen widget, then
 * saves the choice and refreshes the widget. onCreate reads the widget id, list id and quadrant
 * from the launching intent and fills the list spinner from ListRepository. Each list selection
 * rebuilds the category spinner with four rows colored by that list's theme, and each category
 * selection recolors the spinner's background. The save button writes the list id and quadrant
 * through QuadListWidgetConfig, keeps or clears the selected task set, calls
 * QuadListWidgetProvider.updateWidget and returns RESULT_OK carrying the widget id.
 */
package com.lanvovik.ike.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class QuadrantDialogActivity extends Activity {

    private ListRepository taskListStore = null;
    /**
     * Loaded once in onCreate; its indices match the list spinner's positions because the spinner
     * items are built from it in the same order.
     */
    private List<ListInfo> taskLists = null;

    private Spinner taskListSpinner;
    private Spinner categorySpinner;
    private View categoryBackground;

    /**
     * Values the widget was configured with when the dialog opened, -1 when the intent lacks them;
     * on save they decide whether the selected task set is kept.
     */
    private long listId;
    private int quadrantType;

    /**
     * Theme of the list currently chosen in the list spinner; it stays null until the first list
     * selection, which is why the category listener checks it.
     */
    private QuadrantColors categoryTheme;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Spinner index of the list whose id equals listId, left at 0 when no list matches.
     */
    private int selectedListPosition = 0;
    /**
     * Set only in onCreate, so every rebuild of the category spinner preselects the quadrant from
     * the intent rather than the user's latest pick.
     */
    private int selectedQuadrant = 0;

    View.OnClickListener onSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = QuadrantDialogActivity.this;

            // The spinner position indexes taskLists directly, since spinnerItems was built from
            // it in the same order.
            ListInfo selectedList = taskLists.get(taskListSpinner.getSelectedItemPosition());
            long listId = selectedList.getId();
            // Positions 0 to 3 stand for upper-left, upper-right, lower-left and lower-right, the
            // order in which the category rows are added.
            int quadrantType = categorySpinner.getSelectedItemPosition();

            // List ID
            QuadListWidgetConfig.saveListId(context, widgetId, listId);
            // Quadrant Type
            QuadListWidgetConfig.saveQuadrant(context, widgetId, quadrantType);

            Set<String> selectedTaskIds;
            // selected values
            if (listId == QuadrantDialogActivity.this.listId
                    && quadrantType == QuadrantDialogActivity.this.quadrantType) {
                selectedTaskIds = QuadListWidgetConfig.getSelectedTasks(context, widgetId);
            } else {
                selectedTaskIds = null;
                QuadListWidgetConfig.saveSelectedTasks(context, widgetId, null);
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            QuadListWidgetProvider.updateWidget(context, appWidgetManager, widgetId, listId, quadrantType,
                    selectedTaskIds, true);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_dialog_quadrant);

        // The save listener reads taskLists and both spinners when clicked, so it needs onCreate
        // to have finished filling them.
        findViewById(R.id.save_button)
                .setOnClickListener(onSaveClickListener);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            listId = extras.getLong("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
            quadrantType = extras.getInt("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", -1);
            selectedQuadrant = quadrantType;
        }

        // finish() only asks for the activity to close, and the rest of onCreate still runs after
        // it.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        taskListSpinner = (Spinner) findViewById(R.id.task_list_spinner);
        categoryBackground = findViewById(R.id.category_spinner_bg);
        categorySpinner = (Spinner) findViewById(R.id.category_spinner);

        taskListStore = new ListRepository(this);
        taskLists = taskListStore.loadAll();

        ArrayList<ListItem> spinnerItems = new ArrayList<>();

        // Each item stores its loop index as its position, and the list matching the intent's
        // listId becomes the initial selection; if several ids matched, the last one would win.
        for (int i = 0; i < taskLists.size(); i++) {

            ListInfo listInfo = taskLists.get(i);
            QuadrantColors colors = ThemeManager.loadTheme(this, listInfo.getTheme());
            Drawable icon = colors.getIcon();

            spinnerItems.add(new ListItem(icon, listInfo.getTitle(), i));

            if (listInfo.getId() == listId) {
                selectedListPosition = i;
            }
        }

        SpinnerListAdapter adapter = new SpinnerListAdapter(this, spinnerItems);
        taskListSpinner.setAdapter(adapter);
        final QuadrantDialogActivity activity = this;

        taskListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Updating selectedListPosition here keeps it in step with the user's choice.
                selectedListPosition = position;
                ListInfo listInfo = taskLists.get(selectedListPosition);
                // A quadrant title that is null or empty falls back to the default string resource
                // for that corner; the same rule applies to all four titles.
                String ul = (listInfo.getQuadrantUlTitle() == null
                                || listInfo.getQuadrantUlTitle().length() == 0)?
                        getResources().getString(R.string.quadrant_focus)
                        :listInfo.getQuadrantUlTitle();
                String ur = (listInfo.getQuadrantUrTitle() == null
                                || listInfo.getQuadrantUrTitle().length() == 0)?
                        getResources().getString(R.string.quadrant_goals)
                        :listInfo.getQuadrantUrTitle();
                String ll = (listInfo.getQuadrantLlTitle() == null
                                || listInfo.getQuadrantLlTitle().length() == 0)?
                        getResources().getString(R.string.quadrant_busywork)
                        :listInfo.getQuadrantLlTitle();
                String lr = (listInfo.getQuadrantLrTitle() == null
                                || listInfo.getQuadrantLrTitle().length() == 0)?
                        getResources().getString(R.string.quadrant_backburner)
                        :listInfo.getQuadrantLrTitle();

                categoryTheme = ThemeManager.loadTheme(activity, listInfo.getTheme());

                // Rows are added in upper-left, upper-right, lower-left, lower-right order,
                // matching indices 0 to 3 used by the save handler and the category switch.
                ArrayList<CategoryItem> categories = new ArrayList<>();
                categories.add(new CategoryItem(R.drawable.notification_ul_icon,
                        categoryTheme.getUpperLeftColor(),
                        getResources().getString(R.string.rename_categories_ul_title),
                        ul, selectedQuadrant == 0));
                categories.add(new CategoryItem(R.drawable.notification_ur_icon,
                        categoryTheme.getUpperRightColor(),
                        getResources().getString(R.string.rename_categories_ur_title),
                        ur, selectedQuadrant == 1));
                categories.add(new CategoryItem(R.drawable.notification_ll_icon,
                        categoryTheme.getLowerLeftColor(),
                        getResources().getString(R.string.rename_categories_ll_title),
                        ll, selectedQuadrant == 2));
                categories.add(new CategoryItem(R.drawable.notification_lr_icon,
                        categoryTheme.getLowerRightColor(),
                        getResources().getString(R.string.rename_categories_lr_title),
                        lr, selectedQuadrant == 3));
                CategoryRowAdapter categoryRowAdapter = new CategoryRowAdapter(activity, categories);
                // A new adapter is set on every list change, so the rows always carry the newly
                // chosen list's colors and titles.
                categorySpinner.setAdapter(categoryRowAdapter);
                categorySpinner.setSelection(selectedQuadrant);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selecting the initial list goes through the listener above, which creates the category
        // rows and loads categoryTheme.
        taskListSpinner.setSelection(selectedListPosition);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (categoryTheme != null) {
                    // Positions outside 0 to 3 match no case and leave the background unchanged.
                    switch (position) {
                        case 0: {
                            categoryBackground.setBackgroundColor(categoryTheme.getUpperLeftColor());
                            break;
                        }
                        case 1: {
                            categoryBackground.setBackgroundColor(categoryTheme.getUpperRightColor());
                            break;
                        }
                        case 2: {
                            categoryBackground.setBackgroundColor(categoryTheme.getLowerLeftColor());
                            break;
                        }
                        case 3: {
                            categoryBackground.setBackgroundColor(categoryTheme.getLowerRightColor());
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


}
