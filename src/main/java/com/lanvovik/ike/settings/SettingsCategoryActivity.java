/*
 * Top-level settings screen: it sets the toolbar title in the custom typeface, enables the up
 * arrow and places MainSettingsFragment in content_frame. It uses the same layout as
 * SettingsActivity but needs no extras.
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

public class SettingsCategoryActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
    // The span covers the whole title, from 0 to its length.
    SpannableString s = new SpannableString(getResources().getString(R.string.page_settings));
    s.setSpan(new CustomTypefaceSpan(
        getBaseContext(), "FuturaStd-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mToolbar.setTitle(s);

    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    MainSettingsFragment settingsFragment = new MainSettingsFragment();
    // replace swaps any fragment already in content_frame for a new one.
    getFragmentManager().beginTransaction()
        .replace(R.id.content_frame, settingsFragment).commit();

    // The status bar colouring goes through DeviceUtils only on API 21 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      DeviceUtils.setStatusBarColor(this, findViewById(R.id.app_bar_layout), R.color.statusBarColor);
    }
  }
}
