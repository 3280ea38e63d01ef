/*
 * Re-registers reminder alarms when a broadcast arrives. It reads every upcoming timed task from
 * TaskDatabase and hands each task's time reminders, with the task's due time, to
 * AlarmScheduler.scheduleReminders.
 */
package com.lanvovik.ike.components.alarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.GeofencingEvent;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.List;

public class AlarmBootReceiver extends WakefulBroadcastReceiver {
    private static final String locationClassName = GeofencingEvent.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskDatabase taskHelper = new TaskDatabase(context);
        List<Task> tasks = taskHelper.getUpcomingTimedTasks();

        // Reschedules reminders for every upcoming timed task. The scheduler skips reminders whose
        // time has already passed.
        for (int i=0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            // This is one database query per task, so n upcoming tasks cost n extra reads. An
            // empty task list schedules nothing.
            List<TimeReminder> reminders = taskHelper.getTimeRemindersForTask(task.getId());
            AlarmScheduler.scheduleReminders(context, task.getId(), task.getDateDue(), reminders);
        }
    }
}
