/*
 * Makes every scroll started through this Scroller last the fixed duration field of 1000 ms,
 * whatever duration the caller passes.
 */
package com.lanvovik.ike.onboard;

import android.content.Context;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {
    private int duration = 1000;

    public FixedDurationScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration argument is dropped in favour of the field, so both overloads
        // behave the same.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
