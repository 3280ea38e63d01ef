/*
 * Describes one time-based reminder as an offset before a task's due date, given as a count and a
 * unit code, optionally pinned to an hour and minute, and turns it into text and an alarm time.
 * Instances come from TimeReminderBuilder through a private constructor that copies id, value,
 * unit, hour and minute; enabled starts false. formatDescription and computeAlarmTime both decode
 * the unit with TimeUnit.fromValue and treat -1 in hour or minute as having no time of day. sort
 * orders a list by unit code, then value, hour and minute.
 */
package com.lanvovik.ike.data.stats;

import android.content.Context;
import android.text.format.DateFormat;

import com.lanvovik.ike.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TimeReminder {

    /**
     * Value -1 for hour and minute means no time of day. Both must be set for the set-time
     * branches to apply.
     */
    public static int NO_TIME = -1;
    /**
     * Marks a reminder that has no database row yet; hasId tests against it.
     */
    public static int NO_ID = -1;

    /**
     * Codes 0 to 3 run from minutes to weeks and are what the time_unit column stores; -1 means no
     * unit.
     */
    public static enum TimeUnit {

        TIME_UNIT_NONE(-1),
        TIME_UNIT_MINUTES(0),
        TIME_UNIT_HOURS(1),
        TIME_UNIT_DAYS(2),
        TIME_UNIT_WEEKS(3);

        private int value;

        TimeUnit(int value) {
            this.value = value;
        }

        public static int toValue(TimeUnit unit) {
            switch (unit) {
                case TIME_UNIT_MINUTES: return TimeUnit.TIME_UNIT_MINUTES.value;
                case TIME_UNIT_HOURS: return TimeUnit.TIME_UNIT_HOURS.value;
                case TIME_UNIT_DAYS: return TimeUnit.TIME_UNIT_DAYS.value;
                case TIME_UNIT_WEEKS: return TimeUnit.TIME_UNIT_WEEKS.value;
                case TIME_UNIT_NONE: return TimeUnit.TIME_UNIT_NONE.value;
                default: return -1;
            }
        }

        /**
         * Any code outside -1 to 3 becomes TIME_UNIT_NONE. formatDescription renders that as an
         * empty string, and computeAlarmTime applies no offset for it.
         */
        public static TimeUnit fromValue(int value) {
            switch (value) {
                case -1: return TimeUnit.TIME_UNIT_NONE;
                case 0: return TimeUnit.TIME_UNIT_MINUTES;
                case 1: return TimeUnit.TIME_UNIT_HOURS;
                case 2: return TimeUnit.TIME_UNIT_DAYS;
                case 3: return TimeUnit.TIME_UNIT_WEEKS;
                default: return TimeUnit.TIME_UNIT_NONE;
            }
        }
    }

    public static class TimeReminderBuilder {
        private int timeValue;
        private int timeUnit;
        /**
         * Defaults are id NO_ID and hour and minute NO_TIME, so a reminder built with only a value
         * and a unit has no row id and no time of day.
         */
        private long id = NO_ID;
        private int hour = NO_TIME;
        private int minute = NO_TIME;

        public TimeReminderBuilder(int timeValue, int timeUnit) {
            this.timeValue = timeValue;
            this.timeUnit = timeUnit;
        }

        public TimeReminderBuilder withHour(int hour) {
            this.hour = hour;
            return this;
        }

        public TimeReminderBuilder withId(long id) {
            this.id = id;
            return this;
        }

        public TimeReminder build() {
            return new TimeReminder(this);
        }

        public TimeReminderBuilder withMinute(int minute) {
            this.minute = minute;
            return this;
        }
    }

    /**
     * These initial values are overwritten, because the constructor always takes the builder's
     * values.
     */
    private long id = NO_ID;
    private int timeValue;
    private int timeUnit;
    private int hour = NO_TIME;
    private int minute = NO_TIME;
    /**
     * Not copied from the builder; only setEnabled changes it.
     */
    private boolean enabled;

    private TimeReminder(TimeReminderBuilder builder) {
        this.id = builder.id;
        this.timeValue = builder.timeValue;
        this.timeUnit = builder.timeUnit;
        this.hour = builder.hour;
        this.minute = builder.minute;
    }

    public static String formatDescription(Context context, int timeValue, int timeUnit,
                                           int hour, int minute) {
        String description;
        // The when-due text is chosen only for value 0 with no time of day, whatever the unit.
        // Value 0 with a time set falls through to the unit cases.
        if (timeValue == 0 && hour == NO_TIME && minute == NO_TIME) {
            description = context.getResources().getString(R.string.time_reminder_when_due);
        } else {
            TimeUnit unit = TimeUnit.fromValue(timeUnit);
            switch (unit) {
                // Minutes and hours ignore hour and minute. timeValue both picks the plural form
                // and fills its format argument, so 1 and 5 can get different plural forms.
                case TIME_UNIT_MINUTES:
                    description = context.getResources().
                            getQuantityString(R.plurals.time_reminder_minutes_before_due,
                                    timeValue,
                                    timeValue);
                    break;
                case TIME_UNIT_HOURS:
                    description = context.getResources().
                            getQuantityString(R.plurals.time_reminder_hours_before_due,
                                    timeValue,
                                    timeValue);
                    break;
                case TIME_UNIT_DAYS:
                    // With a time set, only the time of day matters: today's date gets the hour
                    // and minute, and DateFormat.getTimeFormat renders it in the user's 12- or
                    // 24-hour style.
                    if (hour != NO_TIME && minute != NO_TIME) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        java.text.DateFormat dateFormat =
                                DateFormat.getTimeFormat(context);
                        String timeString = dateFormat.format(new Date(calendar.
                                getTimeInMillis()));

                        // Value 0 means the due day itself, so only the time string is inserted.
                        // Otherwise the plural interval (for 2, the days-before form) and the time
                        // string fill the two slots of the before-due-time text.
                        if (timeValue == 0) {
                            description = String.format(context.getResources().
                                    getString(R.string.time_reminder_day_of_due_time),
                                            timeString);
                        } else {
                            String interval = context.getResources().
                                    getQuantityString(R.plurals.time_reminder_days_before_due,
                                            timeValue,
                                            timeValue);
                            description = String.format(context.getResources().
                                    getString(R.string.time_reminder_before_due_time),
                                            interval,
                                            timeString);
                        }
                    } else {
                        description = context.getResources().
                                getQuantityString(R.plurals.time_reminder_days_before_due,
                                        timeValue,
                                        timeValue);
                    }
                    break;
                case TIME_UNIT_WEEKS:
                    if (hour != NO_TIME && minute != NO_TIME) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        java.text.DateFormat dateFormat =
                                DateFormat.getTimeFormat(context);
                        String timeString = dateFormat.format(new Date(calendar.
                                getTimeInMillis()));

                        // Zero weeks reuses the day-of-due wording, since it is the same day as
                        // zero days.
                        if (timeValue == 0) {
                            description = String.format(context.getResources().
                                    getString(R.string.time_reminder_day_of_due_time),
                                    timeString);
                        } else {
                            String interval = context.getResources().
                                    getQuantityString(R.plurals.time_reminder_weeks_before_due,
                                            timeValue,
                                            timeValue);
                            description = String.format(context.getResources().
                                    getString(R.string.time_reminder_before_due_time),
                                    interval,
                                    timeString);
                        }
                    } else {
                        description = context.getResources().
                                getQuantityString(R.plurals.time_reminder_weeks_before_due,
                                        timeValue,
                                        timeValue);
                    }
                    break;
                default:
                    // Reached for TIME_UNIT_NONE, which includes any unknown code, but not for the
                    // when-due case.
                    description = "";
                    break;
            }
        }
        return description;
    }

    /**
     * Sorts in place by raw unit code first, so a 90-minute reminder (unit 0) comes before a
     * 1-hour one (unit 1) even though it fires earlier relative to the due time. NO_TIME (-1)
     * sorts before any real hour or minute.
     */
    public static void sort(List<TimeReminder> reminders) {
        Collections.sort(reminders, new Comparator<TimeReminder>() {
            @Override
            public int compare(TimeReminder lhs, TimeReminder rhs) {
                int c;

                c = Integer.compare(lhs.getTimeUnit(), rhs.getTimeUnit());
                if (c != 0) return c;

                c = Integer.compare(lhs.getTimeValue(), rhs.getTimeValue());
                if (c != 0) return c;

                c = Integer.compare(lhs.getHour(), rhs.getHour());
                if (c != 0) return c;

                c = Integer.compare(lhs.getMinute(), rhs.getMinute());
                return c;
            }
        });
    }

    public String getDescription(Context context) {
        return TimeReminder.formatDescription(context, timeValue, timeUnit, hour, minute);
    }

    public void setTimeUnit(int timeUnit) {
        this.timeUnit = timeUnit;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false for reminders made by the builder without withId, such as the one the database
     * migration schedules.
     */
    public boolean hasId() {
        return id != NO_ID;
    }

    public long getId() {
        return id;
    }

    /**
     * Starts at the due time in the device's default time zone and subtracts the offset. Weeks
     * count as 7 days each, so 2 weeks goes back 14 days, and Calendar.add carries into earlier
     * months and years.
     */
    public long computeAlarmTime(long dateDue) {
        TimeUnit unit = TimeUnit.fromValue(timeUnit);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateDue);
        if (hour != NO_TIME && minute != NO_TIME) {
            switch (unit) {
                case TIME_UNIT_MINUTES:
                    calendar.add(Calendar.MINUTE, -timeValue);
                    break;
                case TIME_UNIT_HOURS:
                    calendar.add(Calendar.HOUR_OF_DAY, -timeValue);
                    break;
                case TIME_UNIT_DAYS:
                    calendar.add(Calendar.DAY_OF_MONTH, -timeValue);
                    break;
                case TIME_UNIT_WEEKS:
                    calendar.add(Calendar.DAY_OF_MONTH, -timeValue * 7);
                    break;
                default:
                    break;
            }
            // With a time of day set, the offset first moves the date, then the hour and minute
            // overwrite the clock time. Due at 18:45 with 1 day and 9:00 gives 09:00:00.000 on the
            // previous day.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            // Without a time of day the offset keeps the due clock time. 30 minutes before
            // 18:45:20 gives 18:15:00.000 once seconds and milliseconds are cleared.
            switch (unit) {
                case TIME_UNIT_MINUTES:
                    calendar.add(Calendar.MINUTE, -timeValue);
                    break;
                case TIME_UNIT_HOURS:
                    calendar.add(Calendar.HOUR_OF_DAY, -timeValue);
                    break;
                case TIME_UNIT_DAYS:
                    calendar.add(Calendar.DAY_OF_MONTH, -timeValue);
                    break;
                case TIME_UNIT_WEEKS:
                    calendar.add(Calendar.DAY_OF_MONTH, -timeValue * 7);
                    break;
                default:
                    break;
            }
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar.getTimeInMillis();
    }

    public void setTimeValue(int timeValue) {
        this.timeValue = timeValue;
    }

    public int getTimeUnit() {
        return timeUnit;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getTimeValue() {
        return timeValue;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getHour() {
        return hour;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
