package com.lanvovik.ike.theme;

/**
 * Index arguments are positions in ThemeManager's theme list.
 */
public interface ThemeChangeListener {
    // called when a theme is picked in the list, and with the manager's selected theme when the popup closes
    void onThemeSelected(int index);

    // called when the user confirms a theme that the theme manager accepted
    void onThemeConfirmed(int index);
}
