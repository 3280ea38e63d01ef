/*
 * Holds one upgrade-list row: a title, a subtitle, an icon, and an optional colour string used to
 * tint the icon.
 */
package com.lanvovik.ike.upgrade;

import android.graphics.drawable.Drawable;

public class UpgradeItem {

    String title;
    String subtitle;
    Drawable icon;
    String color;

    UpgradeItem(String title, String subtitle, Drawable icon, String color) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.color = color;
    }
}
