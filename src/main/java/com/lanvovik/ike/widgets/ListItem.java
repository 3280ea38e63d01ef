/*
 * Holds one list entry for the dialog adapters: an icon drawable, a title and the entry's index in
 * the source list.
 */
package com.lanvovik.ike.widgets;

import android.graphics.drawable.Drawable;

public class ListItem {
    public Drawable icon;
    public String title;
    public int position;

    public ListItem(Drawable icon, String title, int position) {
        this.icon = icon;
        this.title = title;
        this.position = position;
    }
}
