/*
 * Builds an alert dialog for picking a reminder offset, an amount from one spinner and a unit from
 * a second, and, for day or week offsets, a time of day through a nested time picker. The
 * constructor wires everything up and keeps the current choice in fields that the spinner
 * listeners, the picker callbacks and the Save button all read and write; show() then displays the
 * prebuilt dialog. In daysOnly mode the only units are days and weeks and the time section is
 * always shown; otherwise there are four units, and a time equal to the due time is stored as
 * NO_TIME. Save passes the final amount, unit, hour and minute to the listener set through
 * setListener.
 */
package com.lanvovik.ike.components.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderTimeDialog {

    /**
     * Called on Save; hour and minute arrive as TimeReminder.NO_TIME when no separate time of day
     * applies.
     */
    public interface OnReminderSetListener {
        void onReminderSet(int amount, int unit, int hour, int minute);
    }

    private Activity activity;
    private int theme;
    private int accentColor;
    private int amount, unit;
    private int hour, minute;
    /**
     * The task's due time; outside daysOnly mode a picked time equal to it is treated as no time
     * at all.
     */
    private int dueHour, dueMinute;
    private int initialHour, initialMinute;
    /**
     * timeHandled lets each time picker apply at most one result.
     */
    private boolean daysOnly, timeHandled;

    private Calendar calendar;
    private AlertDialog dialog;
    private View timeSection;

    private OnReminderSetListener listener;

    public ReminderTimeDialog(
            Activity activity, int theme, int accentColor, boolean daysOnly,
            final int amount, final int unit,
            final int initialHour, final int initialMinute,
            final int dueHour, final int dueMinute) {
        this.activity = activity;
        this.theme = theme;
        this.accentColor = accentColor;
        this.amount = amount;
        this.unit = unit;
        this.initialHour = initialHour;
        this.initialMinute = initialMinute;
        this.dueHour = dueHour;
        this.dueMinute = dueMinute;
        this.hour = initialHour;
        this.minute = initialMinute;
        this.daysOnly = daysOnly;

        LayoutInflater inflater = activity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_reminder_time, null);
        View titleView = inflater.inflate(R.layout.dialog_reminder_time_title, null);
        final TextView subtitleText = (TextView) titleView.findViewById(R.id.dialog_reminder_custom_subtitle);
        final TextView timeText = (TextView) contentView.findViewById(R.id.time_text);

        titleView.setBackgroundColor(accentColor);
        TextView beforeText = (TextView) contentView.findViewById(R.id.text_before);
        beforeText.setTextColor(accentColor);
        TextView timeSectionText = (TextView) contentView.findViewById(R.id.text_time);
        timeSectionText.setTextColor(accentColor);

        timeSection = contentView.findViewById(R.id.section_time);
        // Outside daysOnly mode the section starts hidden, and the units listener shows it only
        // for a nonzero number of days or weeks.
        timeSection.setVisibility(daysOnly ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(contentView);
        builder.setCustomTitle(titleView);
        builder.setPositiveButton(R.string.str_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    if (!daysOnly) {
                        // Picking exactly the due time means the same as "when due", so it is
                        // saved as NO_TIME; e.g. a due time of 17:30 and a picked time of 17:30
                        // give NO_TIME, NO_TIME.
                        if (hour == ReminderTimeDialog.this.dueHour && minute == ReminderTimeDialog.this.dueMinute) {
                            hour = TimeReminder.NO_TIME;
                            minute = TimeReminder.NO_TIME;
                        }
                    }
                    listener.onReminderSet(ReminderTimeDialog.this.amount, ReminderTimeDialog.this.unit, hour, minute);
                }
                // The dialog closes even when no listener is set, and then nothing is reported.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        final Spinner valuesSpinner = (Spinner) contentView.findViewById(R.id.values_spinner);
        ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, AppDefaults.minuteOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        valuesSpinner.setAdapter(dataAdapter);

        final Spinner unitsSpinner = (Spinner) contentView.findViewById(R.id.units_spinner);
        valuesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Outside daysOnly mode an amount of 0 clears the time. The unit adapter is
                // rebuilt so that its labels take the plural form for the new count, and the
                // current unit position is kept.
                final int newCount = (int) parent.getSelectedItem();
                final int currentUnit = unitsSpinner.getSelectedItemPosition();
                ReminderTimeDialog.this.amount = newCount;
                if (!daysOnly) {
                    if (ReminderTimeDialog.this.amount == 0) {
                        hour = TimeReminder.NO_TIME;
                        minute = TimeReminder.NO_TIME;
                    }
                }
                updateUnitSpinner(unitsSpinner, newCount, currentUnit);

                String description = TimeReminder.formatDescription(activity, ReminderTimeDialog.this.amount, ReminderTimeDialog.this.unit, hour, minute);
                subtitleText.setText(description);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // In daysOnly mode positions 0 and 1 map to the day and week unit values.
                // Otherwise the position is stored as the unit value itself, so the order minutes,
                // hours, days, weeks built in updateUnitSpinner has to match the unit values.
                if (daysOnly) {
                    if (position == 0) {
                        ReminderTimeDialog.this.unit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS);
                    } else if (position == 1) {
                        ReminderTimeDialog.this.unit = TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_WEEKS);
                    }
                } else {
                    ReminderTimeDialog.this.unit = position;
                }
                if (!daysOnly) {
                    // The time section applies only to a positive amount of days or weeks. E.g. 2
                    // hours hides it and drops any time, while 1 day shows it with the picked time
                    // or with "when due".
                    if (ReminderTimeDialog.this.amount > 0 && ReminderTimeDialog.this.unit >= TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS)) {
                        timeSection.setVisibility(View.VISIBLE);
                        if (hour != TimeReminder.NO_TIME && minute != TimeReminder.NO_TIME) {
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            String time = DateFormat.getTimeFormat(activity).format(new Date(calendar.getTimeInMillis()));
                            timeText.setText(time);
                        } else {
                            timeText.setText(activity.getResources().getString(R.string.time_reminder_when_due));
                        }
                    } else {
                        // A hidden time section carries no time of day.
                        timeSection.setVisibility(View.GONE);
                        hour = TimeReminder.NO_TIME;
                        minute = TimeReminder.NO_TIME;
                    }
                }
                // The subtitle is refreshed on every unit change, in both modes.
                String description = TimeReminder.formatDescription(activity, ReminderTimeDialog.this.amount, ReminderTimeDialog.this.unit, hour, minute);
                subtitleText.setText(description);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // The amount is used directly as a position in the options list; updateUnitSpinner then
        // builds the unit list and selects the current unit.
        valuesSpinner.setSelection(amount);
        updateUnitSpinner(unitsSpinner, amount, unit);

        // The units listener writes hour and minute into this calendar, so it must exist before
        // that listener first runs. Seconds and milliseconds are zeroed so that only hour and
        // minute vary.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (hour != TimeReminder.NO_TIME && minute != TimeReminder.NO_TIME) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            timeText.setText(DateFormat.getTimeFormat(activity).format(new Date(calendar.getTimeInMillis())));
        } else {
            timeText.setText(activity.getResources().getString(R.string.time_reminder_when_due));
        }

        View addTimePanel = contentView.findViewById(R.id.btn_time);
        addTimePanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens on the chosen time, else on the due time, else at 9:00. E.g.
                // with no time chosen and a due time of 17:30 it opens at 17:30; with neither set
                // it opens at 9:00.
                int dialogHour = hour == TimeReminder.NO_TIME ? ReminderTimeDialog.this.dueHour : hour;
                int dialogMinute = minute == TimeReminder.NO_TIME ? ReminderTimeDialog.this.dueMinute : minute;
                if (dialogHour == TimeReminder.NO_TIME && dialogMinute == TimeReminder.NO_TIME) {
                    dialogHour = 9;
                    dialogMinute = 0;
                }
                // Reset for each new picker so that its first onTimeSet is applied; later calls,
                // and any call after the neutral button, are ignored.
                timeHandled = false;
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        activity, theme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        if (!timeHandled) {
                            hour = hourOfDay;
                            minute = minuteOfHour;
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minuteOfHour);
                            if (!daysOnly) {
                                // The same rule as on Save: a time equal to the due time collapses
                                // to NO_TIME.
                                if (hour == ReminderTimeDialog.this.dueHour && minute == ReminderTimeDialog.this.dueMinute) {
                                    hour = TimeReminder.NO_TIME;
                                    minute = TimeReminder.NO_TIME;
                                }
                            }

                            // This is the same view as timeText.
                            TextView timeView = (TextView) contentView.findViewById(R.id.time_text);
                            if (hour != TimeReminder.NO_TIME && minute != TimeReminder.NO_TIME) {
                                String time = DateFormat.getTimeFormat(activity).format(new Date(calendar.getTimeInMillis()));
                                timeView.setText(time);
                            } else {
                                timeView.setText(R.string.time_reminder_when_due);
                            }

                            String description = TimeReminder.formatDescription(activity, ReminderTimeDialog.this.amount, ReminderTimeDialog.this.unit, hour, minute);
                            subtitleText.setText(description);

                            timeHandled = true;
                        }
                    }
                }, dialogHour, dialogMinute, DateFormat.is24HourFormat(activity));
                // The neutral "when due" button is offered only outside daysOnly mode. It clears
                // the time and marks the picker handled, so a following onTimeSet cannot overwrite
                // the cleared time.
                if (!daysOnly) {
                    timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.time_reminder_when_due), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            timeHandled = true;

                            hour = TimeReminder.NO_TIME;
                            minute = TimeReminder.NO_TIME;

                            String description = TimeReminder.formatDescription(activity, ReminderTimeDialog.this.amount, ReminderTimeDialog.this.unit, hour, minute);
                            subtitleText.setText(description);
                            timeText.setText(activity.getResources().getString(R.string.time_reminder_when_due));
                        }
                    });
                }
                timePickerDialog.setTitle("");
                timePickerDialog.show();
            }
        });

        // The dialog is built only here; show() displays it later.
        dialog = builder.create();
    }

    /**
     * Rebuilds the unit adapter on each call so that the labels use the plural form for amount,
     * then selects a position derived from unit. In daysOnly mode the day and week unit values map
     * to positions 0 and 1, and any other value is used as a position unchanged. Otherwise the
     * unit value is itself the position.
     */
    private void updateUnitSpinner(Spinner unitSpinner, int amount, int unit) {
        List<String> unitSpinnerArray = new ArrayList<>();
        int unitSelection;
        if (daysOnly) {
            unitSpinnerArray.add(activity.getResources().getQuantityString(R.plurals.time_unit_days, amount));
            unitSpinnerArray.add(activity.getResources().getQuantityString(R.plurals.time_unit_weeks, amount));
            if (unit == TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_DAYS)) {
                unitSelection = 0;
            } else if (unit == TimeReminder.TimeUnit.toValue(TimeReminder.TimeUnit.TIME_UNIT_WEEKS)) {
                unitSelection = 1;
            } else {
                unitSelection = unit;
            }
        } else {
            unitSpinnerArray.add(activity.getResources().getQuantityString(R.plurals.time_unit_minutes, amount));
            unitSpinnerArray.add(activity.getResources().getQuantityString(R.plurals.time_unit_hours, amount));
            unitSpinnerArray.add(activity.getResources().getQuantityString(R.plurals.time_unit_days, amount));
            unitSpinnerArray.add(activity.getResources().getQuantityString(R.plurals.time_unit_weeks, amount));
            unitSelection = unit;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, unitSpinnerArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(dataAdapter);

        // A new adapter followed by a selection can fire the units listener, which reruns its
        // visibility and subtitle logic.
        unitSpinner.setSelection(unitSelection);
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }

    /**
     * Save reports only to the listener set here.
     */
    public void setListener(OnReminderSetListener listener) {
        this.listener = listener;
    }
}
