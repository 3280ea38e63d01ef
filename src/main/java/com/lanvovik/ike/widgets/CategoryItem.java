/*
 * Holds one quadrant row for the category spinner: an icon drawable resource id, the tint color, a
 * title, a description and a selected flag.
 */
package com.lanvovik.ike.widgets;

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
