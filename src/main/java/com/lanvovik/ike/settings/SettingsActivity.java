/*
 * Hosts a SettingsFragment for one settings category chosen by the type extra. It sets a
 * custom-typeface toolbar title for "general" or "notifications" and passes the same type on to
 * the fragment in its arguments.
 */
package com.lanvovik.ike.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;

import com.lanvovik.ike.R;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.components.ui.CustomTypefaceSpan;

public class SettingsActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    String type = getIntent().getStringExtra("com.lanvovik.ike.settings.settingsactivity.type");

    Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

    // The type extra must be present: equals on a null type throws NullPointerException. Any other
    // value leaves the toolbar title unset here.
    if (type.equals("general")) {
      SpannableString s = new SpannableString(getResources().getString(R.string.pref_general_title));
      // The span runs from 0 to the title length, so the typeface covers the whole title.
      s.setSpan(new CustomTypefaceSpan(
          getBaseContext(), "FuturaStd-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      mToolbar.setTitle(s);
    } else if (type.equals("notifications")) {
      SpannableString s =
          new SpannableString(getResources().getString(R.string.task_reminder_title));
      s.setSpan(new CustomTypefaceSpan(
          getBaseContext(), "FuturaStd-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      mToolbar.setTitle(s);
    }

    // The title is set before the toolbar becomes the action bar; the up arrow needs that action
    // bar to exist.
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    SettingsFragment settingsFragment = new SettingsFragment();
    Bundle bundle = new Bundle();
    // The fragment receives the type under the same key the activity read.
    bundle.putString("com.lanvovik.ike.settings.settingsactivity.type",
        getIntent().getStringExtra("com.lanvovik.ike.settings.settingsactivity.type"));
    settingsFragment.setArguments(bundle);
    getFragmentManager().beginTransaction()
        .replace(R.id.content_frame, settingsFragment).commit();

    // Passes the app bar view and colour resource to DeviceUtils, only on API 21 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      DeviceUtils.setStatusBarColor(this, findViewById(R.id.app_bar_layout), R.color.statusBarColor);
    }
  }
}
