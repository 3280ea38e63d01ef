/*
 * Wraps the app's default SharedPreferences with typed getters and setters for sign-in details,
 * pro usage counters, notification, reminder-default, geofence, onboarding and list settings. The
 * constructor compares a stored schema version with latestVersion and, on a mismatch, runs
 * migrateVersion and then stamps the new version. Each setter writes through commit(), which makes
 * every call a synchronous disk write whose result is ignored. Reminder-default keys are built
 * from a prefix plus a two-digit slot number and fall back to the AppDefaults array entry at that
 * slot. Values edited as strings, such as snooze and geofence values, are parsed to int on every
 * read.
 */
package com.lanvovik.ike.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvovik.ike.data.stats.TimeReminder;

public class PreferenceStore {
    private final static String TAG = PreferenceStore.class.getName();
    /**
     * latestVersion equals baselineVersion, so the only migration that can run is from an unset
     * version (read as 0) up to 1.
     */
    private static int baselineVersion = 1;
    private static int latestVersion = baselineVersion;

    /**
     * Used only to get the default SharedPreferences in the constructor.
     */
    private Context context;
    private SharedPreferences prefs;

    /**
     * On a fresh install getVersion() reads 0, which differs from 1, so migrateVersion(0, 1) runs
     * and the version is then set to 1; later constructions find 1 and skip both steps. If
     * migration throws, setVersion is never reached and the migration runs again on the next
     * construction.
     */
    public PreferenceStore(Context mContext) {
        context = mContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (getVersion() != latestVersion) {
            migrateVersion(getVersion(), latestVersion);
            setVersion(latestVersion);
        }
    }

    /**
     * The only step covers from < 1: when sound is turned off, an empty ringtone is stored so that
     * getNotificationsRingtone returns "" and not its default URI. With no stored sound flag,
     * isNotificationsSound() reads true and nothing is written.
     */
    private void migrateVersion(int from, int to) {
        if (from < baselineVersion) {
            // migrate from nothing to baseline
            if (!isNotificationsSound()) {
                setNotificationsRingtone("");
            }
        }
    }

    /**
     * A missing key reads as 0, which migrateVersion treats as older than the baseline.
     */
    public int getVersion() {
        return prefs.getInt("ike_pref_version", 0);
    }

    public void setVersion(int ver) {
        prefs.edit().putInt("ike_pref_version", ver).commit();
    }

    /**
     * Every sign-in getter returns "" when nothing is stored, so callers test for an empty string
     * and not for null.
     */
    public String getGoogleSignInId() {
        return prefs.getString("ike_pref_google_sign_in_id", "");
    }

    public void setGoogleSignInId(String mGoogleSignInId) {
        prefs.edit().putString("ike_pref_google_sign_in_id", mGoogleSignInId)
                .commit();
    }

    public String getGoogleSignInName() {
        return prefs.getString("ike_pref_google_sign_in_name", "");
    }

    public void setGoogleSignInName(String mGoogleSignInName) {
        prefs.edit()
                .putString("ike_pref_google_sign_in_name", mGoogleSignInName)
                .commit();
    }

    public String getGoogleSignInEmail() {
        return prefs.getString("ike_pref_google_sign_in_email", "");
    }

    public void setGoogleSignInEmail(String mGoogleSignInEmail) {
        prefs.edit()
                .putString("ike_pref_google_sign_in_email", mGoogleSignInEmail)
                .commit();
    }

    /**
     * This class has no getter for this key or the next two; reading them takes getPrefs().
     */
    public void setGoogleSignInPhotoUri(String mGoogleSignInPhotoUri) {
        prefs.edit()
                .putString("ike_pref_google_sign_in_photo_uri",
                        mGoogleSignInPhotoUri).commit();
    }

    public void setGoogleDriveDataSync(boolean mGoogleDriveDataSync) {
        prefs.edit()
                .putBoolean("ike_pref_google_drive_data_sync",
                        mGoogleDriveDataSync).commit();
    }

    public void setSignedOut(boolean mSignedOut) {
        prefs.edit().putBoolean("ike_pref_google_signed_out", mSignedOut).commit();
    }

    /**
     * Pro features stay off until setProEnabled(true) is called.
     */
    public boolean isProEnabled() {
        return prefs.getBoolean("ike_pro_enabled", false);
    }

    public void setProEnabled(boolean mProEnabled) {
        prefs.edit().putBoolean("ike_pro_enabled", mProEnabled).commit();
    }

    /**
     * A usage counter that starts at 0; raising it takes a get followed by a set, which are two
     * separate calls.
     */
    public int getProImageUses() {
        return prefs.getInt("ike_pref_pro_image_uses", 0);
    }

    public void setProImageUses(int mProImageUses) {
        prefs.edit().putInt("ike_pref_pro_image_uses", mProImageUses).commit();
    }

    public int getProAudioUses() {
        return prefs.getInt("ike_pref_pro_audio_uses", 0);
    }

    public void setProAudioUses(int mProAudioUses) {
        prefs.edit().putInt("ike_pref_pro_audio_uses", mProAudioUses).commit();
    }

    public int getProLocationUses() {
        return prefs.getInt("ike_pref_pro_location_uses", 0);
    }

    /**
     * Animations count as on until the user stores false.
     */
    public boolean isAnimationsEnabled() {
        return prefs.getBoolean("pref_key_animations_enable", true);
    }

    public void setProLocationUses(int mProLocationUses) {
        prefs.edit().putInt("ike_pref_pro_location_uses", mProLocationUses)
                .commit();
    }

    /**
     * Sound counts as on when unset, which is why migration on a fresh install stores nothing.
     */
    public boolean isNotificationsSound() {
        return prefs.getBoolean("pref_key_notifications_sound", true);
    }

    /**
     * Returns "" after a migration that ran with sound turned off.
     */
    public String getNotificationsRingtone() {
        // use notification setting as default
        return prefs.getString("pref_key_notifications_ringtone",
                "content://settings/system/notification_sound");
    }

    public void setNotificationsRingtone(String mNotificationRingtone) {
        prefs.edit()
                .putString("pref_key_notifications_ringtone",
                        mNotificationRingtone).commit();
    }

    public boolean isNotificationsVibrate() {
        return prefs.getBoolean("pref_key_notifications_vibrate", true);
    }

    /**
     * With both keys unset, the reset time reads as hour 3, minute 0.
     */
    public int getNotificationsResetHour() {
        return prefs.getInt("pref_key_notifications_reset_time_hour", 3);
    }

    public void setNotificationsResetHour(int mNotificationsResetHour) {
        prefs.edit()
                .putInt("pref_key_notifications_reset_time_hour",
                        mNotificationsResetHour).commit();
    }

    public int getNotificationResetMinute() {
        return prefs.getInt("pref_key_notifications_reset_time_minute", 0);
    }

    public void setNotificationsResetMinute(int mNotificationsResetMinute) {
        prefs.edit()
                .putInt("pref_key_notifications_reset_time_minute",
                        mNotificationsResetMinute).commit();
    }

    /**
     * The value is stored as a string, so it is parsed on every read; when unset, "600000" parses
     * to 600000. A stored value that is not a number throws NumberFormatException.
     */
    public int getNotificationsSnooze() {
        int snoozeDefault = 600000; // default snooze of 10 minutes
        String value = prefs.getString("pref_key_notifications_snooze",
                String.valueOf(snoozeDefault));
        return Integer.parseInt(value);
    }

    /**
     * Indexes outside 0..5 return false without touching preferences; inside that range the
     * AppDefaults entry for the slot is the fallback.
     */
    public boolean isDefaultReminderSet(int index) {
        if (index < 0 || index > 5)
            return false;

        // %02d pads the slot to two digits, so index 3 gives the key
        // "pref_key_default_reminder_set_03"; getter and setter must build the same string or they
        // read and write different keys.
        String key = String.format("%s%02d", "pref_key_default_reminder_set_",
                index);
        boolean defaultValue = AppDefaults.REMINDER_SET_DEFAULTS[index];
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Out-of-range indexes are ignored silently, with no write and no error.
     */
    public void setDefaultReminderSet(int index, boolean isSet) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d", "pref_key_default_reminder_set_",
                index);
        prefs.edit().putBoolean(key, isSet).commit();
    }

    /**
     * Returns 0 for an out-of-range index, the same value as the slot default.
     */
    public int getDefaultReminderTimeValue(int index) {
        if (index < 0 || index > 5)
            return 0;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_time_value_", index);
        int defaultValue = AppDefaults.REMINDER_TIME_VALUE_DEFAULTS[index];
        return prefs.getInt(key, defaultValue);
    }

    public void setDefaultReminderTimeValue(int index, int value) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_time_value_", index);
        prefs.edit().putInt(key, value).commit();
    }

    public int getDefaultReminderTimeUnit(int index) {
        if (index < 0 || index > 5)
            return 0;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_time_unit_", index);
        int defaultValue = AppDefaults.REMINDER_TIME_UNIT_DEFAULTS[index];
        return prefs.getInt(key, defaultValue);
    }

    public void setDefaultReminderTimeUnit(int index, int value) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_time_unit_", index);
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * Returns TimeReminder.NO_TIME for an out-of-range index, where the time-value and time-unit
     * getters return 0 instead.
     */
    public int getDefaultReminderHour(int index) {
        if (index < 0 || index > 5)
            return TimeReminder.NO_TIME;

        String key = String.format("%s%02d", "pref_key_default_reminder_hour_",
                index);
        int defaultValue = AppDefaults.REMINDER_HOUR_DEFAULTS[index];
        return prefs.getInt(key, defaultValue);
    }

    public void setDefaultReminderHour(int index, int value) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d", "pref_key_default_reminder_hour_",
                index);
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * Uses the same NO_TIME fallback for an out-of-range index as the hour getter.
     */
    public int getDefaultReminderMinute(int index) {
        if (index < 0 || index > 5)
            return TimeReminder.NO_TIME;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_minute_", index);
        int defaultValue = AppDefaults.REMINDER_MINUTE_DEFAULTS[index];
        return prefs.getInt(key, defaultValue);
    }

    public void setDefaultReminderMinute(int index, int value) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_minute_", index);
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * Reads the all-day slot flags, using the same key scheme and 0..5 range as the plain reminder
     * slots.
     */
    public boolean isDefaultReminderAllDaySet(int index) {
        if (index < 0 || index > 5)
            return false;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_set_", index);
        boolean defaultValue = AppDefaults.ALL_DAY_SET_DEFAULTS[index];
        return prefs.getBoolean(key, defaultValue);
    }

    public void setDefaultReminderAllDaySet(int index, boolean isSet) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_set_", index);
        prefs.edit().putBoolean(key, isSet).commit();
    }

    public int getDefaultReminderAllDayTimeValue(int index) {
        if (index < 0 || index > 5)
            return 0;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_time_value_", index);
        int defaultValue = AppDefaults.ALL_DAY_TIME_VALUE_DEFAULTS[index];
        return prefs.getInt(key, defaultValue);
    }

    public void setDefaultReminderAllDayTimeValue(int index, int value) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_time_value_", index);
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * The slot 0 fallback comes from ALL_DAY_TIME_UNIT_DEFAULTS and is 2.
     */
    public int getDefaultReminderAllDayTimeUnit(int index) {
        if (index < 0 || index > 5)
            return 0;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_time_unit_", index);
        int defaultValue = AppDefaults.ALL_DAY_TIME_UNIT_DEFAULTS[index];
        return prefs.getInt(key, defaultValue);
    }

    public void setDefaultReminderAllDayTimeUnit(int index, int value) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_time_unit_", index);
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * Unlike getDefaultReminderHour, an out-of-range index returns 0 here and not NO_TIME; in
     * range, slot 0 falls back to 9.
     */
    public int getDefaultReminderAllDayHour(int index) {
        if (index < 0 || index > 5)
            return 0;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_hour_", index);
        int defaultValue = AppDefaults.ALL_DAY_HOUR_DEFAULTS[index];
        return prefs.getInt(key, defaultValue);
    }

    public void setDefaultReminderAllDayHour(int index, int value) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_hour_", index);
        prefs.edit().putInt(key, value).commit();
    }

    public int getDefaultReminderAllDayMinute(int index) {
        if (index < 0 || index > 5)
            return 0;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_minute_", index);
        int defaultValue = AppDefaults.ALL_DAY_MINUTE_DEFAULTS[index];
        return prefs.getInt(key, defaultValue);
    }

    public void setDefaultReminderAllDayMinute(int index, int value) {
        if (index < 0 || index > 5)
            return;

        String key = String.format("%s%02d",
                "pref_key_default_reminder_all_day_minute_", index);
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * Stored as a string and parsed on each read; an unset key gives "500", which parses to 500.
     * Text that is not a number throws NumberFormatException.
     */
    public int getGeofenceDistance() {
        int distanceDefault = 500; // default distance
        String key = "pref_key_location_reminder_geofence_distance";
        String value = prefs.getString(key, String.valueOf(distanceDefault));
        return Integer.parseInt(value);
    }

    /**
     * Parsed like the distance; an unset key yields 120000.
     */
    public int getGeofenceTime() {
        int timeDefault = 120000; // 2 minutes
        String key = "pref_key_location_reminder_geofence_time";
        String value = prefs.getString(key, String.valueOf(timeDefault));
        return Integer.parseInt(value);
    }

    /**
     * Each onboarding flag reads false until its setter stores true.
     */
    public boolean isOnboardMain() {
        return prefs.getBoolean("pref_key_onboard_main", false);
    }

    public void setOnboardMain(boolean mOnboardMain) {
        prefs.edit().putBoolean("pref_key_onboard_main", mOnboardMain).commit();
    }

    public boolean isOnboardTasklist() {
        return prefs.getBoolean("pref_key_onboard_tasklist", false);
    }

    public void setOnboardTasklist(boolean mOnboardTasklist) {
        prefs.edit().putBoolean("pref_key_onboard_tasklist", mOnboardTasklist)
                .commit();
    }

    public boolean isOnboardThemeShown() {
        return prefs.getBoolean("pref_key_onboard_theme_shown", false);
    }

    public void setOnboardThemeShown(boolean mOnboardThemeShown) {
        prefs.edit()
                .putBoolean("pref_key_onboard_theme_shown", mOnboardThemeShown)
                .commit();
    }

    public boolean isUndoTooltipShown() {
        return prefs.getBoolean("pref_key_undo_tooltip_shown", false);
    }

    public void setUndoTooltipShown(boolean mUndoTooltipShown) {
        prefs.edit()
                .putBoolean("pref_key_undo_tooltip_shown", mUndoTooltipShown)
                .commit();
    }

    /**
     * Reads false until setRateAppShown(true) is called.
     */
    public boolean isRateAppShown() {
        return prefs.getBoolean("pref_key_rate_app_shown", false);
    }

    public void setRateAppShown(boolean mRateAppShown) {
        prefs.edit().putBoolean("pref_key_rate_app_shown", mRateAppShown)
                .commit();
    }

    /**
     * Recurring-removal flags default to false.
     */
    public boolean isRemoveAllRecurring() {
        return prefs.getBoolean("pref_key_remove_all_recurring", false);
    }

    public void setRemoveAllRecurring(boolean removeAllRecurring) {
        prefs.edit()
                .putBoolean("pref_key_remove_all_recurring", removeAllRecurring)
                .commit();
    }

    public boolean isRemoveCompletedRecurring() {
        return prefs.getBoolean("pref_key_remove_completed_recurring", false);
    }

    public void setRemoveCompletedRecurring(boolean removeCompletedRecurring) {
        prefs.edit()
                .putBoolean("pref_key_remove_completed_recurring",
                        removeCompletedRecurring).commit();
    }

    /**
     * A long timestamp that reads 0 when it has never been set.
     */
    public long getDueUpdateServiceLastUpdated() {
        return prefs.getLong("pref_key_due_update_service_last_updated", 0);
    }

    public void setDueUpdateServiceLastUpdated(long lastUpdated) {
        prefs.edit()
                .putLong("pref_key_due_update_service_last_updated",
                        lastUpdated).commit();
    }

    public boolean isDueAppUpdateRemindersShown() {
        return prefs.getBoolean("pref_key_due_app_update_reminders_shown",
                false);
    }

    public void setDueAppUpdateRemindersShown(
            boolean dueAppUpdateRemindersShown) {
        prefs.edit()
                .putBoolean("pref_key_due_app_update_reminders_shown",
                        dueAppUpdateRemindersShown).commit();
    }

    /**
     * List ids are stored as longs, and each getter reads 0L when its key is unset.
     */
    public void setDefaultListId(long mDefaultListId) {
        prefs.edit().putLong("ike_default_list_id", mDefaultListId).commit();
    }

    public void setLastOpenedListId(long mLastOpenedListId) {
        prefs.edit().putLong("ike_last_opened_list_id", mLastOpenedListId)
                .commit();
    }

    /**
     * Stored under its own key, separate from the last opened list id.
     */
    public void setLastOpenedListUses(long mListUses) {
        prefs.edit().putLong("ike_last_opened_list_uses", mListUses).commit();
    }

    public long getDefaultListId() {
        return prefs.getLong("ike_default_list_id", 0L);
    }

    public void setFirstRun(boolean firstRun) {
        prefs.edit().putBoolean("ike_first_run", firstRun).commit();
    }

    public long getLastOpenedListId() {
        return prefs.getLong("ike_last_opened_list_id", 0L);
    }

    public long getLastOpenedListUses() {
        return prefs.getLong("ike_last_opened_list_uses", 0L);
    }

    /**
     * Reads true until setFirstRun(false) stores a value, so a fresh install counts as a first
     * run.
     */
    public boolean isFirstRun() {
        return prefs.getBoolean("ike_first_run", true);
    }

    /**
     * Returns the same SharedPreferences instance used here, so a write through it is seen by this
     * class's getters.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

}
