/*
 * Builds a preference screen for either the general or the notifications settings and keeps it in
 * step with values held by PreferenceStore. onCreate loads the chosen XML, then setupPreferences
 * wires whichever preferences that XML contains: the daily reset time, the notification ringtone,
 * the about entry, sign-out, and two groups of up to five reminder slots, one timed and one
 * all-day. Each reminder slot is a fixed index 0–4 into PreferenceStore. Slot preferences leave
 * the screen when unset and return when filled, while the lists keep every slot and are re-sorted
 * after each write. Sign-out only acts once the Google client, built only when a sign-in id is
 * stored, has connected; when sign-out completes, the onboarding screen opens.
 */
package com.lanvovik.ike.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanvovik.ike.OnboardActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.signin.SignInHelper;
import com.lanvovik.ike.components.ui.ReminderTimeDialog;
import com.lanvovik.ike.components.ui.UpgradeDialog;
import com.lanvovik.ike.components.update.UpdateAlarmScheduler;
import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements TimePickerDialog.OnTimeSetListener, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SignInHelper.SignOutCallback {
    /**
     * Cached in onCreate before setupPreferences runs, so every listener and dialog created later
     * can use it.
     */
    private Activity activity;
    private PreferenceCategory defaultCategory;
    /**
     * Created at the start of setupPreferences; onStart and onStop dereference it, so they rely on
     * onCreate having run first.
     */
    private PreferenceStore prefs;

    /**
     * Set only when the loaded XML contains the reset-time key; onTimeSet writes its summary.
     */
    private Preference resetTimePreference;
    /**
     * Built once in setupPreferences and shown again on each click of the reset-time preference.
     */
    private TimePickerDialog timePickerDialog;
    /**
     * Read once during setup and used by formatTime for both the initial summary and later picks.
     */
    private boolean use24HourFormat;

    private RingtonePreference ringtonePreference;

    private GoogleApiClient apiClient;

    /**
     * Becomes true only in onConnected; until then a click on sign-out does nothing.
     */
    private boolean signedIn;
    private ProgressDialog progressDialog;

    /**
     * Holds every timed slot preference that was found, including those taken off the screen, so
     * addDefaultReminder can put one back.
     */
    private List<ReminderPreference> defaultReminders = new ArrayList<>();
    /**
     * Removed from the category while all five timed slots are set and added back by the remove
     * listener.
     */
    private AddReminderPreference addDefaultPreference;

    private PreferenceCategory allDayCategory;
    /**
     * Same role as defaultReminders, for the all-day slots.
     */
    private List<ReminderPreference> allDayReminders = new ArrayList<>();
    private AddReminderPreference addAllDayPreference;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the padding of the fragment's list view; the null check covers a layout without
        // that id.
        View listView = getView().findViewById(android.R.id.list);
        if (listView != null) {
            listView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The arguments must carry this string, because equals is called on it directly.
        String type = args.getString("com.lanvovik.ike.settings.settingsactivity.type");

        // Only these two values load a resource. Any other value leaves the screen empty, so every
        // findPreference in setupPreferences returns null and each section is skipped.
        if (type.equals("general")) {
            addPreferencesFromResource(R.xml.settings_general);
        } else if (type.equals("notifications")) {
            addPreferencesFromResource(R.xml.settings_notifications);
        }

        activity = getActivity();
        // Runs after activity is assigned, since setupPreferences and the listeners it installs
        // use that field.
        setupPreferences(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        // apiClient exists only when setupGoogleApi found a stored sign-in id, so without one no
        // connection is attempted.
        if (apiClient != null) {
            apiClient.connect(2);
        }

        // The listener is registered here and unregistered in onStop, so change callbacks arrive
        // only while the fragment is started.
        SharedPreferences sharedPreferences = prefs.getPrefs();
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (apiClient != null) {
            apiClient.disconnect();
        }

        SharedPreferences sharedPreferences = prefs.getPrefs();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private void setupPreferences(Activity activity) {
        // Created first because every later step reads from or writes to this store.
        prefs = new PreferenceStore(activity);

        resetTimePreference = findPreference("pref_key_notifications_reset_time");
        if (resetTimePreference != null) {
            resetTimePreference.setOnPreferenceClickListener(this);

            // The system 12/24-hour setting is read once here; a change made while the screen is
            // open is not picked up.
            use24HourFormat = DateFormat.is24HourFormat(activity);

            int notificationsResetHour = prefs.getNotificationsResetHour();
            int notificationsResetMinute = prefs.getNotificationResetMinute();

            // Seeded with the stored reset hour and minute. This activity is the
            // OnTimeSetListener, so a confirmed pick goes to onTimeSet.
            timePickerDialog = new TimePickerDialog(activity, R.style.SettingsDialogStyle, this, notificationsResetHour, notificationsResetMinute, use24HourFormat);
            timePickerDialog.setTitle("");
            // Shows the stored time straight away, formatted the same way onTimeSet formats a new
            // pick.
            resetTimePreference.setSummary(formatTime(notificationsResetHour, notificationsResetMinute));
        }

        // The cast requires the preference under this key to be a RingtonePreference.
        ringtonePreference = (RingtonePreference) findPreference("pref_key_notifications_ringtone");
        if (ringtonePreference != null) {
            updateRingtoneSummary(ringtonePreference, prefs.getNotificationsRingtone());
            // The summary is built from newValue because the change has not been stored yet when
            // this runs; returning true lets the preference store it.
            ringtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateRingtoneSummary((RingtonePreference) preference, (String) newValue);
                    return true;
                }
            });
        }

        Preference about = findPreference("pref_key_about");
        if (about != null) {
            String androidVersionRelease = null;
            String packageVersionName = null;
            String packageVersionCode = null;

            try {
                androidVersionRelease = Build.VERSION.RELEASE;

                // Both version values come from the PackageInfo of this app's own package.
                packageVersionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                packageVersionCode = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);

                // If NameNotFoundException is thrown before this line, the about summary keeps
                // whatever the XML gave it.
                about.setSummary(getResources().getString(R.string.str_version) + " " + packageVersionName + " (Android " + androidVersionRelease + ")");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        Preference signOut = findPreference("pref_key_accounts_sign_out");
        if (signOut != null) {
            // Sign-out clicks go to onPreferenceClick, which checks the key.
            signOut.setOnPreferenceClickListener(this);
        }
        // Both reminder groups return early when their category is not in the loaded XML; the
        // Google client is set up last.
        setupDefaultReminders(activity);
        setupAllDayReminders(activity);
        setupGoogleApi();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (this.signedIn) return;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // On connection the client is handed to SignInHelper.revokeAccess, and the flag that
        // enables the sign-out preference is set.
        SignInHelper.revokeAccess(apiClient);

        signedIn = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        //unused
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        //unused
    }

    /**
     * Fills only the hour and minute of an android.text.format.Time and formats it with strftime
     * patterns. For 18 and 5, the 24-hour pattern gives 18:05 and the 12-hour pattern gives 6:05
     * PM, with the hour padded by a space.
     */
    private String formatTime(int hour, int minutes) {
        Time time = new Time();

        time.hour = hour;
        time.minute = minutes;

        return time.format(use24HourFormat ? "%H:%M" : "%l:%M %p");
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // The summary, the stored reset time and the alarm schedule are all updated together, so
        // the screen matches what will fire.
        String time = formatTime(hour, minute);

        resetTimePreference.setSummary(time);

        prefs.setNotificationsResetHour(hour);
        prefs.setNotificationsResetMinute(minute);

        // Reschedules the daily alarm right away at the new hour and minute.
        UpdateAlarmScheduler.scheduleDailyAt(activity, hour, minute);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Both keys handled here return false, so the click is not marked as consumed.
        if (preference.getKey().equals("pref_key_accounts_sign_out")) {
            if (this.signedIn) {
                // The progress dialog stays up until onSignOutComplete hides it.
                showSigningOut();
                SignInHelper.signOut(apiClient, this, prefs);

                // The summary changes as soon as sign-out starts, without waiting for the
                // callback.
                preference.setSummary(R.string.str_logged_out);
            }
        } else if (preference.getKey().equals("pref_key_notifications_reset_time")) {
            // The dialog is null when the XML had no reset-time preference.
            if (timePickerDialog != null) {
                timePickerDialog.show();
            }
        }

        return false;
    }

    /**
     * An empty value means the user chose silence and shows the silent label. Any other value is
     * parsed as a ringtone URI and its title is shown; if RingtoneManager returns no ringtone, the
     * summary is left unchanged.
     */
    private void updateRingtoneSummary(RingtonePreference pref, String ringtoneValue) {
        if (ringtoneValue != null && ringtoneValue.length() == 0) {
            pref.setSummary(activity.getResources().getString(R.string.pref_notification_sound_silent));
        } else {
            Uri uri = Uri.parse(ringtoneValue);
            Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);

            if (ringtone != null) {
                pref.setSummary(ringtone.getTitle(activity));
            }
        }
    }

    /**
     * Finds the five timed slot preferences, keeps them all in defaultReminders, shows only those
     * set in PreferenceStore, and wires the add button that refills free slots. Slot i always maps
     * to PreferenceStore index i.
     */
    private void setupDefaultReminders(Activity activity) {
        defaultCategory = (PreferenceCategory) findPreference("pref_key_default_reminders");
        if (defaultCategory == null) {
            return;
        }

        for(int i = 0; i < 5; ++i) {
            // The key has a two-digit, one-based suffix, so i = 0 looks up pref_reminders_time_01
            // and i = 4 looks up pref_reminders_time_05.
            ReminderPreference reminderPreference = (ReminderPreference) findPreference(String.format("%s%02d", "pref_reminders_time_", i + 1));
            if (reminderPreference == null) {
                continue;
            }

            defaultReminders.add(reminderPreference);
            // The position is the slot's PreferenceStore index; the remove listener, the click
            // listener and the sort all read it back.
            reminderPreference.setPosition(i); // Delete id
            reminderPreference.setListener(new ReminderPreference.OnRemoveListener() {
                @Override
                public void onRemove(int id) {
                    // Ids outside the five slots are ignored before any index is written.
                    if (id < 0 || id >= 5) return;

                    // Clearing the set flag frees the slot; its other stored fields stay until
                    // addDefaultReminder overwrites them.
                    prefs.setDefaultReminderSet(id, false);
                    // Removes every preference in the list whose position matches the id, which is
                    // the slot itself.
                    for(int i = 0; i < defaultReminders.size(); ++i) {
                        if (defaultReminders.get(i).getPosition() == id) {
                            defaultCategory.removePreference(defaultReminders.get(i));
                        }
                    }
                    // After a removal at least one slot is free, so the add button comes back.
                    if (!allDefaultSet()) {
                        defaultCategory.addPreference(addDefaultPreference);
                    }
                }
            });

            // A set slot gets its title from the stored unit, value, hour and minute, plus a click
            // listener for editing.
            if (prefs.isDefaultReminderSet(i)) {
                int timeUnit = prefs.getDefaultReminderTimeUnit(i);
                int timeValue = prefs.getDefaultReminderTimeValue(i);
                int alternateHour = prefs.getDefaultReminderHour(i);
                int alternateMinute = prefs.getDefaultReminderMinute(i);
                reminderPreference.setTitle(TimeReminder.formatDescription(activity, timeValue, timeUnit, alternateHour, alternateMinute));

                setDefaultClickListener(reminderPreference);
            } else {
                // Unset slots leave the screen but stay in defaultReminders for later reuse.
                defaultCategory.removePreference(reminderPreference);
            }
        }
        // Sorting after the loop gives the visible slots their display order from the stored
        // values.
        sortDefaultReminders();

        addDefaultPreference = (AddReminderPreference) findPreference("pref_reminders_add");
        if (addDefaultPreference != null) {
            addDefaultPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Without pro, a third timed reminder is blocked. With two set, numReminders
                    // is 2, the upgrade dialog appears, and nothing is added.
                    int numReminders = countDefaultSet();

                    if (!prefs.isProEnabled() && numReminders >= 2) {
                        UpgradeDialog.showForReason(activity, UpgradeDialog.UpgradeReason.REMINDERS_DEFAULT, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                //unused
                            }
                        });
                        return false;
                    }

                    // A fresh dialog is inflated for each click; every choice inside it dismisses
                    // it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    final View view = inflater.inflate(R.layout.dialog_setting_time, null);

                    builder.setView(view);
                    builder.setTitle("");
                    builder.setCancelable(true);

                    TextView txt10MinutesBefore = (TextView)view.findViewById(R.id.txt_10_minutes_before);
                    // The preset labels use plural resources with the same numbers the buttons
                    // store: 10 and 30 minutes, and 1 hour.
                    txt10MinutesBefore.setText(activity.getResources().getQuantityString(R.plurals.time_reminder_minutes_before_due, 10, 10));
                    TextView txt30MinutesBefore = (TextView)view.findViewById(R.id.txt_30_minutes_before);
                    txt30MinutesBefore.setText(activity.getResources().getQuantityString(R.plurals.time_reminder_minutes_before_due, 30, 30));
                    TextView txt1HourBefore = (TextView)view.findViewById(R.id.txt_1_hour_before);
                    txt1HourBefore.setText(activity.getResources().getQuantityString(R.plurals.time_reminder_hours_before_due, 1, 1));

                    final Dialog dialog = builder.create();
                    dialog.show();

                    // The "when due" preset is stored as 0 minutes with no time of day, the same
                    // form the custom path normalises zero values to.
                    view.findViewById(R.id.btn_when_due).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES);
                            int timeValue = 0;
                            int hour = TimeReminder.NO_TIME;
                            int minute = TimeReminder.NO_TIME;

                            // hasDefaultReminder takes the unit before the value, while
                            // addDefaultReminder takes the value before the unit; the calls here
                            // keep to that order.
                            if (!hasDefaultReminder(timeUnit, timeValue, hour, minute)) {
                                addDefaultReminder(timeValue, timeUnit, hour, minute);
                                if (allDefaultSet()) {
                                    // Filling the last free slot hides the add button, so no add
                                    // can be tried while all five are used.
                                    defaultCategory.removePreference(addDefaultPreference);
                                }
                            } else {
                                // Duplicates are matched on all four stored fields, so the same
                                // offset with a different time of day still counts as new.
                                Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });

                    view.findViewById(R.id.btn_10_minutes_before).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES);
                            int timeValue = 10;
                            int hour = TimeReminder.NO_TIME;
                            int minute = TimeReminder.NO_TIME;

                            if (!hasDefaultReminder(timeUnit, timeValue, hour, minute)) {
                                addDefaultReminder(timeValue, timeUnit, hour, minute);
                                if (allDefaultSet()) {
                                    defaultCategory.removePreference(addDefaultPreference);
                                }
                            } else {
                                Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });

                    view.findViewById(R.id.btn_30_minutes_before).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES);
                            int timeValue = 30;
                            int hour = TimeReminder.NO_TIME;
                            int minute = TimeReminder.NO_TIME;

                            if (!hasDefaultReminder(timeUnit, timeValue, hour, minute)) {
                                addDefaultReminder(timeValue, timeUnit, hour, minute);
                                if (allDefaultSet()) {
                                    defaultCategory.removePreference(addDefaultPreference);
                                }
                            } else {
                                Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });

                    view.findViewById(R.id.btn_1_hour_before).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_HOURS);
                            int timeValue = 1;
                            int hour = TimeReminder.NO_TIME;
                            int minute = TimeReminder.NO_TIME;

                            if (!hasDefaultReminder(timeUnit, timeValue, hour, minute)) {
                                addDefaultReminder(timeValue, timeUnit, hour, minute);
                                if (allDefaultSet()) {
                                    defaultCategory.removePreference(addDefaultPreference);
                                }
                            } else {
                                Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });

                    view.findViewById(R.id.btn_custom_time).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The preset dialog is closed before the custom ReminderTimeDialog
                            // opens, so only one is on screen.
                            dialog.dismiss();

                            int alternateTimeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES);
                            int alternateHour = TimeReminder.NO_TIME;
                            int alternateMinute = TimeReminder.NO_TIME;

                            int reminderValue = 15;
                            // The custom picker opens at 15 minutes with no time of day; false is
                            // passed where the all-day paths pass true.
                            ReminderTimeDialog reminderTimeDialog = new ReminderTimeDialog(getActivity(), R.style.SettingsDialogStyle, getActivity().getResources().getColor(R.color.settingsColorAccent), false, reminderValue, alternateTimeUnit, alternateHour, alternateMinute,alternateHour, alternateMinute);
                            reminderTimeDialog.show();
                            reminderTimeDialog.setListener(new ReminderTimeDialog.OnReminderSetListener() {
                                @Override
                                public void onReminderSet(int timeValue, int timeUnit, int hour, int minute) {
                                    // Any zero offset is stored as minutes, so a custom "0 of any
                                    // unit" matches the "when due" preset in the duplicate check.
                                    if (timeValue == 0) {
                                        timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES);
                                    }

                                    if (!hasDefaultReminder(timeUnit, timeValue, hour, minute)) {
                                        addDefaultReminder(timeValue, timeUnit, hour, minute);
                                        if (allDefaultSet()) {
                                            defaultCategory.removePreference(addDefaultPreference);
                                        }
                                    } else {
                                        Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });

                    return false;
                }
            });

            // When all five slots are already set at startup, the add button starts hidden.
            if (allDefaultSet()) {
                defaultCategory.removePreference(addDefaultPreference);
            }
        }
    }

    /**
     * Fills the first entry of defaultReminders, in its current sorted order, whose slot is free.
     * It writes all five stored fields, restores the preference to the screen with a new title and
     * click listener, and re-sorts. break ensures only one slot is filled; if all are set, nothing
     * changes.
     */
    private void addDefaultReminder(int timeValue, int timeUnit, int hour, int minute) {
        for(int i = 0; i < 5; ++i) {
            // The loop reads five entries by index, so it relies on setupDefaultReminders having
            // found all five slot preferences.
            int id = defaultReminders.get(i).getPosition();
            if (prefs.isDefaultReminderSet(id)) continue;

            ReminderPreference reminder = defaultReminders.get(i);
            prefs.setDefaultReminderSet(id, true);
            prefs.setDefaultReminderTimeUnit(id, timeUnit);
            prefs.setDefaultReminderTimeValue(id, timeValue);
            prefs.setDefaultReminderHour(id, hour);
            prefs.setDefaultReminderMinute(id, minute);
            reminder.setTitle(TimeReminder.formatDescription(getActivity(), timeValue, timeUnit, hour, minute));
            // Putting the slot back into the category is what makes it visible again after a
            // removal.
            defaultCategory.addPreference(reminder);
            setDefaultClickListener(reminder);
            // The sort reads PreferenceStore, so it must run after the fields above are written.
            sortDefaultReminders();
            break;
        }
    }

    /**
     * Compares against set slots only; a freed slot's old values never cause a false duplicate.
     */
    private boolean hasDefaultReminder(int timeUnit, int timeValue, int alternateHour, int alternateMinute) {
        for(int j = 0; j < 5; ++j) {
            if (prefs.isDefaultReminderSet(j)) {
                if (timeUnit == prefs.getDefaultReminderTimeUnit(j) &&
                    timeValue == prefs.getDefaultReminderTimeValue(j) &&
                    alternateHour == prefs.getDefaultReminderHour(j) &&
                    alternateMinute == prefs.getDefaultReminderMinute(j)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sorts the timed slots with set slots last, because false compares before true. Slots with
     * the same set flag are ordered by the stored unit number, then value, hour and minute, all
     * ascending. setOrder then turns each list index into the screen order, so slots of 10 and 30
     * minutes show 10 first.
     */
    public void sortDefaultReminders() {
        Collections.sort(defaultReminders, new Comparator() {
            // Values are read from PreferenceStore on every comparison, so the sort always
            // reflects what is stored rather than the titles.
            public int compareReminders(ReminderPreference preference1, ReminderPreference preference2) {
                int id1 = preference1.getPosition();
                int id2 = preference2.getPosition();

                int cmp = Boolean.compare(prefs.isDefaultReminderSet(id1), prefs.isDefaultReminderSet(id2));
                if (cmp == 0) {
                    cmp = Integer.compare(prefs.getDefaultReminderTimeUnit(id1),
                                          prefs.getDefaultReminderTimeUnit(id2));
                    if (cmp == 0) {
                        cmp = Integer.compare(prefs.getDefaultReminderTimeValue(id1),
                                              prefs.getDefaultReminderTimeValue(id2));
                        if (cmp == 0) {
                            cmp = Integer.compare(prefs.getDefaultReminderHour(id1),
                                                  prefs.getDefaultReminderHour(id2));
                            if (cmp == 0) {
                                cmp = Integer.compare(prefs.getDefaultReminderMinute(id1),
                                                      prefs.getDefaultReminderMinute(id2));
                            }
                        }
                    }
                }

                return cmp;
            }

            @Override
            public int compare(Object o1, Object o2) {
                // The comparator is raw, so both arguments are cast back to ReminderPreference
                // before comparing.
                ReminderPreference preference1 = (ReminderPreference) o1;
                ReminderPreference preference2 = (ReminderPreference) o2;
                return compareReminders(preference1, preference2);
            }
        });

        // Order is set on all slots, including hidden ones, so a slot that is added back lands in
        // the right place.
        for(int i = 0; i < defaultReminders.size(); ++i) {
            defaultReminders.get(i).setOrder(i);
        }
    }

    public void setDefaultClickListener(final ReminderPreference reminderPreference) {
        // The slot id is captured once; every later click reads that slot's current stored values.
        final int id = reminderPreference.getPosition();
        reminderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int timeUnit = prefs.getDefaultReminderTimeUnit(id);
                int timeValue = prefs.getDefaultReminderTimeValue(id);
                final int oldHour = prefs.getDefaultReminderHour(id);
                final int oldMinute = prefs.getDefaultReminderMinute(id);

                // The editor opens with the slot's stored value, unit, hour and minute.
                final ReminderTimeDialog timeDialog = new ReminderTimeDialog(getActivity(), R.style.SettingsDialogStyle, getActivity().getResources().getColor(R.color.settingsColorAccent), false, timeValue,timeUnit, oldHour, oldMinute,oldHour, oldMinute);
                timeDialog.show();
                timeDialog.setListener(new ReminderTimeDialog.OnReminderSetListener() {
                    @Override
                    public void onReminderSet(int timeValue, int timeUnit, int hour, int minute) {
                        // The stored values are read again when the user confirms, not taken from
                        // the click, so the comparison uses what is stored now.
                        int oldTimeUnit = prefs.getDefaultReminderTimeUnit(id);
                        int oldTimeValue = prefs.getDefaultReminderTimeValue(id);
                        final int oldHour = prefs.getDefaultReminderHour(id);
                        final int oldMinute = prefs.getDefaultReminderMinute(id);

                        // Same zero-offset rule as the add path: a zero value is always stored as
                        // minutes.
                        if (timeValue == 0) {
                            timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES);
                        }
                        // An unchanged result writes nothing and shows no toast.
                        if (oldTimeUnit != timeUnit || oldTimeValue != timeValue || oldHour != hour || oldMinute != minute) {
                            // Because the values differ from this slot's own, a match here can
                            // only come from another slot.
                            if (!hasDefaultReminder(timeUnit, timeValue, hour, minute)) {
                                prefs.setDefaultReminderTimeUnit(id, timeUnit);
                                prefs.setDefaultReminderTimeValue(id, timeValue);
                                prefs.setDefaultReminderHour(id, hour);
                                prefs.setDefaultReminderMinute(id, minute);
                                reminderPreference.setTitle(TimeReminder.formatDescription(getActivity(), timeValue, timeUnit, hour, minute));
                                // Re-sorting moves the edited slot to its new place among the
                                // others.
                                sortDefaultReminders();
                            } else {
                                Toast.makeText(getActivity(), R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
    }

    /**
     * Counts set timed slots across indexes 0–4; the add button uses it for the free limit.
     */
    private int countDefaultSet() {
        int count = 0;
        for(int i = 0; i < 5; ++i) {
            if (prefs.isDefaultReminderSet(i)) count++;
        }
        return count;
    }

    /**
     * True only when each of the five timed slots is set; this decides whether the add button is
     * shown.
     */
    private boolean allDefaultSet() {
        for(int i = 0; i < 5; ++i) {
            if (!prefs.isDefaultReminderSet(i)) return false;
        }
        return true;
    }

    /**
     * Mirrors setupDefaultReminders for all-day reminders, using the separate AllDay fields in
     * PreferenceStore and its own category, list and add button.
     */
    private void setupAllDayReminders(Activity activity) {
        allDayCategory = (PreferenceCategory) findPreference("pref_key_default_all_day_reminders");
        if (allDayCategory == null) {
            return;
        }

        for(int i = 0; i < 5; ++i) {
            // Keys run from pref_all_day_reminders_time_01 to pref_all_day_reminders_time_05 for i
            // = 0 to 4.
            ReminderPreference reminderPreference = (ReminderPreference) findPreference(String.format("%s%02d", "pref_all_day_reminders_time_", i + 1));
            if (reminderPreference == null) continue;

            allDayReminders.add(reminderPreference);
            reminderPreference.setPosition(i); // Delete id
            reminderPreference.setListener(new ReminderPreference.OnRemoveListener() {
                @Override
                public void onRemove(int id) {
                    if (id < 0 || id >= 5) return;

                    // Only the all-day set flag is cleared; timed slots with the same index are
                    // not touched.
                    prefs.setDefaultReminderAllDaySet(id, false);
                    for(int i = 0; i < allDayReminders.size(); ++i) {
                        if (allDayReminders.get(i).getPosition() == id) {
                            allDayCategory.removePreference(allDayReminders.get(i));
                        }
                    }
                    if (!allAllDaySet()) {
                        allDayCategory.addPreference(addAllDayPreference);
                    }
                }
            });

            // Set all-day slots get their title and edit listener; unset ones are taken off the
            // screen below but stay in allDayReminders.
            if (prefs.isDefaultReminderAllDaySet(i)) {
                int timeUnit = prefs.getDefaultReminderAllDayTimeUnit(i);
                int timeValue = prefs.getDefaultReminderAllDayTimeValue(i);
                int alternateHour = prefs.getDefaultReminderAllDayHour(i);
                int alternateMinute = prefs.getDefaultReminderAllDayMinute(i);
                reminderPreference.setTitle(TimeReminder.formatDescription(activity, timeValue, timeUnit, alternateHour, alternateMinute));

                setAllDayClickListener(reminderPreference);
            } else {
                allDayCategory.removePreference(reminderPreference);
            }
        }
        sortAllDayReminders();

        addAllDayPreference = (AddReminderPreference) findPreference("pref_all_day_reminders_add");
        if (addAllDayPreference != null) {
            addAllDayPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    int numReminders = countAllDaySet();

                    // The free limit counts all-day slots on their own, so two timed and two
                    // all-day reminders can coexist; the same upgrade reason is shown.
                    if (!prefs.isProEnabled() && numReminders >= 2) {
                        UpgradeDialog.showForReason(activity, UpgradeDialog.UpgradeReason.REMINDERS_DEFAULT, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                //unused
                            }
                        });
                        return false;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    final View v = inflater.inflate(R.layout.dialog_setting_time_all_day, null);

                    builder.setView(v);
                    builder.setTitle("");
                    builder.setCancelable(true);

                    TextView txtDayOf = (TextView)v.findViewById(R.id.txt_day_of);
                    // Preset labels use the same numbers the buttons store: 0 days at 9:00, 1 day
                    // at 18:00, and 1 week at 9:00.
                    String sDayOf = TimeReminder.formatDescription(activity, 0, TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS), 9, 0);
                    txtDayOf.setText(sDayOf);
                    TextView txtDayBefore = (TextView)v.findViewById(R.id.txt_day_before);
                    String sDayBefore = TimeReminder.formatDescription(activity, 1, TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS), 18, 0);
                    txtDayBefore.setText(sDayBefore);

                    TextView txtWeekBefore = (TextView)v.findViewById(R.id.txt_week_before);
                    String sWeekBefore = TimeReminder.formatDescription(activity, 1, TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_WEEKS), 9, 0);
                    txtWeekBefore.setText(sWeekBefore);

                    final Dialog dialog = builder.create();
                    dialog.show();

                    v.findViewById(R.id.btn_day_of).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "Day of" is stored as 0 days at 9:00; unlike the timed presets,
                            // all-day presets always carry a time of day.
                            int timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS);
                            int timeValue = 0;
                            int hour = 9;
                            int minute = 0;

                            if (!hasAllDayReminder(timeUnit, timeValue, hour, minute)) {
                                addAllDayReminder(timeValue, timeUnit, hour, minute);
                                if (allAllDaySet()) {
                                    allDayCategory.removePreference(addAllDayPreference);
                                }
                            } else {
                                Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });

                    v.findViewById(R.id.btn_day_before).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "Day before" is stored as 1 day at 18:00.
                            int timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS);
                            int timeValue = 1;
                            int hour = 18;
                            int minute = 0;

                            if (!hasAllDayReminder(timeUnit, timeValue, hour, minute)) {
                                addAllDayReminder(timeValue, timeUnit, hour, minute);
                                if (allAllDaySet()) {
                                    allDayCategory.removePreference(addAllDayPreference);
                                }
                            } else {
                                Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });

                    v.findViewById(R.id.btn_week_before).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "Week before" is stored as 1 week at 9:00.
                            int timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_WEEKS);
                            int timeValue = 1;
                            int hour = 9;
                            int minute = 0;

                            if (!hasAllDayReminder(timeUnit, timeValue, hour, minute)) {
                                addAllDayReminder(timeValue, timeUnit, hour, minute);
                                if (allAllDaySet()) {
                                    allDayCategory.removePreference(addAllDayPreference);
                                }
                            } else {
                                Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });

                    v.findViewById(R.id.btn_custom_time_allday).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the preset dialog before opening the custom picker.
                            dialog.dismiss();

                            int timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS);
                            int timeValue = 3;
                            int alternateHour = 9;
                            int alternateMinute = 0;
                            // The custom all-day picker opens at 3 days at 9:00 and is passed
                            // true, where the timed paths pass false.
                            ReminderTimeDialog reminderTimeDialog = new ReminderTimeDialog(activity, R.style.SettingsDialogStyle, activity.getResources().getColor(R.color.settingsColorAccent), true, timeValue, timeUnit, alternateHour, alternateMinute, alternateHour, alternateMinute);
                            reminderTimeDialog.show();
                            reminderTimeDialog.setListener(new ReminderTimeDialog.OnReminderSetListener() {
                                @Override
                                public void onReminderSet(int timeValue, int timeUnit, int hour, int minute) {
                                    // A zero offset is stored as days here, so a custom zero with
                                    // any unit matches the "day of" preset when the times agree.
                                    if (timeValue == 0) {
                                        timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS);
                                    }

                                    if (!hasAllDayReminder(timeUnit, timeValue, hour, minute)) {
                                        addAllDayReminder(timeValue, timeUnit, hour, minute);
                                        if (allAllDaySet()) {
                                            allDayCategory.removePreference(addAllDayPreference);
                                        }
                                    } else {
                                        Toast.makeText(activity, R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });

                    return false;
                }
            });

            if (allAllDaySet()) {
                allDayCategory.removePreference(addAllDayPreference);
            }
        }
    }

    /**
     * Fills the first free all-day slot in allDayReminders order, writes the AllDay fields, shows
     * the slot with a new title and listener, then re-sorts. Only one slot is filled per call, and
     * it relies on all five slot preferences having been found.
     */
    private void addAllDayReminder(int timeValue, int timeUnit, int hour, int minute) {
        for(int i = 0; i < 5; ++i) {
            int id = allDayReminders.get(i).getPosition();
            if (prefs.isDefaultReminderAllDaySet(id)) continue;

            ReminderPreference reminder = allDayReminders.get(i);
            prefs.setDefaultReminderAllDaySet(id, true);
            prefs.setDefaultReminderAllDayTimeUnit(id, timeUnit);
            prefs.setDefaultReminderAllDayTimeValue(id, timeValue);
            prefs.setDefaultReminderAllDayHour(id, hour);
            prefs.setDefaultReminderAllDayMinute(id, minute);
            reminder.setTitle(TimeReminder.formatDescription(getActivity(), timeValue,timeUnit, hour, minute));
            allDayCategory.addPreference(reminder);
            setAllDayClickListener(reminder);
            sortAllDayReminders();
            break;
        }
    }

    /**
     * Checks only set all-day slots, matching on unit, value, hour and minute.
     */
    private boolean hasAllDayReminder(int timeUnit, int timeValue, int alternateHour, int alternateMinute) {
        for(int j = 0; j < 5; ++j) {
            if (prefs.isDefaultReminderAllDaySet(j)) {
                if (timeUnit == prefs.getDefaultReminderAllDayTimeUnit(j) && timeValue == prefs.getDefaultReminderAllDayTimeValue(j) && alternateHour == prefs.getDefaultReminderAllDayHour(j) && alternateMinute == prefs.getDefaultReminderAllDayMinute(j)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Same ordering rule as sortDefaultReminders, using the all-day fields: unset slots first,
     * then unit number, value, hour and minute ascending, and then setOrder by list index.
     */
    public void sortAllDayReminders() {
        Collections.sort(allDayReminders, new Comparator() {
            public int compareReminders(ReminderPreference preference1, ReminderPreference preference2) {
                int id1 = preference1.getPosition();
                int id2 = preference2.getPosition();

                int cmp = Boolean.compare(prefs.isDefaultReminderAllDaySet(id1), prefs.isDefaultReminderAllDaySet(id2));
                if (cmp == 0) {
                    cmp = Integer.compare(prefs.getDefaultReminderAllDayTimeUnit(id1), prefs.getDefaultReminderAllDayTimeUnit(id2));
                    if (cmp == 0) {
                        cmp = Integer.compare(prefs.getDefaultReminderAllDayTimeValue(id1), prefs.getDefaultReminderAllDayTimeValue(id2));
                        if (cmp == 0) {
                            cmp = Integer.compare(prefs.getDefaultReminderAllDayHour(id1), prefs.getDefaultReminderAllDayHour(id2));
                            if (cmp == 0) {
                                cmp = Integer.compare(prefs.getDefaultReminderAllDayMinute(id1), prefs.getDefaultReminderAllDayMinute(id2));
                            }
                        }
                    }
                }

                return cmp;
            }

            @Override
            public int compare(Object o1, Object o2) {
                // The raw comparator's arguments are cast back to ReminderPreference.
                ReminderPreference preference1 = (ReminderPreference) o1;
                ReminderPreference preference2 = (ReminderPreference) o2;
                return compareReminders(preference1, preference2);
            }
        });

        for(int i = 0; i < allDayReminders.size(); ++i) {
            allDayReminders.get(i).setOrder(i);
        }
    }

    public void setAllDayClickListener(final ReminderPreference reminderPreference) {
        // The captured id ties the listener to one all-day slot.
        final int id = reminderPreference.getPosition();
        reminderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int timeUnit = prefs.getDefaultReminderAllDayTimeUnit(id);
                int timeValue = prefs.getDefaultReminderAllDayTimeValue(id);
                final int oldHour = prefs.getDefaultReminderAllDayHour(id);
                final int oldMinute = prefs.getDefaultReminderAllDayMinute(id);

                // The editor opens with the slot's stored all-day values.
                final ReminderTimeDialog timeDialog = new ReminderTimeDialog(getActivity(), R.style.SettingsDialogStyle, getActivity().getResources().getColor(R.color.settingsColorAccent), true, timeValue, timeUnit, oldHour, oldMinute, oldHour, oldMinute);
                timeDialog.show();
                timeDialog.setListener(new ReminderTimeDialog.OnReminderSetListener() {
                    @Override
                    public void onReminderSet(int timeValue, int timeUnit, int hour, int minute) {
                        // The current stored values are read at confirm time for the change check
                        // below.
                        int oldTimeUnit = prefs.getDefaultReminderAllDayTimeUnit(id);
                        int oldTimeValue = prefs.getDefaultReminderAllDayTimeValue(id);
                        final int oldHour = prefs.getDefaultReminderAllDayHour(id);
                        final int oldMinute = prefs.getDefaultReminderAllDayMinute(id);

                        // For all-day slots, zero is normalised to days rather than minutes.
                        if (timeValue == 0) {
                            timeUnit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS);
                        }
                        // If nothing changed, nothing is written.
                        if (oldTimeUnit != timeUnit || oldTimeValue != timeValue || oldHour != hour || oldMinute != minute) {
                            // The edited values differ from this slot's own, so a match can only
                            // come from another all-day slot.
                            if (!hasAllDayReminder(timeUnit, timeValue, hour, minute)) {
                                prefs.setDefaultReminderAllDayTimeUnit(id, timeUnit);
                                prefs.setDefaultReminderAllDayTimeValue(id, timeValue);
                                prefs.setDefaultReminderAllDayHour(id, hour);
                                prefs.setDefaultReminderAllDayMinute(id, minute);
                                reminderPreference.setTitle(TimeReminder.formatDescription(getActivity(), timeValue, timeUnit, hour, minute));
                                sortAllDayReminders();
                            } else {
                                Toast.makeText(getActivity(), R.string.reminder_already_exists, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                return true;
            }
        });
    }

    /**
     * Counts set all-day slots for the free limit on the all-day add button.
     */
    private int countAllDaySet() {
        int count = 0;
        for(int i = 0; i < 5; ++i) {
            if (prefs.isDefaultReminderAllDaySet(i)) count++;
        }
        return count;
    }

    /**
     * True only when all five all-day slots are set; this hides the all-day add button.
     */
    private boolean allAllDaySet() {
        for(int i = 0; i < 5; ++i) {
            if (!prefs.isDefaultReminderAllDaySet(i)) return false;
        }
        return true;
    }

    private void setupGoogleApi() {
        // A null or empty stored sign-in id leaves apiClient null, so onStart never connects and
        // signedIn stays false.
        String id = prefs.getGoogleSignInId();
        if (id != null && id.length() > 0) {
            // Requests the default sign-in with email; this fragment receives both the connection
            // and the failure callbacks.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            this.apiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        }
    }

    private void showSigningOut() {
        // The progress dialog is created on first use and reused for later sign-outs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getResources().getString(R.string.str_signing_out));
            progressDialog.setIndeterminate(true);
        }

        progressDialog.show();
    }
    private void hideProgress() {
        // Hiding is skipped when the dialog was never created or is not showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }
    /**
     * Called by SignInHelper when sign-out finishes. It opens the onboarding screen only while an
     * activity is still attached, then hides the progress dialog in either case.
     */
    @Override
    public void onSignOutComplete() {
        if (activity != null) {
            Intent onboardIntent = new Intent(activity, OnboardActivity.class);
            startActivity(onboardIntent);
        }

        hideProgress();
    }
}
