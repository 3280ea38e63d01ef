/*
 * Runs the daily update the way Android would, then checks a repeating task's next due date. The
 * first test stores a daily task that was due at 9:00 yesterday, with a when-due reminder and a
 * place reminder. It schedules the daily alarm, fires it, and runs the UpdateService that the
 * receiver started. It then checks the moved due date, the reminder and update alarms, the
 * registered geofence and the list-update broadcast. The second test calls
 * ReminderViews.nextOccurrence directly with fixed local times to check month ends, chosen
 * weekdays and leap years.
 */
package com.lanvovik.ike.components.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.alarm.AlarmService;
import com.lanvovik.ike.components.ui.ReminderViews;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The daily update as Android runs it (alarm, UpdateReceiver, UpdateService), and the next due
 * date of a repeating task.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * Builds a local time whose seconds and milliseconds are zero. clear() drops every field of
     * the current time so only the given ones count, and month is 0-based like the Calendar
     * constants.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void dailyUpdateMovesRepeatingTaskOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        TaskDatabase db = new TaskDatabase(app);
        ListInfo list = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build());
        Calendar calendar = Calendar.getInstance();
        // One day back at exactly 9:00, so the task is overdue and a daily repeat has to carry it
        // into the next 24 hours.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long yesterday = calendar.getTimeInMillis();
        // Quadrant 3 and the list id set here are what the update broadcast must carry at the end.
        Task task = db.insertTaskRow(new Task.TaskBuilder("Water the plants", 3, list.getId(), 0,
                System.currentTimeMillis(), false).withDateDue(yesterday).withDateDueOriginal(yesterday)
                .withDueRepeatValue(1).withDueRepeatUnit(AppDefaults.RepeatMode.toCode(AppDefaults.RepeatMode.REPEAT_EVERY_DAY))
                .withTimeReminderCount(1).withLocationReminderCount(1).build());
        TimeReminder whenDue = db.insertTimeReminder(new TimeReminder.TimeReminderBuilder(0, 0).build());
        db.insertTaskTimeReminder(task.getId(), whenDue.getId());
        LocationReminder place = db.insertLocationReminder(new LocationReminder.LocationReminderBuilder("p2",
                "Home", "", "", 1.5, 2.5, 0, 0).build());
        db.insertTaskLocationReminder(task.getId(), place.getId());

        // The geofence map is emptied so that the later containsKey check shows the update
        // registered the place again.
        Field geofences = LocationServices.class.getDeclaredField("geofences");
        geofences.setAccessible(true);
        ((Map<?, ?>) geofences.get(null)).clear();

        // The update alarm is set for 3:00. Sending its PendingIntent delivers the broadcast, and
        // idling the main looper lets the receiver start the service recorded below.
        UpdateAlarmScheduler.scheduleDailyAt(app, 3, 0);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // Building the IntentService from the recorded intent and calling handleIntent runs the
        // whole update synchronously.
        Robolectric.buildIntentService(UpdateService.class, started).create().handleIntent();

        long next = db.getTaskById(task.getId()).getDateDue();
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(next);
        // The new due date must lie within the next 86400000 ms (24 hours) and keep 9:00. For
        // example, run at 15:00 the task moves to 9:00 tomorrow, and run at 8:00 it moves to 9:00
        // today.
        assertTrue(next >= now && next - now <= 86400000L && calendar.get(Calendar.HOUR_OF_DAY) == 9);
        boolean reminderSet = false, updateSet = false;
        // Each alarm is identified by the component of its saved intent. One must target
        // AlarmService at exactly the new due time, and another must target UpdateReceiver at some
        // future time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String target = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            reminderSet |= target.equals(AlarmService.class.getName()) && alarm.triggerAtTime == next;
            updateSet |= target.equals(UpdateReceiver.class.getName()) && alarm.triggerAtTime > now;
        }
        assertTrue(reminderSet && updateSet);
        assertTrue(((Map<?, ?>) geofences.get(null)).containsKey(String.valueOf(place.getId())));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so the list update must be the final broadcast the
        // update sends.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lanvovik.ike.broadcast.TASKLIST_UPDATE", broadcast.getAction());
        assertEquals(list.getId(), broadcast.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1));
        assertEquals(3, broadcast.getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", -1));
    }

    @Test
    public void nextDueDateAcrossMonthEnds() {
        // The start is the 31st at 9:00. Each call passes the start, a reference time, an interval
        // of 1, a repeat mode and a weekday mask, and expects the first occurrence after the
        // reference time.
        long start = at(2024, Calendar.JANUARY, 31, 9, 0);

        // Daily, with the reference at 3:00 on the 1st, the next occurrence is 9:00 that same
        // morning.
        assertEquals(at(2024, Calendar.FEBRUARY, 1, 9, 0), ReminderViews.nextOccurrence(start,
                at(2024, Calendar.FEBRUARY, 1, 3, 0), 1, AppDefaults.RepeatMode.REPEAT_EVERY_DAY, 0));
        // weekly on Mondays and Thursdays from Wednesday 31 January
        int mondayThursday = (1 << 1) | (1 << 4);
        // Bits 1 and 4 give a mask of 2 + 16 = 18. At 10:00 on the start day the 9:00 occurrence
        // has already passed, so the next one is the following morning at 9:00.
        assertEquals(at(2024, Calendar.FEBRUARY, 1, 9, 0), ReminderViews.nextOccurrence(start,
                at(2024, Calendar.JANUARY, 31, 10, 0), 1, AppDefaults.RepeatMode.REPEAT_EVERY_WEEK, mondayThursday));
        // monthly on the 31st skips the months that have none
        assertEquals(at(2024, Calendar.MARCH, 31, 9, 0), ReminderViews.nextOccurrence(start,
                at(2024, Calendar.FEBRUARY, 1, 3, 0), 1, AppDefaults.RepeatMode.REPEAT_EVERY_MONTH, 0));
        // A reference time one day before the month's 31st still lands on that 31st, so the day of
        // the month is kept rather than moved back.
        assertEquals(at(2024, Calendar.MARCH, 31, 9, 0), ReminderViews.nextOccurrence(start,
                at(2024, Calendar.MARCH, 30, 3, 0), 1, AppDefaults.RepeatMode.REPEAT_EVERY_MONTH, 0));
        // April has only 30 days, so from the start of April the next 31st falls in May.
        assertEquals(at(2024, Calendar.MAY, 31, 9, 0), ReminderViews.nextOccurrence(start,
                at(2024, Calendar.APRIL, 1, 3, 0), 1, AppDefaults.RepeatMode.REPEAT_EVERY_MONTH, 0));
        // yearly on 29 February comes back in the next leap year
        assertEquals(at(2028, Calendar.FEBRUARY, 29, 9, 0), ReminderViews.nextOccurrence(at(2024, Calendar.FEBRUARY, 29, 9, 0),
                at(2024, Calendar.MARCH, 1, 3, 0), 1, AppDefaults.RepeatMode.REPEAT_EVERY_YEAR, 0));
    }
}
