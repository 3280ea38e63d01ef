/*
 * Checks that TaskReminders keeps a task's time alarm, geofence and posted notification in step
 * with the task. setUp stores a task due one day ahead, linked to one when-due time reminder and
 * one place reminder, schedules it, and asserts one alarm and one geofence. Each test then
 * completes and uncompletes the task, cancels it, or updates it again. The static geofence and
 * pending-intent maps of LocationServices are read by reflection, and the geofence map is emptied
 * in setUp.
 */
package com.lanvovik.ike.components.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.lanvovik.ike.components.geofence.GeofenceManager;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * A task's alarms, geofences and posted notification follow it as it is completed, uncompleted
 * and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRemindersTest {

    private Application app;
    private TaskDatabase db;
    private ShadowAlarmManager alarms;
    private NotificationManager notificationManager;
    /**
     * This is the static map inside LocationServices, keyed by reminder id as a string, so its
     * contents carry over between tests unless they are cleared.
     */
    private Map<?, ?> geofences;
    private Task task;
    private String geofenceId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        db = new TaskDatabase(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Field field = LocationServices.class.getDeclaredField("geofences");
        field.setAccessible(true);
        geofences = (Map<?, ?>) field.get(null);
        geofences.clear();

        // The current time is cut down to whole minutes, 24 * 60 minutes are added, and the result
        // is turned back into milliseconds. For example, at 10:00:30 today the due time is
        // 10:00:00 tomorrow, so the alarm always lies in the future.
        long due = (System.currentTimeMillis() / 60000L + 24 * 60) * 60000L;
        task = db.insertTaskRow(new Task.TaskBuilder("Renew passport", 0, 1, 0, System.currentTimeMillis(), false)
                .withDateDue(due).withDateDueOriginal(due).withTimeReminderCount(1).withLocationReminderCount(1).build());
        // TimeReminderBuilder(0, 0) is a zero amount, which the dialog tests save as when due, so
        // its alarm is expected at the due time itself.
        TimeReminder whenDue = db.insertTimeReminder(new TimeReminder.TimeReminderBuilder(0, 0).build());
        db.insertTaskTimeReminder(task.getId(), whenDue.getId());
        LocationReminder place = db.insertLocationReminder(new LocationReminder.LocationReminderBuilder("p4",
                "Town hall", "", "", 5.5, 6.5, 0, 0).build());
        db.insertTaskLocationReminder(task.getId(), place.getId());
        geofenceId = String.valueOf(place.getId());

        TaskReminders.scheduleReminders(app, db, task);
        // Exactly one alarm is expected, the one for the when-due reminder, because the place
        // reminder is tracked in the geofence map instead.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(geofences.containsKey(geofenceId));
    }

    @Test
    public void completingRemovesAndUncompletingRestoresReminders() {
        GeofenceManager geofenceManager = new GeofenceManager();
        geofenceManager.initialize(app, null);

        task.setCompleted(true);
        // The completed flag is set only on the object and never written to the database, so
        // updateReminders has to act on the task it is given.
        TaskReminders.updateReminders(app, db, geofenceManager, task);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(geofences.containsKey(geofenceId));

        task.setCompleted(false);
        TaskReminders.updateReminders(app, db, geofenceManager, task);
        // Uncompleting must bring the alarm back at the due date itself, not merely schedule some
        // alarm.
        assertEquals(task.getDateDue(), alarms.getScheduledAlarms().get(0).triggerAtTime);
        assertTrue(geofences.containsKey(geofenceId));
    }

    @Test
    public void cancellingRemovesRemindersAndNotification() {
        // A notification is posted under the task id first, so the last assertion shows that
        // cancelReminders removes it.
        notificationManager.notify((int) task.getId(), new Notification());

        TaskReminders.cancelReminders(app, db, task);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(geofences.containsKey(geofenceId));
        assertNull(shadowOf(notificationManager).getNotification((int) task.getId()));
    }

    @Test
    public void everyRegistrationSharesOnePendingIntent() throws Exception {
        // The pending intents are keyed like the geofences, by the reminder id as a string.
        Field field = LocationServices.class.getDeclaredField("pendingIntents");
        field.setAccessible(true);
        Map<?, ?> pendingIntents = (Map<?, ?>) field.get(null);
        Object first = pendingIntents.get(geofenceId);
        GeofenceManager geofenceManager = new GeofenceManager();
        geofenceManager.initialize(app, null);
        // Each pass advances the main looper by one second and then updates again. The pending
        // intent stored for the geofence must stay equal to the one registered in setUp, so
        // repeated updates keep using one PendingIntent.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TaskReminders.updateReminders(app, db, geofenceManager, task);
            assertEquals(first, pendingIntents.get(geofenceId));
        }
    }
}
