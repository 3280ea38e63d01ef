/*
 * Robolectric tests that run a time reminder end to end. setUp stores a ringtone, vibration off
 * and a five-minute snooze, inserts a task due in two hours with a 30-minute reminder, and
 * schedules it through TaskReminders. fireAlarm sends the scheduled PendingIntent, builds
 * AlarmService from the service intent it recorded, and returns the notification posted under the
 * task id. Each test then inspects that notification, or sends its Complete or Snooze action and
 * builds the activity that action started. Finally it checks the database, notifications, alarms
 * and broadcasts.
 */
package com.lanvovik.ike.components.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.notification.CompleteNotificationActivity;
import com.lanvovik.ike.components.notification.SnoozeNotificationActivity;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;
import com.lanvovik.ike.theme.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

/**
 * A time reminder as Android runs it: the alarm set for the task starts AlarmService, whose
 * notification's actions open the complete and snooze activities.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    /**
     * Ringtone uri stored in preferences, so the notification's sound can be compared with it.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/7";

    private Application app;
    private TaskDatabase db;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private Task task;
    private TimeReminder reminder;
    private long due;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new TaskDatabase(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        new PreferenceStore(app).setNotificationsRingtone(RINGTONE);
        // commit writes at once, so the values are in place before the service reads them. Snooze
        // is in milliseconds as a string: 300000 is five minutes.
        new PreferenceStore(app).getPrefs().edit().putBoolean("pref_key_notifications_vibrate", false)
                .putString("pref_key_notifications_snooze", "300000").commit();

        ListInfo list = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 2);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Due two hours ahead with seconds and milliseconds zeroed, so the 30-minute reminder
        // fires 90 minutes from now and its trigger compares exactly.
        due = calendar.getTimeInMillis();
        // quadrant 1: upper right
        task = db.insertTaskRow(new Task.TaskBuilder("Call the bank", 1, list.getId(), 0,
                System.currentTimeMillis(), false).withDateDue(due).withDateDueOriginal(due)
                .withTimeReminderCount(1).build());
        reminder = db.insertTimeReminder(new TimeReminder.TimeReminderBuilder(30,
                TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES)).build());
        db.insertTaskTimeReminder(task.getId(), reminder.getId());
        // Schedules the alarm that fireAlarm later takes from the alarm manager shadow.
        TaskReminders.scheduleReminders(app, db, task);
    }

    /** Fires the task's alarm and lets AlarmService handle the intent it starts. */
    private Notification fireAlarm() throws Exception {
        // getNextScheduledAlarm returns the alarm and removes it from the shadow's list.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(due - 30 * 60000L, alarm.triggerAtTime);
        // Sending the PendingIntent only records a started service, so the service is built and
        // given the command by hand.
        alarm.operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        // The notification is posted under the task id narrowed to int.
        return notifications.getNotification((int) task.getId());
    }

    @Test
    public void alarmPostsTheTaskNotification() throws Exception {
        Notification notification = fireAlarm();

        assertEquals("Call the bank", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Quadrant 1 is upper right, so the notification's colour is the selected theme's
        // upper-right colour.
        int upperRight = new ThemeManager(app, 0, new PreferenceStore(app)).getSelected().getUpperRightColor();
        assertEquals(upperRight, notification.color);
        assertEquals(Uri.parse(RINGTONE), notification.sound);
        // With vibrate turned off in setUp, the expected defaults are the lights flag alone.
        assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults);
        // Complete is the first action and Snooze the second; the other tests rely on that order.
        assertEquals("Complete", notification.actions[0].title.toString());
        assertEquals("Snooze", notification.actions[1].title.toString());
    }

    @Test
    public void completeActionCompletesTheTask() throws Exception {
        Notification notification = fireAlarm();
        // The alarm is set again because fireAlarm removed it, so an empty list afterwards shows
        // that completing cancelled it.
        TaskReminders.scheduleReminders(app, db, task);

        notification.actions[0].actionIntent.send();
        // Sending the action only records the activity intent; building the activity with create()
        // runs the completion.
        Robolectric.buildActivity(CompleteNotificationActivity.class,
                shadowOf(app).getNextStartedActivity()).create();

        assertTrue(db.getTaskById(task.getId()).isCompleted());
        assertNull(notifications.getNotification((int) task.getId()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lanvovik.ike.broadcast.TASK_COMPLETED", broadcast.getAction());
        assertEquals(task.getId(), broadcast.getLongExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", -1));
    }

    @Test
    public void snoozeActionSetsTheAlarmAgain() throws Exception {
        Notification notification = fireAlarm();

        // Taken before sending, so the snoozed trigger must fall between this time plus 300000 ms
        // and the time after the activity ran plus 300000 ms.
        long before = System.currentTimeMillis();
        notification.actions[1].actionIntent.send();
        Robolectric.buildActivity(SnoozeNotificationActivity.class,
                shadowOf(app).getNextStartedActivity()).create();

        assertNull(notifications.getNotification((int) task.getId()));
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms.getNextScheduledAlarm();
        assertTrue(snoozed.triggerAtTime >= before + 300000
                && snoozed.triggerAtTime <= System.currentTimeMillis() + 300000);
        Intent alarmIntent = shadowOf(snoozed.operation).getSavedIntent();
        // The snoozed alarm carries the task ids as a long array and the reminder id as an int.
        assertEquals(task.getId(), alarmIntent.getLongArrayExtra("TASK_ID")[0]);
        assertEquals((int) reminder.getId(), alarmIntent.getIntExtra("ALARM_ID", -1));
    }
}
