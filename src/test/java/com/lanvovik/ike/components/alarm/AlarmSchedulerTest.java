/*
 * Tests TimeReminder.computeAlarmTime for each time unit, with and without a set time of day. It
 * also tests AlarmScheduler.scheduleReminders, whose alarms are read back from Robolectric's alarm
 * manager shadow. Two helpers build exact local times and reminders.
 */
package com.lanvovik.ike.components.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.lanvovik.ike.data.stats.TimeReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * When a reminder's alarm goes off, and which reminders get no alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so returned times match assertEquals
        // exactly; month is the zero-based Calendar constant.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * hour and minute give the reminder a time of day; NO_TIME leaves it without one.
     */
    private static TimeReminder reminder(long id, int value, TimeReminder.TimeUnit unit, int hour, int minute) {
        return new TimeReminder.TimeReminderBuilder(value, TimeReminder.TimeUnit.toValue(unit))
                .withId(id).withHour(hour).withMinute(minute).build();
    }

    @Test
    public void alarmTimeForEachUnit() {
        // Due 18:00 on 1 March 2024. 2024 is a leap year, so one day before is 29 February and one
        // week before is 23 February.
        long due = at(2024, Calendar.MARCH, 1, 18, 0);
        int none = TimeReminder.NO_TIME;

        // Zero minutes before gives the due time itself.
        assertEquals(due, reminder(1, 0, TimeReminder.TimeUnit.TIME_UNIT_MINUTES, none, none).computeAlarmTime(due));
        assertEquals(at(2024, Calendar.MARCH, 1, 17, 30),
                reminder(1, 30, TimeReminder.TimeUnit.TIME_UNIT_MINUTES, none, none).computeAlarmTime(due));
        assertEquals(at(2024, Calendar.MARCH, 1, 16, 0),
                reminder(1, 2, TimeReminder.TimeUnit.TIME_UNIT_HOURS, none, none).computeAlarmTime(due));
        assertEquals(at(2024, Calendar.FEBRUARY, 29, 18, 0),
                reminder(1, 1, TimeReminder.TimeUnit.TIME_UNIT_DAYS, none, none).computeAlarmTime(due));
        assertEquals(at(2024, Calendar.FEBRUARY, 23, 18, 0),
                reminder(1, 1, TimeReminder.TimeUnit.TIME_UNIT_WEEKS, none, none).computeAlarmTime(due));
    }

    @Test
    public void allDayReminderGoesOffAtItsTimeOfDay() {
        // Due at midnight. With an hour and minute set, the alarm goes off at that time on the day
        // the offset lands on. For example, 1 day before at 9:00 is 29 February 09:00, and 0 days
        // at 8:30 is the due day at 08:30.
        long due = at(2024, Calendar.MARCH, 1, 0, 0);

        assertEquals(at(2024, Calendar.MARCH, 1, 8, 30),
                reminder(1, 0, TimeReminder.TimeUnit.TIME_UNIT_DAYS, 8, 30).computeAlarmTime(due));
        assertEquals(at(2024, Calendar.FEBRUARY, 29, 9, 0),
                reminder(1, 1, TimeReminder.TimeUnit.TIME_UNIT_DAYS, 9, 0).computeAlarmTime(due));
        assertEquals(at(2024, Calendar.FEBRUARY, 23, 20, 15),
                reminder(1, 1, TimeReminder.TimeUnit.TIME_UNIT_WEEKS, 20, 15).computeAlarmTime(due));
    }

    @Test
    public void pastRemindersAndUndatedTasksGetNoAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Due is one hour ahead with seconds and milliseconds zeroed, so one reminder falls before
        // now and the other after.
        long due = calendar.getTimeInMillis();
        int none = TimeReminder.NO_TIME;
        List<TimeReminder> reminders = Arrays.asList(
                reminder(4, 2, TimeReminder.TimeUnit.TIME_UNIT_HOURS, none, none),
                reminder(5, 30, TimeReminder.TimeUnit.TIME_UNIT_MINUTES, none, none));

        // With a due time of 0 the task counts as undated, and no alarm is set for either
        // reminder.
        AlarmScheduler.scheduleReminders(app, 9, 0, reminders);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With due one hour ahead, the 2-hour reminder is already past and skipped. Only the
        // 30-minute one, id 5, is set, at due minus 1,800,000 ms.
        AlarmScheduler.scheduleReminders(app, 9, due, reminders);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(due - 30 * 60000L, scheduled.get(0).triggerAtTime);
        // The reminder id travels as an int in the ALARM_ID extra.
        assertEquals(5, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("ALARM_ID", -1));
    }
}
