/*
 * Registers and cancels exact AlarmManager wake-ups that start AlarmService, with the task ID in a
 * one-element long array under TASK_ID and the reminder ID under ALARM_ID. The PendingIntent
 * request code is the alarm ID, so scheduling the same reminder again replaces its alarm. To
 * remove it, cancelReminder must rebuild an intent with that same request code. Reminder times
 * come from TimeReminder.computeAlarmTime, measured against the task's due time, and only future
 * times are set.
 */
package com.lanvovik.ike.components.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.List;

public class AlarmScheduler {
    private static final String alarmClassName = AlarmScheduler.class.getName();

    /**
     * Matches the PendingIntent whose request code is (int)taskId, since extras play no part in
     * PendingIntent matching. It therefore cancels an alarm set through scheduleAlarm with alarmId
     * equal to that value.
     */
    public static void cancelAlarm(Context context, long taskId) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("TASK_ID", new long[] {taskId});
        PendingIntent pendingIntent =
                PendingIntent.getService(context, (int)taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Unlike the reminder methods, this sets the given absolute time as is, with no check against
     * the current time.
     */
    public static void scheduleAlarm(Context context, long taskId, int alarmId, long alarmTime) {
        scheduleExactAlarm(context, taskId, alarmId, alarmTime);
    }

    public static void scheduleReminder(Context context, long taskId, long dueDateTime,
                                        TimeReminder reminder) {
        long curTime = System.currentTimeMillis();

        // A due time of 0 or less means no due date, so no reminder is scheduled. Example: due
        // 10:00, computed alarm 09:45, now 09:50 gives a past time, which is skipped.
        if (dueDateTime > 0) {
            long alarmTime = reminder.computeAlarmTime(dueDateTime);
            if (alarmTime > curTime) {
                scheduleExactAlarm(context, taskId, (int)reminder.getId(), alarmTime);
            }
        }
    }

    public static void scheduleReminders(Context context, long taskId, long dueDateTime,
                                         List<TimeReminder> reminders) {
        // The current time is read once for the whole list, so every reminder is compared with the
        // same instant.
        long curTime = System.currentTimeMillis();

        for (int i=0; i < reminders.size(); i++) {
            TimeReminder reminder = reminders.get(i);

            if (dueDateTime > 0) {
                long alarmTime = reminder.computeAlarmTime(dueDateTime);
                if (alarmTime > curTime) {
                    scheduleExactAlarm(context, taskId, (int)reminder.getId(), alarmTime);
                }
            }
        }
    }

    public static void cancelReminder(Context context, long taskId, TimeReminder reminder) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("TASK_ID", new long[] {taskId});
        // The long reminder ID is cast to int, so the request code and extra are its low 32 bits,
        // matching what scheduleExactAlarm used.
        intent.putExtra("ALARM_ID", (int)reminder.getId());
        PendingIntent pendingIntent =
                PendingIntent.getService(context, (int)reminder.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void cancelReminders(Context context, long taskId, List<TimeReminder> reminders) {
        for (int i=0; i < reminders.size(); i++) {
            cancelReminder(context, taskId, reminders.get(i));
        }
    }

    private static void scheduleExactAlarm(Context context, long taskId, int alarmId, long alarmTime) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("TASK_ID", new long[] {taskId});
        intent.putExtra("ALARM_ID", alarmId);
        // With FLAG_UPDATE_CURRENT one PendingIntent exists per request code. Rescheduling
        // replaces its extras and its alarm time.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // On API 23 and later, plain setExact may be deferred in Doze. setExactAndAllowWhileIdle
        // lets the reminder fire while the device is idle.
        if(Build.VERSION.SDK_INT >= 23)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }
}
