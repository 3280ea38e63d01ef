/*
 * Top settings list: it loads the preference entries from XML and routes clicks on them. Category
 * entries open SettingsActivity with a type extra. The rate entry opens the store page, and the
 * pro entry opens the upgrade screen; the pro entry is hidden when the PreferenceStore reports pro
 * as enabled.
 */
package com.lanvovik.ike.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.upgrade.UpgradeActivity;

public class MainSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

  /**
   * Only used in onCreate, to decide whether the pro entry is shown.
   */
  private PreferenceStore billingHelper;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // getView() is ready by onActivityCreated; the padding of the framework list view is cleared
    // so rows reach the edges.
    View view = getView().findViewById(android.R.id.list);
    if (view != null) {
      view.setPadding(0, 0, 0, 0);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The XML must be loaded first, or every findPreference call below returns null.
    addPreferencesFromResource(R.xml.settings);

    billingHelper = new PreferenceStore(getActivity());

    // Each lookup is null-checked, so a key missing from the XML is skipped rather than crashing.
    Preference generalSettings = findPreference("pref_key_general_settings");
    if (generalSettings != null) {
      generalSettings.setOnPreferenceClickListener(this);
    }
    Preference notificationsSettings = findPreference("pref_key_notifications_settings");
    if (notificationsSettings != null) {
      notificationsSettings.setOnPreferenceClickListener(this);
    }
    Preference animationSettings = findPreference("pref_key_animation_settings");
    if (animationSettings != null) {
      animationSettings.setOnPreferenceClickListener(this);
    }

    Preference generalPro = findPreference("pref_key_general_pro");
    if (generalPro != null) {
      // With pro enabled the entry is removed from the screen; otherwise clicks on it reach
      // onPreferenceClick.
      if (billingHelper.isProEnabled()) {
        getPreferenceScreen().removePreference(generalPro);
      } else {
        generalPro.setOnPreferenceClickListener(this);
      }
    }

    Preference generalRate = findPreference("pref_key_general_rate");
    if (generalRate != null) {
      generalRate.setOnPreferenceClickListener(this);
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    Activity activity = getActivity();
    // Matches on the key; both category branches open the same activity and differ only in the
    // type extra it reads.
    if (preference.getKey().equals("pref_key_general_settings")) {
      Intent i = new Intent(activity, com.lanvovik.ike.settings.SettingsActivity.class);
      i.putExtra("com.lanvovik.ike.settings.settingsactivity.type", "general");
      startActivity(i);
    } else if (preference.getKey().equals("pref_key_notifications_settings")) {
      Intent i = new Intent(activity, com.lanvovik.ike.settings.SettingsActivity.class);
      i.putExtra("com.lanvovik.ike.settings.settingsactivity.type", "notifications");
      startActivity(i);
    } else if (preference.getKey().equals("pref_key_general_rate")) {
      // Use the Play Store app if installed, otherwise the web page
      String url = "market://details?id=";
      // getPackageInfo throws NameNotFoundException when the Play Store package is not installed,
      // which switches the link to the web address.
      try {
        getActivity().getPackageManager().getPackageInfo("com.android.vending", 0);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        url = "https://play.google.com/store/apps/details?id=";
      }
      startActivity(new Intent(android.content.Intent.ACTION_VIEW,
          Uri.parse(url + getActivity().getPackageName())));
    } else if (preference.getKey().equals("pref_key_general_pro")) {
      startActivity(new Intent(getActivity(), UpgradeActivity.class));
    }

    // Returning false leaves the click unconsumed, so default preference handling still runs.
    return false;
  }
}
