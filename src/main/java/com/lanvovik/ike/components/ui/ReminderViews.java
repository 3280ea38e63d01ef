/*
 * Formats task due dates and repeat-reset dates into labels and colored spans for TextViews, loads
 * a cached picture into an ImageView, and computes a repeating event's next occurrence. The
 * display methods share one cascade of DateFormatter checks (today, tomorrow, later this week,
 * then past or current year, then a medium date) and pick one label per branch. showDueText hands
 * its label to applyDueText, while showResetInfo and getResetText first move the due time to one
 * day after the later of the due time and now. showResetInfo and showDueText clear compound
 * drawables before deciding, so a reused view does not keep a stale repeat icon. All methods are
 * static and there are no fields, so calls share no state.
 */
package com.lanvovik.ike.components.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.components.DateFormatter;
import com.lanvovik.ike.data.stats.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReminderViews {
    /**
     * Shows a resets label only when the task has a due time above zero and a repeat value above
     * zero. For a null task, a missing due time or no repeat, it only clears the compound
     * drawables and leaves text and visibility as they were.
     */
    public static void showResetInfo(Context context, TextView tv, Task task, int iconResource) {
        if (task != null) {
            long reminder = task.getDateDue();
            boolean hasRepeat = task.getDueRepeatValue() > 0;

            // Clearing first matters for recycled rows, because the repeat icon is set again only
            // inside showResetText.
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (reminder > 0) {
                // if repeat reminder is not active, we do not show dates
                if (hasRepeat) {
                    // The reset day is one day after the later of the due time and now. Example:
                    // due yesterday at 09:00 with now today at 14:00, so date jumps to now and
                    // then to tomorrow at 14:00; a due time next week at 10:00 becomes the day
                    // after it at 10:00.
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(reminder);
                    Calendar now = Calendar.getInstance();
                    if (reminder < now.getTimeInMillis()) {
                        date.setTimeInMillis(now.getTimeInMillis());
                    }
                    date.add(Calendar.DAY_OF_YEAR, 1);
                    // The same reset color tints both the icon and the whole text in
                    // showResetText.
                    int colorResetText = context.getResources().getColor(R.color.taskListResetColor);

                    long reminderMillis = date.getTimeInMillis();
                    // The DateFormatter checks run in a fixed order and the first match wins; the
                    // branches mirror getResetText, which builds the same text without touching a
                    // view.
                    if (DateFormatter.isToday(reminderMillis, true)) {
                        showResetText(context, tv, context.getResources().getString(R.string.reminder_today), colorResetText, iconResource);
                    } else if (DateFormatter.isTomorrow(reminderMillis)) {
                        showResetText(context, tv, context.getResources().getString(R.string.reminder_tomorrow), colorResetText, iconResource);
                    } else if (DateFormatter.isLaterThisWeek(reminderMillis)) {
                        // EEEE gives the full weekday name in the device locale; a new formatter
                        // is built on each call, so no formatter instance is shared.
                        String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(reminderMillis);
                        showResetText(context, tv, weekday, colorResetText, iconResource);
                    } else if (DateFormatter.isInCurrentYear(reminderMillis)) {
                        // Abbreviated month with the day, through the platform's locale-aware
                        // formatter.
                        String dateRem = DateUtils.formatDateTime(context, reminderMillis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        showResetText(context, tv, dateRem, colorResetText, iconResource);
                    } else {
                        // Remaining dates fall back to the medium date format taken from the
                        // Context.
                        String mediumDate = DateFormat.getMediumDateFormat(context).format(new java.util.Date(reminderMillis));
                        showResetText(context, tv, mediumDate, colorResetText, iconResource);
                    }
                }
            }
        }
    }

    /**
     * Fills tv with a due label and returns true when the task exists and has a due time above
     * zero; otherwise it returns false without changing text or visibility, leaving the caller to
     * decide about the view. The today, tomorrow, weekday and overdue branches pass their label to
     * applyDueText, while later dates are formatted inline with the same icon and span rules.
     */
    public static boolean showDueText(Context context, TextView tv, Task task, int iconResource) {
        boolean result = true;
        if (task != null) {
            long reminder = task.getDateDue();
            boolean isAllDay = task.isDueAllDay();
            boolean hasRepeat = task.getDueRepeatValue() > 0;

            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // A due time of zero or below means the task has no due date.
            if (reminder > 0) {
                // The isInPast check comes after the today, tomorrow and later-this-week checks,
                // so any time the isToday check accepts takes the today label and color, even if
                // that time has passed.
                if (DateFormatter.isToday(reminder, true)) {
                    String today = context.getResources().getString(R.string.reminder_today);
                    applyDueText(context, tv, reminder, today, isAllDay, hasRepeat, false, context.getResources().getColor(R.color.reminderColorToday), iconResource);
                } else if (DateFormatter.isTomorrow(reminder)) {
                    String tomorrow = context.getResources().getString(R.string.reminder_tomorrow);
                    applyDueText(context, tv, reminder, tomorrow, isAllDay, hasRepeat, false, context.getResources().getColor(R.color.reminderColorToday), iconResource);
                } else if (DateFormatter.isLaterThisWeek(reminder)) {
                    String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(reminder);
                    applyDueText(context, tv, reminder, weekday, isAllDay, hasRepeat, false, context.getResources().getColor(R.color.reminderColorToday), iconResource);
                } else if (DateFormatter.isInPast(reminder)) {
                    String overdue = context.getResources().getString(R.string.reminder_overdue);
                    // Only this branch passes isForOverdue as true with the overdue color, which
                    // makes applyDueText append a relative time instead of the clock time.
                    applyDueText(context, tv, reminder, overdue, isAllDay, hasRepeat, true, context.getResources().getColor(R.color.reminderColorOverdue), iconResource);
                } else {
                    SpannableString defaultFormattedDate = null;
                    if (DateFormatter.isInCurrentYear(reminder)) {
                        String date = DateUtils.formatDateTime(context, reminder, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        int colorDue = context.getResources().getColor(R.color.reminderColorToday);
                        // The repeat icon is tinted with the due color only when a repeat value is
                        // set.
                        if (hasRepeat) {
                            Drawable drawable = context.getResources().getDrawable(iconResource).mutate();
                            drawable.setColorFilter(colorDue, PorterDuff.Mode.SRC_ATOP);
                            tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }

                        // All-day tasks show the date alone; timed tasks join the date and the
                        // clock time through the reminder_joiner resource.
                        if (isAllDay) {
                            defaultFormattedDate = new SpannableString(date);
                            defaultFormattedDate.setSpan(new ForegroundColorSpan(colorDue), 0, date.length(), 0);
                        } else {
                            String due = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                            defaultFormattedDate = new SpannableString(String.format(context.getResources().getString(R.string.reminder_joiner), date, due));
                            // The span covers just the date, so it relies on reminder_joiner
                            // printing the date first; the time after it keeps the view's default
                            // color.
                            defaultFormattedDate.setSpan(new ForegroundColorSpan(colorDue), 0, date.length(), 0);
                        }
                    } else {
                        // Same as the current-year branch, except the date uses the medium format
                        // from the Context.
                        String date = DateFormat.getMediumDateFormat(context).format(new java.util.Date(reminder));
                        int colorDue = context.getResources().getColor(R.color.reminderColorToday);
                        if (hasRepeat) {
                            Drawable drawable = context.getResources().getDrawable(iconResource).mutate();
                            drawable.setColorFilter(colorDue, PorterDuff.Mode.SRC_ATOP);
                            tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                        if (isAllDay) {
                            defaultFormattedDate = new SpannableString(date);
                            defaultFormattedDate.setSpan(new ForegroundColorSpan(colorDue), 0, date.length(), 0);
                        } else {
                            String due = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                            defaultFormattedDate = new SpannableString(String.format(context.getResources().getString(R.string.reminder_joiner), date, due));
                            defaultFormattedDate.setSpan(new ForegroundColorSpan(colorDue), 0, date.length(), 0);
                        }
                    }

                    // Both date branches assign defaultFormattedDate, so it is set before reaching
                    // this line.
                    tv.setText(defaultFormattedDate);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds a colored due label for reminder, or returns null when reminder is zero or below.
     * isforSubtask drops the clock time and keeps only the day label, except in the overdue
     * branch, which always gives the overdue word followed by a relative time. The color span
     * covers only the leading label, so a joined time stays in the default color.
     */
    public static SpannableString getDueSpannable(Context context, long reminder, boolean isforSubtask) {
        SpannableString string = null;
        if (reminder > 0) {
            if (DateFormatter.isToday(reminder, true)) {
                int color = context.getResources().getColor(R.color.reminderColorToday);
                String today = context.getResources().getString(R.string.reminder_today);
                if (isforSubtask) {
                    string = new SpannableString(today);
                    string.setSpan(new ForegroundColorSpan(color), 0, today.length(), 0);
                } else {
                    String time = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                    // reminder_joiner takes the label and then the time; starting the span at 0
                    // assumes the label is printed first.
                    string = new SpannableString(String.format(context.getResources().getString(R.string.reminder_joiner), today, time));
                    string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.reminderColorToday)), 0, today.length(), 0);
                }
            } else if (DateFormatter.isTomorrow(reminder)) {
                int color = context.getResources().getColor(R.color.reminderColorToday);
                String tomorrow = context.getResources().getString(R.string.reminder_tomorrow);
                if (isforSubtask) {
                    string = new SpannableString(tomorrow);
                    string.setSpan(new ForegroundColorSpan(color), 0, tomorrow.length(), 0);
                } else {
                    String time = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                    string = new SpannableString(String.format(context.getResources().getString(R.string.reminder_joiner), tomorrow, time));
                    string.setSpan(new ForegroundColorSpan(color), 0, tomorrow.length(), 0);

                }
            } else if (DateFormatter.isLaterThisWeek(reminder)) {
                int color = context.getResources().getColor(R.color.reminderColorToday);
                String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(reminder);
                if (isforSubtask) {
                    string = new SpannableString(weekday);
                    string.setSpan(new ForegroundColorSpan(color), 0, weekday.length(), 0);
                } else {
                    String time = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                    string = new SpannableString(String.format(context.getResources().getString(R.string.reminder_joiner), weekday, time));
                    string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.reminderColorToday)), 0, weekday.length(), 0);
                }
            } else if (DateFormatter.isInPast(reminder)) {
                // DateFormatter.formatRelativeTime supplies the text after the overdue word,
                // joined by one space; only the overdue word gets the overdue color.
                String prefix = DateFormatter.formatRelativeTime(reminder, context);
                String overdue = context.getResources().getString(R.string.reminder_overdue);
                string = new SpannableString(overdue + " " + prefix);
                string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.reminderColorOverdue)), 0, overdue.length(), 0);
            } else {
                // For dates beyond this week, current-year dates use the abbreviated month and
                // day, and all others use the medium date format.
                int colorDue = context.getResources().getColor(R.color.reminderColorToday);
                if (DateFormatter.isInCurrentYear(reminder)) {
                    String date = DateUtils.formatDateTime(context, reminder, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    String due = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                    if (isforSubtask) {
                        string = new SpannableString(date);
                        string.setSpan(new ForegroundColorSpan(colorDue), 0, date.length(), 0);
                    } else {
                        string = new SpannableString(String.format(context.getResources().getString(R.string.reminder_joiner), date, due));
                        string.setSpan(new ForegroundColorSpan(colorDue), 0, date.length(), 0);
                    }
                } else {
                    String date = DateFormat.getMediumDateFormat(context).format(new java.util.Date(reminder));
                    String due = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                    if (isforSubtask) {
                        string = new SpannableString(date);
                        string.setSpan(new ForegroundColorSpan(colorDue), 0, date.length(), 0);
                    } else {
                        string = new SpannableString(String.format(context.getResources().getString(R.string.reminder_joiner), date, due));
                        string.setSpan(new ForegroundColorSpan(colorDue), 0, date.length(), 0);
                    }
                }
                string = new SpannableString(string);
            }
        }
        return string;
    }

    /**
     * Returns the repeat-reset text as a span colored over its full length, or null when the task
     * is null, has no due time, or has no repeat value. It computes the reset day and label the
     * same way as showResetInfo but changes no view, so the caller places the text.
     */
    public static SpannableString getResetText(Context context, Task task) {
        SpannableString string = null;
        if (task != null) {
            long reminder = task.getDateDue();
            boolean hasRepeat = task.getDueRepeatValue() > 0;

            if (reminder > 0 && hasRepeat) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(reminder);
                Calendar now = Calendar.getInstance();
                if (reminder < now.getTimeInMillis()) {
                    date.setTimeInMillis(now.getTimeInMillis());
                }
                // Adding one calendar day keeps the wall-clock time across a daylight-saving
                // change, which adding 24 hours of milliseconds would not.
                date.add(Calendar.DAY_OF_YEAR, 1);

                int reset_color = context.getResources().getColor(R.color.taskListResetColor);

                long reminderMillis = date.getTimeInMillis();
                String formatted_reminder = null;
                if (DateFormatter.isToday(reminderMillis, true)) {
                    formatted_reminder = context.getResources().getString(R.string.reminder_today);
                } else if (DateFormatter.isTomorrow(reminderMillis)) {
                    formatted_reminder = context.getResources().getString(R.string.reminder_tomorrow);
                } else if (DateFormatter.isLaterThisWeek(reminderMillis)) {
                    formatted_reminder = new SimpleDateFormat("EEEE", Locale.getDefault()).format(reminderMillis);
                } else if (DateFormatter.isInCurrentYear(reminderMillis)) {
                    formatted_reminder = DateUtils.formatDateTime(context, reminderMillis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                } else {
                    formatted_reminder = DateFormat.getMediumDateFormat(context).format(new java.util.Date(reminderMillis));
                }
                if (formatted_reminder != null) {
                    // reminder_resets takes the formatted day as its one argument; the span covers
                    // the whole result, unlike the due labels, which color only their leading
                    // part.
                    string = new SpannableString(String.format(context.getResources().getString(R.string.reminder_resets), formatted_reminder));
                    string.setSpan(new ForegroundColorSpan(reset_color), 0, string.length(), 0);
                }
            }
        }
        return string;
    }

    /**
     * Puts a tinted icon to the left of the text, shows the resets label in resetColor over its
     * full length, and makes the view visible. mutate() gives this drawable its own state, so the
     * color filter does not spread to other views that load the same resource.
     */
    public static void showResetText(Context context, TextView textView, String resetText, int resetColor, int iconResource) {
        Drawable drawable = context.getResources().getDrawable(iconResource).mutate();
        drawable.setColorFilter(resetColor, PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        SpannableString string = new SpannableString(String.format(context.getResources().getString(R.string.reminder_resets), resetText));
        string.setSpan(new ForegroundColorSpan(resetColor), 0, string.length(), 0);
        textView.setText(string);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Writes a due label into tv and makes it visible. With isForOverdue it shows the label, a
     * space and DateFormatter.formatRelativeTime, whether or not the task is all-day; otherwise
     * all-day tasks show the label alone and timed tasks add the clock time through
     * reminder_joiner. Only the leading reminderDate part gets colorDue.
     */
    private static void applyDueText(Context context, TextView tv, long reminder, String reminderDate, boolean isAllDay, boolean hasRepeat, boolean isForOverdue, int colorDue, int iconResource) {
        // When hasRepeat is false the icon stays as showDueText cleared it.
        if (hasRepeat) {
            Drawable drawable = context.getResources().getDrawable(iconResource).mutate();
            drawable.setColorFilter(colorDue, PorterDuff.Mode.SRC_ATOP);
            tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        if (isAllDay) {
            if (isForOverdue) {
                String prefix = DateFormatter.formatRelativeTime(reminder, context);
                SpannableString formattedDate = new SpannableString(reminderDate + " " + prefix);
                formattedDate.setSpan(new ForegroundColorSpan(colorDue), 0, reminderDate.length(), 0);
                tv.setText(formattedDate);
            } else {
                SpannableString formattedDate = new SpannableString(reminderDate);
                formattedDate.setSpan(new ForegroundColorSpan(colorDue), 0, reminderDate.length(), 0);
                tv.setText(formattedDate);
            }
        } else {
            if (isForOverdue) {
                String prefix = DateFormatter.formatRelativeTime(reminder, context);
                SpannableString formattedDate = new SpannableString(reminderDate + " " + prefix);
                formattedDate.setSpan(new ForegroundColorSpan(colorDue), 0, reminderDate.length(), 0);
                tv.setText(formattedDate);
            } else {
                String due = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                SpannableString formattedDate = new SpannableString(String.format(context.getResources().getString(R.string.reminder_joiner), reminderDate, due));
                formattedDate.setSpan(new ForegroundColorSpan(colorDue), 0, reminderDate.length(), 0);
                tv.setText(formattedDate);
            }
        }
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Returns a day-only label with no time: the today or tomorrow string, a full weekday name, or
     * else the medium date; null when reminder is zero or below. Unlike the other cascades it
     * passes false to isToday and has no current-year or past branch, so every other date uses the
     * medium format.
     */
    public static String getRelativeDayLabel(Context context, long reminder) {
        String result = null;
        if (reminder > 0) {
            if (DateFormatter.isToday(reminder, false)) {
                result = context.getResources().getString(R.string.reminder_today);
            } else if (DateFormatter.isTomorrow(reminder)) {
                result = context.getResources().getString(R.string.reminder_tomorrow);
            } else if (DateFormatter.isLaterThisWeek(reminder)) {
                result = new SimpleDateFormat("EEEE", Locale.getDefault()).format(reminder);
            } else {
                result = DateFormat.getMediumDateFormat(context).format(new java.util.Date(reminder));
            }
        }
        return result;
    }

    /**
     * Formats due with the Context's medium date format whatever its sign, unlike the label
     * methods, which skip values of zero or below.
     */
    public static String getMediumDate(Context context, long due) {
        return DateFormat.getMediumDateFormat(context).format(new java.util.Date(due));
    }

    /**
     * Returns a short text for a reminder time. All-day reminders reuse getRelativeDayLabel, so
     * they get null for values of zero or below; timed ones go through the cascade with no such
     * check. A time that passes the isToday check shows only the clock time, while the other
     * branches join a day label and the time with reminder_joiner.
     */
    public static String getReminderTimeText(Context context, long reminder, boolean isAllDay) {
        String result = null;
        if (isAllDay) {
            result = getRelativeDayLabel(context, reminder);
        } else {
            if (DateFormatter.isToday(reminder, false)) {
                String time = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                result = time;
            } else if (DateFormatter.isTomorrow(reminder)) {
                String tomorrow = context.getResources().getString(R.string.reminder_tomorrow);
                String time = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                result = String.format(context.getResources().getString(R.string.reminder_joiner), tomorrow, time);
            } else if (DateFormatter.isLaterThisWeek(reminder)) {
                String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(reminder);
                String time = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                result = String.format(context.getResources().getString(R.string.reminder_joiner), weekday, time);
            } else if (DateFormatter.isInCurrentYear(reminder)) {
                String date = DateUtils.formatDateTime(context, reminder, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                String time = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                result = String.format(context.getResources().getString(R.string.reminder_joiner), date, time);
            } else {
                String date = DateFormat.getMediumDateFormat(context).format(new java.util.Date(reminder));
                String time = DateFormat.getTimeFormat(context).format(new java.util.Date(reminder));
                result = String.format(context.getResources().getString(R.string.reminder_joiner), date, time);
            }
        }
        return result;
    }

    public static String getWeekdayShort(Context context, long reminder) {
        // EEE gives the abbreviated weekday name in the default locale.
        String weekday = new SimpleDateFormat("EEE", Locale.getDefault()).format(reminder);
        return weekday;
    }

    /**
     * Loads the file named picture from the app's private images directory into imageView through
     * Picasso, resized from the image's own size and the screen size. Nothing happens when the
     * directory does not exist; an IOException while reading the header, such as a missing file,
     * is printed and no load starts. If Picasso fails to load the file, the cancel icon is shown
     * in its place.
     */
    public static void loadCachedImage(Activity activity, String picture, ImageView imageView) {
        File dir = new File(imageView.getContext().getFilesDir(), "images");
        if (dir.exists()) {
            File file = new File(dir, picture);

            // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
            // allocates no pixels, so the header read is cheap; the stream is closed before
            // Picasso opens the file again.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream istream;
            try {
                istream = new FileInputStream(file);
                BitmapFactory.decodeStream(istream, null, options);
                istream.close();
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                DisplayMetrics metrics = new DisplayMetrics();
                // Screen size comes from the Activity's default display; the size of imageView
                // itself is not used.
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;

                // scale against the longer screen side
                if (height <= width) {
                    height = width;
                }
                // Example: a 1080x1920 screen gives 1920, and a 3840x2160 image gives a multiplier
                // of 0.5, so 1920x1080 is halved to 960x540. Both sides use the same factor, so
                // the aspect ratio holds and the target width is about half the longer screen
                // side.
                float multiplier = (float) height / imageWidth;

                int targetWidth = (int) ((int) (imageWidth * multiplier) * 0.5f);
                int targetHeight = (int) ((int) (imageHeight * multiplier) * 0.5f);

                Picasso.with(imageView.getContext()).load(file)
                        .error(imageView.getContext().getResources().getDrawable(R.drawable.ic_cancel_black_24dp))
                        .resize(targetWidth, targetHeight)
                        .into(imageView);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Steps a repeating event forward from startMillis by interval units of eventRepeatUnit and
     * returns the first occurrence at or after targetMillis. When targetMillis is not after
     * startMillis it returns startMillis, except for weekly repeats with a weekday mask, which
     * return the earliest selected weekday at or after startMillis. interval must be positive for
     * the stepping loops to end, and a null eventRepeatUnit makes the switch throw a
     * NullPointerException.
     */
    public static long nextOccurrence(long startMillis, long targetMillis, int interval, AppDefaults.RepeatMode eventRepeatUnit, int weekdays) {
        Calendar afterCal = Calendar.getInstance();
        afterCal.setTimeInMillis(startMillis);
        Calendar recurCal = Calendar.getInstance();
        recurCal.setTimeInMillis(targetMillis);
        // The comparison is strict, so a target equal to the start takes the second switch.
        if (recurCal.getTimeInMillis() > startMillis) {
            switch (eventRepeatUnit) {
                case REPEAT_EVERY_DAY:
                    // Example: start on day 0 at 09:00, target on day 3 at 12:00, interval 2; day
                    // 2 at 09:00 is still before the target, so day 4 at 09:00 is returned. The
                    // time of day stays that of the start.
                    while (afterCal.getTimeInMillis() < recurCal.getTimeInMillis()) {
                        afterCal.add(Calendar.DAY_OF_YEAR, interval);
                    }
                    return afterCal.getTimeInMillis();
                case REPEAT_EVERY_WEEK:
                    // Bit i of weekdays, for bits 0 through 6, selects the weekday stored at
                    // AppDefaults.weekDaysOneBased[i].
                    if (weekdays > 0) {
                        // repeat unit is weekdays
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(startMillis);

                        long shortest = Long.MAX_VALUE;
                        for (int i = 0; i < 7; i++) {
                            boolean use = (((1 << i) & weekdays) > 0);

                            if (use) {
                                cal.setTimeInMillis(startMillis);
                                // Setting DAY_OF_WEEK moves within the start's calendar week and
                                // can land before startMillis; the loop then adds interval weeks
                                // until the candidate reaches the target, and the smallest
                                // candidate over all selected days is kept.
                                cal.set(Calendar.DAY_OF_WEEK, AppDefaults.weekDaysOneBased[i]);

                                while (cal.getTimeInMillis() < recurCal.getTimeInMillis()) {
                                    cal.add(Calendar.WEEK_OF_MONTH, interval);
                                }

                                if (cal.getTimeInMillis() < shortest) {
                                    shortest = cal.getTimeInMillis();
                                }
                            }
                        }
                        // If weekdays has bits set only above bit 6, no day is used and
                        // Long.MAX_VALUE is returned.
                        return shortest;
                    } else {
                        // Without a mask, each step is interval times seven calendar days from the
                        // start.
                        while (afterCal.getTimeInMillis() < recurCal.getTimeInMillis()) {
                            afterCal.add(Calendar.DAY_OF_YEAR, interval * 7);
                        }
                        return afterCal.getTimeInMillis();
                    }
                case REPEAT_EVERY_MONTH:
                    // dateMonth keeps the start's day of month so that a short month does not
                    // shift later occurrences. Each step adds interval months and clamps the day
                    // to that month's length, and the loop also continues while the month is too
                    // short for dateMonth. Example: start on day 31, interval 1, target in a
                    // following 30-day month; that month clamps to 30, is skipped because 31 does
                    // not fit, and the next 31-day month is returned on day 31.
                    int dateMonth = afterCal.get(Calendar.DATE);
                    while (dateMonth > afterCal.getActualMaximum(Calendar.DATE)
                            || afterCal.getTimeInMillis() < recurCal.getTimeInMillis()) {
                        afterCal.add(Calendar.MONTH, interval);
                        afterCal.set(Calendar.DATE, Math.min(dateMonth, afterCal.getActualMaximum(Calendar.DATE)));
                    }
                    // After the loop the current month can hold dateMonth, so restoring it cannot
                    // roll over into the next month.
                    afterCal.set(Calendar.DATE, dateMonth);
                    return afterCal.getTimeInMillis();
                case REPEAT_EVERY_YEAR:
                    // avoid events to occur creating consecutive concurrent duplicates
                    // when start date is February, 29.
                    boolean leapYear = afterCal.getMaximum(Calendar.DAY_OF_YEAR) > 365;

                    if (leapYear && afterCal.get(Calendar.MONTH) == 1 && afterCal.get(Calendar.DAY_OF_MONTH) == 29) {
                        // remember the event repeats every four years, not every year
                        interval = (int) Math.ceil(interval / 4.0) * 4;
                    }
                    // Steps whole years from the start until the target is reached, keeping the
                    // start's time of day.
                    while (afterCal.getTimeInMillis() < recurCal.getTimeInMillis()) {
                        afterCal.add(Calendar.YEAR, interval);
                    }
                    return afterCal.getTimeInMillis();
            }
        } else {
            switch (eventRepeatUnit) {
                // Here the target is not after the start, so the weekday loop compares against the
                // start instead, giving the first selected weekday at or after startMillis.
                case REPEAT_EVERY_WEEK:
                    if (weekdays > 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(startMillis);

                        long shortest = Long.MAX_VALUE;
                        for (int i = 0; i < 7; i++) {
                            boolean use = (((1 << i) & weekdays) > 0);

                            if (use) {
                                cal.setTimeInMillis(startMillis);
                                cal.set(Calendar.DAY_OF_WEEK, AppDefaults.weekDaysOneBased[i]);

                                while (cal.getTimeInMillis() < afterCal.getTimeInMillis()) {
                                    cal.add(Calendar.WEEK_OF_MONTH, interval);
                                }
                                if (cal.getTimeInMillis() < shortest) {
                                    shortest = cal.getTimeInMillis();
                                }
                            }
                        }
                        // With weekdays of zero or below this block is skipped and control falls
                        // through to default, which returns startMillis.
                        return shortest;
                    }
                default:
                    return afterCal.getTimeInMillis();

            }
        }
        // Reached only when the first switch matches no case, and returns startMillis unchanged.
        return afterCal.getTimeInMillis();
    }
}
