/*
 * Runs a place reminder from start to end. setUp stores a task linked to one arriving place
 * reminder. transition() schedules that task so a geofence and its pending intent are registered,
 * sends a geofencing intent through that pending intent, and runs the service the intent started.
 * The tests then read the notification posted under the task id, and the error messages for
 * several geofence codes. The static maps of LocationServices are read by reflection, and the
 * geofence map is emptied before each test because it outlives every test.
 */
package com.lanvovik.ike.components.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.notification.CancelNotificationActivity;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * A place reminder as Android runs it: its geofence is registered with the geofencing service,
 * whose transition intent reaches GeofenceTransitionsIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsIntentServiceTest {

    private Application app;
    private ShadowNotificationManager notifications;
    private Task task;
    private LocationReminder reminder;

    /** What the geofencing stand-in keeps, by request id: "geofences" or "pendingIntents". */
    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> registered(String name) throws Exception {
        // Reads a private static field of LocationServices by reflection. The cast to Map<String,
        // T> is unchecked, so the caller's type argument must match what the map holds:
        // PendingIntent for pendingIntents and Geofence for geofences.
        Field field = LocationServices.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<String, T>) field.get(null);
    }

    @Before
    public void setUp() throws Exception {
        // Only the geofence map is emptied, so a geofence found later must have been registered by
        // this test.
        registered("geofences").clear();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted so that scheduling the reminder can register its geofence.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The radius and dwell time are stored as strings, and the first test expects to find them
        // in the registered geofence as 250m and dwell=60000ms.
        new PreferenceStore(app).getPrefs().edit()
                .putString("pref_key_location_reminder_geofence_distance", "250")
                .putString("pref_key_location_reminder_geofence_time", "60000").commit();

        TaskDatabase db = new TaskDatabase(app);
        ListInfo list = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build());
        // withLocationReminderCount(1) matches the single place reminder that is linked to the
        // task below.
        task = db.insertTaskRow(new Task.TaskBuilder("Buy apples", 2, list.getId(), 0,
                System.currentTimeMillis(), false).withLocationReminderCount(1).build());
        reminder = db.insertLocationReminder(new LocationReminder.LocationReminderBuilder("p1", "Market",
                "1 Main St", "", 48.85, 2.35, 0,
                LocationReminder.ReminderType.toValue(LocationReminder.ReminderType.PLACE_REMINDER_TYPE_ARRIVING)).build());
        db.insertTaskLocationReminder(task.getId(), reminder.getId());
    }

    /** Registers the task's geofence and sends the given transition to its intent. */
    private Notification transition(Intent event) throws Exception {
        TaskReminders.scheduleReminders(app, new TaskDatabase(app), task);
        // Both maps are keyed by the reminder id as a string, so this one key finds the pending
        // intent here and the geofence later.
        String id = String.valueOf(reminder.getId());
        PendingIntent pendingIntent = GeofenceTransitionsIntentServiceTest.<PendingIntent>registered("pendingIntents").get(id);
        // The event names the reminder id as the triggering geofence, as the geofencing service
        // would. The transition extra or error extra comes from the caller.
        pendingIntent.send(app, 0, event.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS,
                new ArrayList<String>(Arrays.asList(id))));
        // Sending the pending intent only records a started service. Building the IntentService
        // from that recorded intent and calling handleIntent runs its work synchronously.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
        // Notifications are posted under the task id cast to int, so null here means nothing was
        // posted for the task.
        return notifications.getNotification((int) task.getId());
    }

    @Test
    public void arrivingPostsTheTaskNotification() throws Exception {
        // An arriving reminder is fired by a dwell transition, which matches the dwell time
        // configured in setUp.
        Notification notification = transition(new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_DWELL));

        String geofence = GeofenceTransitionsIntentServiceTest.<Geofence>registered("geofences")
                .get(String.valueOf(reminder.getId())).toString();
        // Geofence.GEOFENCE_TRANSITION_DWELL is 4, so the registered geofence must ask for dwell
        // only, with the 250 m radius and 60000 ms dwell from setUp. The geofence's string is
        // passed as the failure message so that a failure shows all of it.
        assertTrue(geofence, geofence.contains("transitions:4 ") && geofence.contains(" 250m, dwell=60000ms"));
        assertEquals("Buy apples", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Arriving at Market", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The second action, labelled Later, must start CancelNotificationActivity when it is
        // sent, and creating that activity must remove the notification.
        assertEquals("Later", notification.actions[1].title.toString());

        notification.actions[1].actionIntent.send();
        Robolectric.buildActivity(CancelNotificationActivity.class, shadowOf(app).getNextStartedActivity()).create();
        assertNull(notifications.getNotification((int) task.getId()));
    }

    @Test
    public void errorPostsNothing() throws Exception {
        // An event that carries an error code instead of a transition must post no notification.
        assertNull(transition(new Intent()
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        // Putting the four messages in a set and expecting a size of 4 requires every code,
        // including the unnamed code 13, to get its own text.
        assertEquals(4, new HashSet<String>(Arrays.asList(
                GeofenceErrors.getErrorMessage(app, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE),
                GeofenceErrors.getErrorMessage(app, GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES),
                GeofenceErrors.getErrorMessage(app, GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS),
                GeofenceErrors.getErrorMessage(app, 13))).size());
    }
}
