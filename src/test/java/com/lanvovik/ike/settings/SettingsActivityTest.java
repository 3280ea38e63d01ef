/*
 * Opens the settings screens as the drawer does and taps preference rows through their list
 * adapters. Each test checks the outcome through PreferenceStore and through started intents,
 * dialogs, toasts and scheduled alarms. SettingsCategoryActivity is the top list. SettingsActivity
 * shows one category, chosen by a string extra. Tests that need stored values write them through
 * the store before building the activity, so the screen reads them when it builds.
 */
package com.lanvovik.ike.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvovik.ike.OnboardActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.upgrade.UpgradeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The settings screens as the drawer opens them: each preference is tapped in its list and read
 * back through PreferenceStore, as the rest of the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Robolectric application, used for the store, resources, strings and the alarm service.
     */
    private Context app;
    /**
     * Store over the application; tests seed it before a screen opens and read it after taps.
     */
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PreferenceStore(app);
    }

    private static PreferenceFragment fragmentOf(Activity activity) {
        // Expects the screen to host a PreferenceFragment in content_frame; any other fragment
        // there fails the cast.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static SettingsActivity openCategory(String type) {
        // The extra's value selects the category; these tests use "general" and "notifications".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("com.lanvovik.ike.settings.settingsactivity.type", type);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps the row of the preference with this key in the list that shows it. */
    private static void tap(ListView list, Preference preference) {
        // Rows are matched by identity against the Preference object, since the adapter's items
        // are the preferences themselves.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // The row view is passed as null; the click goes through the list's item-click
                // path by position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idles the looper so dialogs shown, intents started and values stored by the
                // click are in place when the method returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when the preference is not among the list's rows.
        throw new AssertionError("not shown: " + preference.getKey());
    }

    private static Preference tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // A PreferenceFragment shows its rows in the ListView with id android.R.id.list.
        tap((ListView) fragment.getView().findViewById(android.R.id.list), preference);
        return preference;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainSettingsOpenEachCategoryAndTheUpgrade() {
        SettingsCategoryActivity activity =
                Robolectric.buildActivity(SettingsCategoryActivity.class).setup().get();
        PreferenceFragment fragment = fragmentOf(activity);

        tap(fragment, "pref_key_notifications_settings");
        // getNextStartedActivity takes intents off a queue, so each later call returns the intent
        // from the next tap.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("notifications", next.getStringExtra("com.lanvovik.ike.settings.settingsactivity.type"));

        tap(fragment, "pref_key_general_settings");
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals("general", next.getStringExtra("com.lanvovik.ike.settings.settingsactivity.type"));

        tap(fragment, "pref_key_general_pro");
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(fragment, "pref_key_general_rate");
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The rate entry opens a view intent whose data ends in the store-page query for this
        // app's package.
        assertTrue(next.getDataString().endsWith("details?id=" + app.getPackageName()));
    }

    @Test
    public void upgradeEntryHiddenOnceProIsOn() {
        prefs.setProEnabled(true);
        SettingsCategoryActivity activity =
                Robolectric.buildActivity(SettingsCategoryActivity.class).setup().get();
        // With pro enabled the upgrade entry is removed from the hierarchy, so findPreference
        // returns null.
        assertNull(fragmentOf(activity).findPreference("pref_key_general_pro"));
    }

    @Test
    public void animationsTurnedOffOnScreenAreReadByStore() {
        SettingsCategoryActivity activity =
                Robolectric.buildActivity(SettingsCategoryActivity.class).setup().get();
        // Tapping a nested PreferenceScreen opens it in a dialog, and that dialog has its own list
        // holding the animations switch.
        PreferenceScreen animations = (PreferenceScreen) tap(fragmentOf(activity), "pref_key_animation_settings");

        ListView nested = (ListView) animations.getDialog().findViewById(android.R.id.list);
        tap(nested, animations.findPreference("pref_key_animations_enable"));

        // One tap turns animations off, so the switch starts out on.
        assertFalse(prefs.isAnimationsEnabled());
    }

    @Test
    public void clearingRepeatingTasksSetOnScreenIsReadByStore() {
        PreferenceFragment fragment = fragmentOf(openCategory("general"));

        tap(fragment, "pref_key_remove_completed_recurring");
        // After the first tap only the completed-recurring flag is set; the all-recurring flag
        // stays false until its own row is tapped.
        assertTrue(prefs.isRemoveCompletedRecurring());
        assertFalse(prefs.isRemoveAllRecurring());

        tap(fragment, "pref_key_remove_all_recurring");
        assertTrue(prefs.isRemoveAllRecurring());
    }

    @Test
    public void dailyUpdateTimeStoredAndScheduled() {
        PreferenceFragment fragment = fragmentOf(openCategory("notifications"));

        Preference resetTime = tap(fragment, "pref_key_notifications_reset_time");
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        // The time is set on the picker and confirmed with the positive button, which stores it,
        // updates the summary and schedules the alarm.
        picker.updateTime(18, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(18, prefs.getNotificationsResetHour());
        assertEquals(30, prefs.getNotificationResetMinute());
        // The regex accepts a 24-hour "18:30" or a 12-hour "6:30 PM" with optional leading
        // whitespace, since the format follows the device's clock setting.
        assertTrue(resetTime.getSummary().toString().matches("18:30|\\s?6:30 PM"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar at = Calendar.getInstance();
        // The next alarm's trigger time is read in the default time zone; only its hour and minute
        // are checked, not the day.
        at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void snoozeChosenOnScreenIsReadByStoreAndShownByLabel() {
        PreferenceFragment fragment = fragmentOf(openCategory("notifications"));

        Preference snooze = tap(fragment, "pref_key_notifications_snooze");
        // Before any choice is made, the summary shows the 10-minute value.
        assertEquals("10 minutes", snooze.getSummary().toString());
        AlertDialog choices = (AlertDialog) latestDialog();
        // Item 3 in the choices is 30 minutes, stored in milliseconds: 30 × 60 × 1000 = 1800000.
        choices.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1800000, prefs.getNotificationsSnooze());
        assertEquals("30 minutes", snooze.getSummary().toString());
    }

    @Test
    public void vibrateTurnedOffOnScreenIsReadByStore() {
        tap(fragmentOf(openCategory("notifications")), "pref_key_notifications_vibrate");
        assertFalse(prefs.isNotificationsVibrate());
    }

    @Test
    public void silenceChosenInTheRingtonePickerIsStored() {
        SettingsActivity activity = openCategory("notifications");
        Preference ringtone = tap(fragmentOf(activity), "pref_key_notifications_ringtone");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        // A picked URI of null means silence; it is stored as an empty string and the summary
        // shows the silent label.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));

        assertEquals("", prefs.getNotificationsRingtone());
        assertEquals(app.getString(R.string.pref_notification_sound_silent), ringtone.getSummary().toString());
    }

    @Test
    public void defaultReminderAddedFromTheDialog() {
        PreferenceFragment fragment = fragmentOf(openCategory("notifications"));

        tap(fragment, "pref_reminders_add");
        latestDialog().findViewById(R.id.btn_10_minutes_before).performClick();

        // Slot 0 holds the "when due" default, so the first free slot takes the new reminder.
        assertTrue(prefs.isDefaultReminderSet(1));
        // "10 minutes before" is stored as value 10 in minutes, with hour NO_TIME because the
        // reminder is timed, not all-day.
        assertEquals(10, prefs.getDefaultReminderTimeValue(1));
        assertEquals(TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES),
                prefs.getDefaultReminderTimeUnit(1));
        assertEquals(TimeReminder.NO_TIME, prefs.getDefaultReminderHour(1));
        // Row keys count from 01, so slot 1 appears under pref_reminders_time_02 with a plural
        // title for 10.
        assertEquals(app.getResources().getQuantityString(R.plurals.time_reminder_minutes_before_due, 10, 10),
                fragment.findPreference("pref_reminders_time_02").getTitle().toString());
    }

    @Test
    public void allDayReminderAddedFromTheDialog() {
        PreferenceFragment fragment = fragmentOf(openCategory("notifications"));

        tap(fragment, "pref_all_day_reminders_add");
        latestDialog().findViewById(R.id.btn_day_before).performClick();

        // All-day reminders use their own slots; slot 1 is the first free one here too.
        assertTrue(prefs.isDefaultReminderAllDaySet(1));
        assertEquals(1, prefs.getDefaultReminderAllDayTimeValue(1));
        assertEquals(TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS),
                prefs.getDefaultReminderAllDayTimeUnit(1));
        // "Day before" is stored as 1 day at hour 18.
        assertEquals(18, prefs.getDefaultReminderAllDayHour(1));
    }

    @Test
    public void duplicateReminderRefused() {
        PreferenceFragment fragment = fragmentOf(openCategory("notifications"));

        tap(fragment, "pref_reminders_add");
        latestDialog().findViewById(R.id.btn_when_due).performClick();

        // "When due" matches the default already in slot 0, so nothing is written to slot 1 and a
        // toast says the reminder exists.
        assertFalse(prefs.isDefaultReminderSet(1));
        assertEquals(app.getString(R.string.reminder_already_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutProThirdReminderShowsUpgradeAndRemovingFreesASlot() {
        SettingsActivity activity = openCategory("notifications");
        PreferenceFragment fragment = fragmentOf(activity);
        tap(fragment, "pref_reminders_add");
        // With the slot 0 default, this fills slot 1 and leaves two reminders set.
        latestDialog().findViewById(R.id.btn_30_minutes_before).performClick();

        tap(fragment, "pref_reminders_add");
        // Without pro a third add opens an upgrade dialog instead of the reminder buttons, and
        // slot 2 stays empty.
        android.support.v7.app.AlertDialog upgrade = (android.support.v7.app.AlertDialog) latestDialog();
        assertNull(upgrade.findViewById(R.id.btn_when_due));
        assertFalse(prefs.isDefaultReminderSet(2));
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The remove button of the "when due" row frees slot 0.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ReminderPreference whenDue = (ReminderPreference) fragment.findPreference("pref_reminders_time_01");
        // getView builds the row for the "when due" preference so that its remove button can be
        // clicked.
        whenDue.getView(null, list).findViewById(R.id.btn_remove).performClick();
        assertFalse(prefs.isDefaultReminderSet(0));

        // With one left the limit no longer applies; the first free slot in sorted order is 2.
        tap(fragment, "pref_reminders_add");
        latestDialog().findViewById(R.id.btn_1_hour_before).performClick();
        assertTrue(prefs.isDefaultReminderSet(2));
        // "1 hour before" is stored as value 1.
        assertEquals(1, prefs.getDefaultReminderTimeValue(2));
    }

    @Test
    public void withProAThirdReminderIsAdded() {
        prefs.setProEnabled(true);
        PreferenceFragment fragment = fragmentOf(openCategory("notifications"));
        // With pro, adding twice fills slots 1 and 2 and no upgrade dialog appears; slot 2 holds
        // the last value, 30.
        int[] buttons = {R.id.btn_10_minutes_before, R.id.btn_30_minutes_before};
        for (int button : buttons) {
            tap(fragment, "pref_reminders_add");
            latestDialog().findViewById(button).performClick();
        }
        assertTrue(prefs.isDefaultReminderSet(2));
        assertEquals(30, prefs.getDefaultReminderTimeValue(2));
    }

    @Test
    public void addEntryHiddenWhenAllFiveSlotsAreSet() {
        // Seeds slots 0 to 4 with values 0, 10, 20, 30 and 40 so that no two reminders are equal.
        for (int i = 0; i < 5; i++) {
            prefs.setDefaultReminderSet(i, true);
            prefs.setDefaultReminderTimeValue(i, i * 10);
        }
        PreferenceFragment fragment = fragmentOf(openCategory("notifications"));
        // With all five slots set, the add entry is removed, while the all-day add entry stays
        // because all-day reminders use separate slots.
        assertNull(fragment.findPreference("pref_reminders_add"));
        assertNotNull(fragment.findPreference("pref_all_day_reminders_add"));
    }

    @Test
    public void signOutClearsTheAccountAndOpensOnboarding() {
        // Seeds a signed-in account; signing out must reset both values to empty strings, show the
        // logged-out summary and open onboarding.
        prefs.setGoogleSignInId("account-1");
        prefs.setGoogleSignInEmail("someone@example.com");
        SettingsActivity activity = openCategory("general");

        Preference signOut = tap(fragmentOf(activity), "pref_key_accounts_sign_out");

        assertEquals("", prefs.getGoogleSignInId());
        assertEquals("", prefs.getGoogleSignInEmail());
        assertEquals(app.getString(R.string.str_logged_out), signOut.getSummary().toString());
        assertEquals(OnboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
