package com.lanvovik.ike.components.alarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.l;

import com.google.android.gms.location.d;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.List;

public class AlarmBootReceiver extends l {
    private static final String locationClassName = d.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskDatabase taskHelper = new TaskDatabase(context);
        List<Task> tasks = taskHelper.getTasks();

        // Reschedules reminders for every stored task. The scheduler skips tasks with no due date
        // (zero or below) and reminders whose time has already passed.
        for (int i=0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            List<TimeReminder> reminders = taskHelper.getReminders(task.getId());
            AlarmScheduler.scheduleReminders(context, task.getId(), task.getDueDateTime(), reminders);
        }
    }
}
