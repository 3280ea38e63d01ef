/*
 * Shows a picker of the four quadrants of one list, so the user can choose which quadrant
 * something belongs to. onCreate builds one row per quadrant, in a fixed order, and feeds them to
 * CategoryAdapter. Each row uses the list's theme color and its custom quadrant name, falling back
 * to a default name. The row matching selectedIndex is highlighted. A tap reports the row position
 * to the CategorySelectedListener and dismisses the dialog.
 */
package com.lanvovik.ike.components.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.ArrayList;

public class CategoryDialog extends AlertDialog {

    private ListView listView;

    /**
     * Notified with the tapped row's position; it may be null, in which case a tap only closes the
     * dialog.
     */
    private CategorySelectedListener listener;

    /**
     * Supplies the four custom quadrant titles and the theme whose colors tint the rows; it must
     * be non-null before onCreate runs.
     */
    private ListInfo category;

    /**
     * Row to highlight, 0 to 3 in upper-left, upper-right, lower-left, lower-right order; any
     * other value highlights no row.
     */
    private int selectedIndex;


    public CategoryDialog(Context context, CategorySelectedListener listener, int theme, ListInfo category,
                          int selectedIndex) {
        super(context, theme);
        this.listener = listener;
        this.category = category;
        this.selectedIndex = selectedIndex;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_category);
        setTitle(getContext().getResources().getString(R.string.dialog_category_title));

        listView = (ListView)findViewById(R.id.dialog_list_view);

        // Kept as a Dialog reference so the anonymous click listener, inside which this means the
        // listener, can dismiss the dialog.
        final Dialog dialog = this;

        final String UL_title;
        final String UR_title;
        final String LL_title;
        final String LR_title;

        // Each quadrant uses the list's own title when it is non-null and non-empty, otherwise a
        // default string; an empty upper-left title, for example, falls back to quadrant_focus.
        if (category.getQuadrantUlTitle() != null && category.getQuadrantUlTitle().length() != 0)
            UL_title = category.getQuadrantUlTitle();
        else
            UL_title = getContext().getResources().getString(R.string.quadrant_focus);

        if (category.getQuadrantUrTitle() != null && category.getQuadrantUrTitle().length() != 0)
            UR_title = category.getQuadrantUrTitle();
        else
            UR_title = getContext().getResources().getString(R.string.quadrant_goals);

        if (category.getQuadrantLlTitle() != null && category.getQuadrantLlTitle().length() != 0)
            LL_title = category.getQuadrantLlTitle();
        else
            LL_title = getContext().getResources().getString(R.string.quadrant_busywork);

        if (category.getQuadrantLrTitle() != null && category.getQuadrantLrTitle().length() != 0)
            LR_title = category.getQuadrantLrTitle();
        else
            LR_title = getContext().getResources().getString(R.string.quadrant_backburner);

        // The order of the rows added here fixes the meaning of the position sent to the listener:
        // 0 upper-left, 1 upper-right, 2 lower-left, 3 lower-right.
        QuadrantColors colors = ThemeManager.loadTheme(getContext(), category.getTheme());
        ArrayList<CategoryItem> items = new ArrayList<>();
        items.add(new CategoryItem(R.drawable.notification_ul_icon, colors.getUpperLeftColor(),
                getContext().getResources().getString(R.string.rename_categories_ul_title),
                UL_title, selectedIndex == 0 ? true : false));
        items.add(new CategoryItem(R.drawable.notification_ur_icon, colors.getUpperRightColor(),
                getContext().getResources().getString(R.string.rename_categories_ur_title),
                UR_title, selectedIndex == 1 ? true : false));
        items.add(new CategoryItem(R.drawable.notification_ll_icon, colors.getLowerLeftColor(),
                getContext().getResources().getString(R.string.rename_categories_ll_title),
                LL_title, selectedIndex == 2 ? true : false));
        items.add(new CategoryItem(R.drawable.notification_lr_icon, colors.getLowerRightColor(),
                getContext().getResources().getString(R.string.rename_categories_lr_title),
                LR_title, selectedIndex == 3 ? true : false));

        CategoryAdapter adapter = new CategoryAdapter(getContext(), items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is reported before the dialog is dismissed, so the listener runs
                // while the dialog still exists.
                if (listener != null)
                    listener.onCategorySelected(position);

                dialog.dismiss();
            }
        });
    }


    /**
     * Passes 0 as the row layout to ArrayAdapter because getView inflates dialog_category_row
     * itself.
     */
    public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

        public CategoryAdapter(Context context, ArrayList<CategoryItem> items) {
            super(context, 0, items);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryItem item = getItem(position);
            // The list may hand back a recycled row, so every attribute below is set again on each
            // bind.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_category_row, parent, false);

            ImageView icon = (ImageView)convertView.findViewById(R.id.category_img);
            TextView title = (TextView)convertView.findViewById(R.id.category_title);
            TextView description = (TextView)convertView.findViewById(R.id.category_description);

            // API 21 and later load the drawable with no theme and tint it through
            // setImageTintList. Older versions go through ContextCompat and a color filter.
            if (Build.VERSION.SDK_INT >= 21)
                icon.setImageDrawable(getContext().getResources().getDrawable(item.iconRes, null));
            else
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), item.iconRes));
            title.setText(item.title);
            description.setText(item.description);

            if (Build.VERSION.SDK_INT >= 21)
                icon.setImageTintList(ColorStateList.valueOf(item.color));
            else
                icon.setColorFilter(item.color);

            // Both branches set the background, so a recycled row never keeps the highlight of the
            // row it showed before.
            if (item.selected)
                convertView.findViewById(R.id.section_category).setBackgroundColor(item.color);
            else
                convertView.findViewById(R.id.section_category).setBackgroundColor(
                        getContext().getResources().getColor(R.color.categoryDeselectedColor));

            title.setTextColor(0xFFFFFFFF);
            description.setTextColor(0xFFFFFFFF);

            return convertView;
        }
    }


    /**
     * Holds one row: an icon resource, the quadrant color, the fixed quadrant label as title, the
     * quadrant name as description, and whether the row is highlighted.
     */
    public class CategoryItem {

        public int iconRes;

        public int color;

        public String title;

        public String description;

        public boolean selected;


        public CategoryItem(int iconRes, int color, String title, String description, boolean selected) {
            this.iconRes = iconRes;
            this.color = color;
            this.title = title;
            this.description = description;
            this.selected = selected;
        }
    }

    // COMMUNICATION

    public interface CategorySelectedListener {

        /**
         * which is the row position, 0 to 3, in the order the rows were added in onCreate.
         */
        void onCategorySelected(int which);
    }
}
