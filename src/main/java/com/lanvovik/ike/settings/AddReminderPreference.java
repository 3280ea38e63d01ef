/*
 * Settings list entry whose only behaviour is to show its row with the preference_add_reminder
 * layout.
 */
package com.lanvovik.ike.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lanvovik.ike.R;

public class AddReminderPreference extends Preference {

  public AddReminderPreference(final Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The two-argument constructor passes defStyle 0 here, so both paths set the same layout.
   */
  public AddReminderPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyLayout();
  }

  private void applyLayout() {
    setLayoutResource(R.layout.preference_add_reminder);
  }
}
