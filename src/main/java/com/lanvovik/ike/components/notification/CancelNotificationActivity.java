package com.lanvovik.ike.components.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity that is launched when a user dismisses a task notification.
 * 
 */
public class CancelNotificationActivity extends Activity {

    /**
     * Creates the intent for the dismiss action of a reminder notification.
     * 
     * @param notificationId The ID of the reminder notification.
     * @param taskId The task IDs of the reminder.
     * @param context Used to build the intent.
     * @return The pending intent for the dismiss action of a reminder notification.
     */
    public static PendingIntent createPendingIntent(int notificationId, long[] taskId,
            Context context) {
        // The extras are read back in onCreate under these same keys; if a key changes on one side
        // only, the notification ID falls back to -1.
        Intent intent = new Intent(context, CancelNotificationActivity.class);
        // CLEAR_TASK only takes effect when combined with NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("TASK_ID", taskId);

        // Use the current time as request code so that each pending intent is distinct
        return PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * All the work happens in onCreate and the activity finishes there, so it never shows any UI.
     * If the ID extra is missing, -1 is passed to cancel unchanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager nm =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = getIntent().getIntExtra("NOTIFICATION_ID", -1);
        getIntent().getLongArrayExtra("TASK_ID");
        // Cancel the notification
        nm.cancel(notificationId);
        finish();
    }

}
