/*
 * Loads every theme listed in AppDefaults.THEME_ARRAYS into QuadrantColors, each paired with the
 * name at the same index of THEME_NAMES, and tracks which one is selected. In each typed array,
 * index 0 holds the pro flag, 1 to 11 hold colours, and 12 holds a drawable. selectTheme lets a
 * pro theme be chosen only when PreferenceStore reports pro enabled. loadTheme builds one theme
 * the same way without a manager.
 */
package com.lanvovik.ike.theme;

import android.content.Context;
import android.content.res.TypedArray;

import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager {
    private int selectedIndex;
    private List<QuadrantColors> themes = new ArrayList<QuadrantColors>();
    private QuadrantColors selected;
    private PreferenceStore proStatus;

    public ThemeManager(Context context, int selectedIndex, PreferenceStore proStatus) {
        this.selectedIndex = selectedIndex;
        this.proStatus = proStatus;
        // THEME_NAMES must be at least as long as THEME_ARRAYS, as both are read at index i.
        for (int i = 0; i < AppDefaults.THEME_ARRAYS.length; i++) {
            int themeResId = AppDefaults.THEME_ARRAYS[i];
            int nameResId = AppDefaults.THEME_NAMES[i];
            TypedArray ta = context.getResources().obtainTypedArray(themeResId);
            // Missing entries fall back to false for the flag and 0 for colours.
            boolean isPro = ta.getBoolean(0, false);
            themes.add(new QuadrantColors(ta.getColor(1, 0),
                    ta.getColor(2, 0),
                    ta.getColor(3, 0),
                    ta.getColor(4, 0),

                    ta.getColor(5, 0),
                    ta.getColor(6, 0),
                    ta.getColor(7, 0),
                    ta.getColor(8, 0),

                    ta.getColor(9, 0),
                    ta.getColor(10, 0),

                    ta.getColor(11, 0),

                    context.getResources().getString(nameResId), // Name
                    isPro,

                    ta.getDrawable(12)
            ));
            // The typed array is recycled after its last read, as TypedArray requires.
            ta.recycle();
        }
        // selectedIndex must lie inside the list or this throws; the starting theme is not checked
        // against pro status.
        selected = themes.get(selectedIndex);
    }

    /**
     * Builds a new theme on each call and returns null for an index outside THEME_ARRAYS.
     */
    public static QuadrantColors loadTheme(Context context, int index) {
        QuadrantColors q = null;
        if (index >= 0 && index < AppDefaults.THEME_ARRAYS.length) {
            int themeResId = AppDefaults.THEME_ARRAYS[index];
            int nameResId = AppDefaults.THEME_NAMES[index];
            TypedArray ta = context.getResources().obtainTypedArray(themeResId);
            boolean isPro = ta.getBoolean(0, false);
            q = new QuadrantColors(ta.getColor(1, 0),
                    ta.getColor(2, 0),
                    ta.getColor(3, 0),
                    ta.getColor(4, 0),

                    ta.getColor(5, 0),
                    ta.getColor(6, 0),
                    ta.getColor(7, 0),
                    ta.getColor(8, 0),

                    ta.getColor(9, 0),
                    ta.getColor(10, 0),

                    ta.getColor(11, 0),

                    context.getResources().getString(nameResId), // Name
                    isPro,

                    ta.getDrawable(12)
            );
            ta.recycle();
        }

        return q;
    }
    public QuadrantColors getTheme(int index) {
        QuadrantColors q = null;
        // Out-of-range indexes give null instead of throwing.
        if (index >= 0 && index < themes.size()) {
           q = themes.get(index);
        }
        return q;
    }
    public List<QuadrantColors> getThemes() {
        // Returns the live list, so callers share it with the manager.
        return themes;
    }

    public QuadrantColors getSelected() {
        return selected;
    }

    public boolean selectTheme(int selectedIndex) {
        boolean success = false;
        // Choosing the current theme again succeeds without the pro check, even for a pro theme.
        if (selectedIndex == this.selectedIndex) {
            return true;
        }
        // The index is not range-checked here. For example, with pro off, picking a pro theme
        // returns false and leaves the selection unchanged.
        if (proStatus.isProEnabled() ||
                !themes.get(selectedIndex).isPro()) {
            selected = themes.get(selectedIndex);
            this.selectedIndex = selectedIndex;
            success = true;
        }
        return success;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
