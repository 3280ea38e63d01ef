/*
 * Static helpers for showing and classifying timestamps: a relative "time ago" string built from
 * plural resources, and checks for whether a time falls today, tomorrow, later this week, in the
 * current year or in the past. Each call reads the current time when it runs, and the day and year
 * checks use the default Calendar, so results depend on the device's time zone and locale. No
 * state is kept between calls. isToday, isTomorrow, isLaterThisWeek and isInPast return false for
 * zero or negative input, and formatRelativeTime returns null for it.
 */
package com.lanvovik.ike.components;

import android.content.Context;

import com.lanvovik.ike.R;

import java.util.Calendar;

public class DateFormatter {

    /**
     * Sets each time field to its largest value, which gives 23:59:59.999 of the current day in
     * the default time zone, in milliseconds.
     */
    public static long endOfToday() {
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, endOfDay.getMaximum(Calendar.HOUR_OF_DAY));
        endOfDay.set(Calendar.MINUTE, endOfDay.getMaximum(Calendar.MINUTE));
        endOfDay.set(Calendar.SECOND, endOfDay.getMaximum(Calendar.SECOND));
        endOfDay.set(Calendar.MILLISECOND, endOfDay.getMaximum(Calendar.MILLISECOND));
        return endOfDay.getTimeInMillis();
    }

    /**
     * Input may be in seconds or in milliseconds. The result is null for times in the future and
     * for non-positive input. Otherwise the elapsed time is placed in the first bucket it fits,
     * and counts within a bucket are rounded down.
     */
    public static String formatRelativeTime(long dateInMilliseconds, Context context) {
        // Values below this are treated as seconds
        if (dateInMilliseconds < 1000000000000L) {
            // For example, 1,500,000,000 seconds becomes 1,500,000,000,000 ms.
            dateInMilliseconds *= 1000;
        }

        String relativeDate = null;
        long currentTime = System.currentTimeMillis();

        if (dateInMilliseconds <= currentTime && dateInMilliseconds > 0) {
            long timeSinceDateInMilliseconds = currentTime - dateInMilliseconds;
            if (timeSinceDateInMilliseconds < 1*60*1000L) {
                relativeDate = context.getResources().getString(R.string.date_just_now);

            } else if (timeSinceDateInMilliseconds < 2*60*1000L) { // two minutes
                // Anything from 1 minute up to under 2 minutes shows as 1 minute.
                int numOfMinutes = 1;
                relativeDate = context.getResources().getQuantityString(R.plurals.date_minutes_ago, numOfMinutes, numOfMinutes);

            } else if (timeSinceDateInMilliseconds < 50*60*1000L) { // 50 minutes
                // For example, 125,000 ms gives 2 minutes; the largest value here is 49.
                int numOfMinutes = (int) (timeSinceDateInMilliseconds / (60*1000L));
                relativeDate = context.getResources().getQuantityString(R.plurals.date_minutes_ago, numOfMinutes, numOfMinutes);

            } else if (timeSinceDateInMilliseconds < 2*60*60*1000L) { // two hours
                // From 50 minutes up to under 2 hours shows as 1 hour, so 55 or 90 minutes both
                // read as 1 hour.
                int numOfHours = 1;
                relativeDate = context.getResources().getQuantityString(R.plurals.date_hours_ago, numOfHours, numOfHours);

            } else if (timeSinceDateInMilliseconds < 24*60*60*1000L) { // one day
                int numOfHours = (int) (timeSinceDateInMilliseconds / (60*60*1000L));
                relativeDate = context.getResources().getQuantityString(R.plurals.date_hours_ago, numOfHours, numOfHours);

            } else if (timeSinceDateInMilliseconds < 2*24*60*60*1000L) { // two days
                int numOfDays = 1;
                relativeDate = context.getResources().getQuantityString(R.plurals.date_days_ago, numOfDays, numOfDays);

            } else if (timeSinceDateInMilliseconds < 7*24*60*60*1000L) { // 7 days max
                int numOfDays = (int) (timeSinceDateInMilliseconds / (24*60*60*1000L));
                relativeDate = context.getResources().getQuantityString(R.plurals.date_days_ago, numOfDays, numOfDays);

            } else if (timeSinceDateInMilliseconds < 14*24*60*60*1000L) { // two weeks
                // From 7 up to 29 days counts whole weeks; for example, 20 days gives 2 weeks.
                int numOfWeeks = (int) (timeSinceDateInMilliseconds / (7*24*60*60*1000L));
                relativeDate = context.getResources().getQuantityString(R.plurals.date_weeks_ago, numOfWeeks, numOfWeeks);

            } else if (timeSinceDateInMilliseconds < 30*24*60*60*1000L) { // 30 days max
                int numOfWeeks = (int) (timeSinceDateInMilliseconds / (7*24*60*60*1000L));
                relativeDate = context.getResources().getQuantityString(R.plurals.date_weeks_ago, numOfWeeks, numOfWeeks);

            } else if (timeSinceDateInMilliseconds < 60*24*60*60*1000L) { // two months
                // Months are counted as 30-day units; for example, 75 days gives 2 months.
                int numOfMonths = (int) (timeSinceDateInMilliseconds / (30*24*60*60*1000L));
                relativeDate = context.getResources().getQuantityString(R.plurals.date_months_ago, numOfMonths, numOfMonths);

            } else { // even longer ago
                int numOfMonths = (int) (timeSinceDateInMilliseconds / (30*24*60*60*1000L));
                relativeDate = context.getResources().getQuantityString(R.plurals.date_months_ago, numOfMonths, numOfMonths);
            }
        }

        return relativeDate;
    }

    /**
     * Compares calendar years in the default time zone. Unlike the other checks, zero and negative
     * values are not rejected and are read as real instants.
     */
    public static boolean isInCurrentYear(long dateInMilliseconds) {
        // Calendar time is now/current
        Calendar calendar = Calendar.getInstance();
        Calendar calendarWithCompareDate = Calendar.getInstance();
        // Calendar time is date set in due milliseconds
        calendarWithCompareDate.setTimeInMillis(dateInMilliseconds);
        return calendar.get(Calendar.YEAR) == calendarWithCompareDate.get(Calendar.YEAR);
    }

    /**
     * With excludePastDates set, a time earlier today, or exactly now, is not counted. For
     * example, at 15:00 a date of today at 10:00 is false with the flag and true without it.
     */
    public static boolean isToday(long dateInMilliseconds, boolean excludePastDates) {
        boolean isToday = false;
        if (dateInMilliseconds > 0) {
            Calendar calendarWithCompareDate = Calendar.getInstance();
            // Calendar time is now/current
            Calendar calendar = Calendar.getInstance();
            // Calendar time is date set in due milliseconds
            calendarWithCompareDate.setTimeInMillis(dateInMilliseconds);
            // A date at or before the current time counts as past
            if (excludePastDates && calendarWithCompareDate.getTimeInMillis() <= calendar.getTimeInMillis()) {
                isToday = false;
            } else {
                isToday = calendar.get(Calendar.YEAR) == calendarWithCompareDate.get(Calendar.YEAR)
                        && calendar.get(Calendar.MONTH) == calendarWithCompareDate.get(Calendar.MONTH)
                        && calendar.get(Calendar.DAY_OF_MONTH) == calendarWithCompareDate.get(Calendar.DAY_OF_MONTH);
            }
        }

        return isToday;
    }

    public static boolean isTomorrow(long dateInMilliseconds) {
        boolean isTomorrow = false;
        if (dateInMilliseconds > 0) {
            Calendar calendarWithCompareDate = Calendar.getInstance();
            // Get current day
            Calendar calendar = Calendar.getInstance();
            // Increment to tomorrow
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            // Calendar time is date set in due milliseconds
            calendarWithCompareDate.setTimeInMillis(dateInMilliseconds);
            isTomorrow = calendar.get(Calendar.YEAR) == calendarWithCompareDate.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == calendarWithCompareDate.get(Calendar.MONTH)
                    && calendar.get(Calendar.DAY_OF_MONTH) == calendarWithCompareDate.get(Calendar.DAY_OF_MONTH);
        }
        return isTomorrow;
    }

    /**
     * True for times strictly after now and before 00:00 on the Monday that starts next week. The
     * week number and year are taken from the current date, the calendar is cleared and set to
     * that year and week, and with no weekday set it resolves to that week's Monday at midnight.
     * Adding 7 days then gives next Monday. For example, on a Wednesday, later that day through
     * Sunday counts.
     */
    public static boolean isLaterThisWeek(long dateInMilliseconds) {
        boolean isLaterThisWeek = false;
        if (dateInMilliseconds > 0) {
            Calendar calendarWithCompareDate = Calendar.getInstance();
            // Get current time
            Calendar calendar = Calendar.getInstance();
            // Get calendar for the start of next week, weeks starting on Monday
            Calendar calendarForWeekFromNow = Calendar.getInstance();
            calendarForWeekFromNow.setFirstDayOfWeek(Calendar.MONDAY);
            int year = calendarForWeekFromNow.get(Calendar.YEAR);
            final int week = calendarForWeekFromNow.get(Calendar.WEEK_OF_YEAR);
            // At the turn of the year the week can belong to the next or the previous year
            if (week == 1 && calendarForWeekFromNow.get(Calendar.MONTH) == Calendar.DECEMBER) {
                year++;
            } else if (week >= 52 && calendarForWeekFromNow.get(Calendar.MONTH) == Calendar.JANUARY) {
                year--;
            }
            // Clearing drops the time of day, so the date resolved from year and week starts at
            // midnight.
            calendarForWeekFromNow.clear();
            calendarForWeekFromNow.setFirstDayOfWeek(Calendar.MONDAY);
            calendarForWeekFromNow.set(Calendar.YEAR, year);
            calendarForWeekFromNow.set(Calendar.WEEK_OF_YEAR, week);
            calendarForWeekFromNow.add(Calendar.DAY_OF_YEAR, 7);
            // Calendar time is date set in due milliseconds
            calendarWithCompareDate.setTimeInMillis(dateInMilliseconds);

            isLaterThisWeek = calendarWithCompareDate.getTimeInMillis() > calendar.getTimeInMillis() &&
                    calendarWithCompareDate.getTimeInMillis() < calendarForWeekFromNow.getTimeInMillis();
        }
        return isLaterThisWeek;
    }

    /**
     * Strictly before the current time; zero and negative values count as no date.
     */
    public static boolean isInPast(long dateInMilliseconds) {
        return  dateInMilliseconds > 0 &&
                dateInMilliseconds < Calendar.getInstance().getTimeInMillis();
    }
}
