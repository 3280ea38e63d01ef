/*
 * Schedules the daily broadcast to UpdateReceiver, and decides whether a run is overdue.
 * scheduleDailyAt sets one exact alarm at the next occurrence of the given hour and minute;
 * UpdateService calls it again after each run, which is what makes the alarm repeat daily.
 * startUpdateIfOverdue starts UpdateService at once when the last recorded run is more than a day
 * old, and otherwise only schedules the next alarm.
 */
package com.lanvovik.ike.components.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanvovik.ike.billing.PreferenceStore;

import java.util.Calendar;

public class UpdateAlarmScheduler {

    private static final String TAG = UpdateAlarmScheduler.class.getName();

    public static void scheduleDailyAt(Context context, int hour, int minute) {
        Intent intent = new Intent(context, UpdateReceiver.class);
        // The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent each time, so
        // a new alarm replaces the earlier one instead of adding a second.
        PendingIntent operation = PendingIntent.getBroadcast(
                context, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Check if start time has passed and schedule start time for tomorrow if needed
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            // E.g. at 10:00 with hour 8 and minute 0, the alarm is set for 8:00 tomorrow.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Start the alarm at the specified time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
        }
    }

    public static void startUpdateIfOverdue(Context context, PreferenceStore prefs) {
        long now = System.currentTimeMillis();
        long lastUpdated = prefs.getDueUpdateServiceLastUpdated();
        // More than a day since the last update
        if (lastUpdated > 0 && now > lastUpdated && now - lastUpdated > AlarmManager.INTERVAL_DAY) {
            context.startService(new Intent(context, UpdateService.class));
        } else {
            scheduleDailyAt(context, prefs.getNotificationsResetHour(), prefs.getNotificationResetMinute());
        }
    }
}
