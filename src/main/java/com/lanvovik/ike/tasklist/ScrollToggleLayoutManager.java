/*
 * Linear layout manager whose vertical scrolling a caller can switch off and back on through
 * setScrollEnabled().
 */
package com.lanvovik.ike.tasklist;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

class ScrollToggleLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public ScrollToggleLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // The flag can only block scrolling; it never enables vertical scrolling for a horizontal
        // orientation.
        return scrollEnabled && super.canScrollVertically();
    }
}
