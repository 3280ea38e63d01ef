/*
 * Posts a notification when a reminder alarm starts it. It loads the task named by the first
 * element of TASK_ID and builds Complete and Snooze actions. It also builds a back stack that
 * opens MainActivity, then TaskListActivity focused on the task. The icon and color come from the
 * task type and the list's theme. The fields taskDao, listRepository and prefs are created at the
 * start of onStart, and getCornerColor depends on them. The notification ID is the task ID, and
 * the service stops itself after each start.
 */
package com.lanvovik.ike.components.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.notification.CompleteNotificationActivity;
import com.lanvovik.ike.components.notification.SnoozeNotificationActivity;
import com.lanvovik.ike.components.ui.ReminderViews;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.tasklist.TaskListActivity;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

public class AlarmService extends Service {
	/**
	 * Uses the same 0 to 3 ordinal order as getCornerColor. Any other value falls back to
	 * notification_ll_icon, the icon for ordinal 2.
	 */
	private int getCornerIcon(int ordinalCorner) {
		switch (ordinalCorner) {
			case 0:
				return R.drawable.notification_ul_icon;
			case 1:
				return R.drawable.notification_ur_icon;
			case 2:
				return R.drawable.notification_ll_icon;
			case 3:
				return R.drawable.notification_lr_icon;
			default:
				return R.drawable.notification_ll_icon;
		}
	}
	
	/**
	 * Relies on listRepository and prefs, which are assigned in onStart, so it can only
	 * be called after them. Unlike the icon, an unknown ordinal gives color 0.
	 */
	private int getCornerColor(int ordinalCorner, long listId) {
        // The list is looked up on every call. If findById returns null, the next line throws.
        ListInfo list = listRepository.findById(listId);
        ThemeManager mgr = new ThemeManager(this, list.getTheme(), prefs);
        QuadrantColors colors = mgr.getSelected();

        switch (ordinalCorner) {
			case 0:
				return colors.getUpperLeftColor();
			case 1:
				return colors.getUpperRightColor();
			case 2:
				return colors.getLowerLeftColor();
			case 3:
				return colors.getLowerRightColor();
			default:
				return 0;
		}
	}

    /**
     * Rebuilt on every start rather than in onCreate, so each delivery reads fresh data.
     */
    private TaskDatabase taskDao;
    private ListRepository listRepository;
    private PreferenceStore prefs;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override 
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);

        Context ctx = getApplicationContext();

        taskDao = new TaskDatabase(ctx);
        listRepository = new ListRepository(this);
        prefs = new PreferenceStore(this);
		// A null intent posts nothing, but the service still reaches stopSelf below.
		if(intent != null)
		{
			// Assumes the TASK_ID extra is present with at least one element. The whole array is
			// passed on to the Complete and Snooze intents.
			long[] taskIds = intent.getLongArrayExtra("TASK_ID");
            // Defaults to -1 when ALARM_ID is absent. The value is passed through unchanged to
            // Snooze and to the task view.
            int alarmId = intent.getIntExtra("ALARM_ID", -1);

			Task task = taskDao.getTaskById(taskIds[0]);

			// A task deleted after its alarm was set has no row here, so nothing is shown.
			if(task != null) {
                PendingIntent completePendingIntent = CompleteNotificationActivity.createPendingIntent((int)task.getId(), taskIds, ctx);
                PendingIntent snoozePendingIntent = SnoozeNotificationActivity.createPendingIntent((int)task.getId(), taskIds, alarmId, ctx);

                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                Intent taskActivityIntent = new Intent(this, TaskListActivity.class);

                mainActivityIntent.putExtra("com.lanvovik.ike.listid", task.getList());
                
                taskActivityIntent.putExtra("com.lanvovik.ike.listid", task.getList());
                taskActivityIntent.putExtra("com.lanvovik.ike.tasktype", task.getType());
                taskActivityIntent.putExtra("com.lanvovik.ike.viewid", task.getId());
                taskActivityIntent.putExtra("com.lanvovik.ike.viewid.alarmid", alarmId);
                taskActivityIntent.putExtra("com.lanvovik.ike.viewid.fromnotification", true);
                
				// Stacking MainActivity under TaskListActivity makes Back from the task view land
				// on the main screen for the same list.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addNextIntent(mainActivityIntent);
				stackBuilder.addNextIntent(taskActivityIntent);
                PendingIntent taskIntent =
						stackBuilder.getPendingIntent((int)task.getId(), PendingIntent.FLAG_ONE_SHOT);
                
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this); 

                String mTitle = task.getTitle();
                // The text is built from the task's due date and all-day flag, not from the
                // reminder's alarm time.
                String mText = ReminderViews.getReminderTimeText(ctx, task.getDateDue(), task.isDueAllDay());

                builder.setSmallIcon(getCornerIcon(task.getType()))
                .setColor(getCornerColor(task.getType(), task.getList()))
                .setCategory(Notification.CATEGORY_EVENT)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentTitle(mTitle)
                .setContentText(mText)
                .setContentIntent(taskIntent)
                .setWhen(System.currentTimeMillis())
                .addAction(R.drawable.ic_done_black_24dp, ctx.getString(R.string.str_complete), completePendingIntent)
                .addAction(R.drawable.ic_snooze_black_24dp, ctx.getString(R.string.str_snooze), snoozePendingIntent);

                // Set the ringtone
                String ringtoneString = prefs.getNotificationsRingtone();
                // A null or empty ringtone preference sets no sound, and the defaults reset below
                // adds none either.
                if (ringtoneString != null && ringtoneString.length() > 0) {
                    builder.setSound(Uri.parse(ringtoneString));
                }

                builder.setAutoCancel(true);

				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = builder.build();

                // Clearing the defaults discards the builder's DEFAULT_VIBRATE, so vibration
                // follows the preference only. Example: with vibrate off, defaults end as
                // DEFAULT_LIGHTS alone.
                notification.defaults = 0;

                // Use the default notification light
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                // Vibrate if enabled
                if (prefs.isNotificationsVibrate())
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                // Set the notification to automatically cancel when opened
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// Using the task ID as notification ID means a later reminder for the same task
				// replaces the earlier notification.
				notificationManager.notify((int)task.getId(), notification);
			}
		}
		// The work is done, so the service need not keep running
		stopSelf(startId);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
