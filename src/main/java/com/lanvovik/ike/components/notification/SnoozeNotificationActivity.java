package com.lanvovik.ike.components.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.alarm.AlarmScheduler;

/**
 * Activity that triggers the snooze action for a task notification.
 * 
 */
public class SnoozeNotificationActivity extends Activity {

    /**
     * Creates the intent for the snooze action of a reminder notification.
     * 
     * @param notificationId The ID of the reminder notification.
     * @param taskId The task IDs of the reminder.
     * @param alarmId The ID of the alarm to reschedule.
     * @param context Used to build the intent.
     * @return The pending intent for the snooze activity of a reminder notification.
     */
    public static PendingIntent createPendingIntent(int notificationId, long[] taskId,
            int alarmId, Context context) {
        // onCreate reads these extras back under the same keys, ALARM_ID included.
        Intent intent = new Intent(context, SnoozeNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("TASK_ID", taskId);
        intent.putExtra("ALARM_ID", alarmId);

        // Use the current time as request code so that each pending intent is distinct
        return PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Only the first task ID is rescheduled, under the alarm ID from the intent. A missing
     * ALARM_ID falls back to -1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager nm =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId =
                getIntent().getIntExtra("NOTIFICATION_ID", -1);
        int alarmId =
                getIntent().getIntExtra("ALARM_ID", -1);
        long[] taskIds = getIntent().getLongArrayExtra("TASK_ID");
        // Cancel the notification
        nm.cancel(notificationId);
        // New alarm after snooze time in milliseconds
        int snoozeTime = (new PreferenceStore(this).getNotificationsSnooze());

        // This activity finishes straight after, so the application context is passed rather than
        // the activity.
        AlarmScheduler.scheduleAlarm(getApplicationContext(), taskIds[0], alarmId,
                System.currentTimeMillis() + snoozeTime);

        finish();
    }
}
