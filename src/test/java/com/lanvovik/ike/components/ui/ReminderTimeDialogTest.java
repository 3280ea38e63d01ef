/*
 * Drives ReminderTimeDialog through its spinners and save button. It checks the unit labels the
 * dialog lists, its subtitle text, when the time-of-day section is shown, and the four values it
 * passes to its listener. show() builds and shows a dialog that writes the listener's arguments
 * into saved. select() and save() change a spinner or press the positive button and then idle the
 * main looper, so posted work runs before the next check. Real spinner selection is switched on
 * for the whole class and cleared afterwards, because it is a system-wide property.
 */
package com.lanvovik.ike.components.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvovik.ike.R;
import com.lanvovik.ike.data.stats.TimeReminder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTimeDialogTest {

    // Robolectric's own spinners call the selection listener inside setSelection; real ones call
    // it after the next layout, as a device does.
    @BeforeClass
    public static void realSpinners() {
        // The property is set in a BeforeClass method so that it already holds when the activity
        // field builds its views for the first test.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void defaultSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh activity and a
     * zeroed saved array.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * saved holds amount, unit, hour and minute in the listener's order, and it stays all zeros if
     * save never reaches the listener.
     */
    private final int[] saved = new int[4];

    /**
     * amount and unit set the starting selection. hour and minute are the reminder's time of day,
     * with NO_TIME meaning none. dueHour and dueMinute are the task's due time, which the saved
     * values are compared against.
     */
    private AlertDialog show(boolean daysOnly, int amount, int unit, int hour, int minute, int dueHour, int dueMinute) {
        ReminderTimeDialog dialog = new ReminderTimeDialog(activity, 0, 0xff3366cc, daysOnly,
                amount, unit, hour, minute, dueHour, dueMinute);
        dialog.setListener(new ReminderTimeDialog.OnReminderSetListener() {
            @Override
            public void onReminderSet(int amount, int unit, int hour, int minute) {
                saved[0] = amount;
                saved[1] = unit;
                saved[2] = hour;
                saved[3] = minute;
            }
        });
        dialog.show();
        // Idling runs layout and the posted spinner callbacks, so the subtitle and the sections
        // are already set when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void select(AlertDialog dialog, int spinnerId, int position) {
        ((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
        // With real spinner selection, the listener runs only after the next layout, so the looper
        // is idled before the caller reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] units(AlertDialog dialog) {
        Spinner spinner = (Spinner) dialog.findViewById(R.id.units_spinner);
        String[] labels = new String[spinner.getCount()];
        for (int i = 0; i < labels.length; i++) {
            // The adapter items are cast to String, so the unit labels must be supplied as plain
            // strings.
            labels[i] = (String) spinner.getItemAtPosition(i);
        }
        return labels;
    }

    private static String subtitle(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_reminder_custom_subtitle)).getText().toString();
    }

    @Test
    public void eachUnitGetsItsTextAndOnlyDaysAndWeeksOfferATime() {
        AlertDialog dialog = show(false, 2, TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_MINUTES),
                TimeReminder.NO_TIME, TimeReminder.NO_TIME, 14, 30);
        View timeSection = dialog.findViewById(R.id.section_time);
        // With amount 2 all four unit labels are plural, and the subtitle names the starting unit,
        // minutes.
        assertArrayEquals(new String[]{"minutes", "hours", "days", "weeks"}, units(dialog));
        assertEquals("2 minutes before", subtitle(dialog));
        // The time-of-day section is hidden for minutes and hours and becomes visible from days
        // on.
        assertEquals(View.GONE, timeSection.getVisibility());

        select(dialog, R.id.units_spinner, 1);
        assertEquals("2 hours before", subtitle(dialog));
        assertEquals(View.GONE, timeSection.getVisibility());

        select(dialog, R.id.units_spinner, 2);
        assertEquals("2 days before", subtitle(dialog));
        assertEquals(View.VISIBLE, timeSection.getVisibility());

        select(dialog, R.id.units_spinner, 3);
        assertEquals("2 weeks before", subtitle(dialog));

        select(dialog, R.id.values_spinner, 1);
        // Position 1 of the values spinner is amount 1, so the labels turn singular and the
        // subtitle reads 1 week before.
        assertArrayEquals(new String[]{"minute", "hour", "day", "week"}, units(dialog));
        assertEquals("1 week before", subtitle(dialog));
    }

    @Test
    public void daysOnlyListsDaysAndWeeksAndKeepsItsTime() {
        AlertDialog dialog = show(true, 3, TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS),
                9, 0, 9, 0);
        // In days-only mode the unit list holds just days and weeks, so position 1 here means
        // weeks, not hours.
        assertArrayEquals(new String[]{"days", "weeks"}, units(dialog));

        select(dialog, R.id.units_spinner, 1);
        save(dialog);
        // The 9:00 time given to show() survives the change from days to weeks and is saved with
        // it.
        assertArrayEquals(new int[]{3, TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_WEEKS), 9, 0}, saved);
    }

    @Test
    public void theDueTimeOrAZeroAmountIsSavedAsWhenDue() {
        int days = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS);
        AlertDialog dialog = show(false, 1, days, 14, 30, 14, 30);
        save(dialog);
        // The chosen time of 14:30 equals the due time, so it is saved as NO_TIME while the amount
        // of 1 and the unit of days are kept.
        assertArrayEquals(new int[]{1, days, TimeReminder.NO_TIME, TimeReminder.NO_TIME}, saved);

        dialog = show(false, 2, days, 9, 0, 14, 30);
        // Position 0 of the values spinner is amount 0. The subtitle shows it as the when-due
        // text, and saving it stores NO_TIME even though 9:00 was set.
        select(dialog, R.id.values_spinner, 0);
        assertEquals(activity.getString(R.string.time_reminder_when_due), subtitle(dialog));
        save(dialog);
        assertArrayEquals(new int[]{0, days, TimeReminder.NO_TIME, TimeReminder.NO_TIME}, saved);
    }

    @Test
    public void hoursOrMinutesDropTheTimeOfDay() {
        int hours = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_HOURS);
        AlertDialog dialog = show(false, 2, TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS),
                9, 0, 14, 30);
        // The hours value doubles as a spinner position. With daysOnly false the list starts at
        // minutes, and position 1 is hours, as the first test shows, so the position and the
        // stored unit value agree.
        select(dialog, R.id.units_spinner, hours);
        save(dialog);
        // Moving from days to hours drops the 9:00 time of day, so both hour and minute come back
        // as NO_TIME.
        assertArrayEquals(new int[]{2, hours, TimeReminder.NO_TIME, TimeReminder.NO_TIME}, saved);
    }
}
