/*
 * Makes a list preference whose summary always shows the label of the selected entry instead of
 * any supplied summary text.
 */
package com.lanvovik.ike.components.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class SummaryListPreference extends ListPreference{

    public SummaryListPreference(Context context) {
        super(context);
    }
    public SummaryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The argument is ignored, so the summary follows the current value's entry label.
        super.setSummary(getEntry());
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Refreshes the summary after each value change, because the override above fetches the
        // new entry label.
        setSummary(value);
    }
}
