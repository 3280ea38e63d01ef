package com.lanvovik.ike.components.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvovik.ike.components.alarm.AlarmScheduler;
import com.lanvovik.ike.components.geofence.GeofenceManager;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.List;

/**
 * Activity that triggers the complete action for a task notification.
 * 
 */
public class CompleteNotificationActivity extends Activity {

    private TaskDatabase taskStore;

    /**
     * Creates the intent for the complete action of a reminder notification.
     * 
     * @param notificationId The ID of the reminder notification.
     * @param taskId The task IDs of the reminder.
     * @param context Used to build the intent.
     * @return The pending intent for the complete action of a reminder notification.
     */
    public static PendingIntent createPendingIntent(int notificationId, long[] taskId,
            Context context) {
        // onCreate reads these extras back under the same keys. TASK_ID may hold several tasks,
        // and each one is completed.
        Intent intent = new Intent(context, CompleteNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("TASK_ID", taskId);

        // Use the current time as request code so that each pending intent is distinct
        return PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

    }

    /**
     * The notification is cancelled first, then each listed task is completed. Reminders are
     * cleared and the broadcast is sent only for tasks that exist and that completeTask accepted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskStore = new TaskDatabase(getApplicationContext());
        NotificationManager nm =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId =
                getIntent().getIntExtra("NOTIFICATION_ID", -1);
        // Cancel the notification
        nm.cancel(notificationId);

        GeofenceManager geofenceManager = new GeofenceManager();
        // Removals are queued per task. connect() is called only for tasks that have location
        // reminders.
        geofenceManager.initialize(this, null);
        long[] taskIds = getIntent().getLongArrayExtra("TASK_ID");
        // If the TASK_ID extra is missing, the notification stays cancelled but no task is
        // completed.
        if(taskIds != null){
            for (long taskId : taskIds) {
                Task task = taskStore.getTaskById(taskId);
                if(task != null){
                    if(taskStore.completeTask(task.getType(), task.getList(), task.getId())){
                        // The stored reminders are queried only when the task counts at least one
                        // time reminder.
                        if (task.getTimeReminderCount() > 0) {
                            List<TimeReminder> timeReminders = taskStore.getTimeRemindersForTask(task.getId());
                            AlarmScheduler.cancelReminders(this, task.getId(), timeReminders);
                        }
                        if(task.getLocationReminderCount() > 0) {
                            geofenceManager.queueRemovals(taskStore.getLocationRemindersForTask(task.getId()));
                            geofenceManager.connect();
                        }
                        // One broadcast per completed task. It carries the list, quadrant type and
                        // task ID so receivers can update the matching entry.
                        sendBroadcast(new Intent("com.lanvovik.ike.broadcast.TASK_COMPLETED")
                                .setAction("com.lanvovik.ike.broadcast.TASK_COMPLETED")
                                .putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", task.getList())
                                .putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", task.getType())
                                .putExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", task.getId()));
                    }
                }
            }
        }
        finish();
    }
}
