/*
 * Robolectric test that stores one list and one task due tomorrow with a time reminder and a
 * location reminder, clears the recorded geofences, then broadcasts ACTION_BOOT_COMPLETED.
 * Afterwards it reads the alarm manager shadow's scheduled alarms, keyed by the class each alarm's
 * intent targets, and the geofence map, to see that the reminder alarm, the update alarm and the
 * geofence were all set again.
 */
package com.lanvovik.ike.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.alarm.AlarmService;
import com.lanvovik.ike.components.update.UpdateReceiver;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * After a reboot the manifest's boot receivers set the reminders' alarms, the daily update and the
 * geofences again.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiversTest {

    @Test
    public void bootSetsAlarmsUpdateAndGeofencesAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaskDatabase db = new TaskDatabase(app);
        ListInfo list = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Due is tomorrow with seconds and milliseconds zeroed, so the reminder alarm is in the
        // future and falls on a whole minute.
        long due = calendar.getTimeInMillis();
        Task task = db.insertTaskRow(new Task.TaskBuilder("Pay rent", 0, list.getId(), 0,
                System.currentTimeMillis(), false).withDateDue(due).withDateDueOriginal(due)
                .withTimeReminderCount(1).withLocationReminderCount(1).build());
        // Value 1 in hours: the reminder is one hour before due.
        TimeReminder hourBefore = db.insertTimeReminder(new TimeReminder.TimeReminderBuilder(1,
                TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_HOURS)).build());
        db.insertTaskTimeReminder(task.getId(), hourBefore.getId());
        LocationReminder place = db.insertLocationReminder(new LocationReminder.LocationReminderBuilder("p3",
                "Office", "", "", 3.5, 4.5, 0, 1).build());
        db.insertTaskLocationReminder(task.getId(), place.getId());

        // LocationServices holds its geofences in a static map read with get(null); clearing it
        // first means only geofences added by the boot broadcast are seen.
        Field geofences = LocationServices.class.getDeclaredField("geofences");
        geofences.setAccessible(true);
        ((Map<?, ?>) geofences.get(null)).clear();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receivers' queued work before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Long> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Keying by target class name keeps one trigger time per component; a second alarm to
            // the same class would overwrite the first.
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.triggerAtTime);
        }
        // Expected trigger is due minus 3,600,000 ms, which is one hour.
        assertEquals(Long.valueOf(due - 3600000L), alarms.get(AlarmService.class.getName()));
        assertTrue(alarms.containsKey(UpdateReceiver.class.getName()));
        // Geofences are keyed by the location reminder's id as a string.
        assertTrue(((Map<?, ?>) geofences.get(null)).containsKey(String.valueOf(place.getId())));
    }
}
