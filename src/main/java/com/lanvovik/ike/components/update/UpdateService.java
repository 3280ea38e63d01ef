/*
 * Rolls overdue repeating tasks forward on the IntentService worker thread. It first stores the
 * run time in preferences. Then, for each repeating task whose due time has passed, it sets the
 * next occurrence, reschedules that task's time alarms, re-adds its geofences, and notes the
 * task's list and quadrant. Once all tasks are handled, it registers the collected geofences,
 * re-sorts each touched quadrant of each list and broadcasts each change. Last, it schedules the
 * next day's run and releases any wake lock held for the intent.
 */
package com.lanvovik.ike.components.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.alarm.AlarmScheduler;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.components.geofence.GeofenceRegistrar;
import com.lanvovik.ike.components.ui.ReminderViews;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateService extends IntentService {

    public UpdateService() {
        super("UpdateService");
    }

    /**
     * The system creates the service through the no-argument constructor; this one only sets a
     * different worker thread name.
     */
    public UpdateService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = this.getApplicationContext();
        final PreferenceStore prefs = new PreferenceStore(context);
        TaskDatabase database = new TaskDatabase(context);

        // Record the update time and move overdue tasks to their next occurrence
        long now = System.currentTimeMillis();
        // The run time is stored before any work is done, and startUpdateIfOverdue compares it
        // with the current time to decide whether a run is overdue.
        prefs.setDueUpdateServiceLastUpdated(now);
        HashMap<Long, List<Integer>> quadrantsByList = new HashMap<>();
        List<Task> tasks = database.getRepeatingTasks();
        GeofenceRegistrar geofenceRegistrar = new GeofenceRegistrar(context);
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            // Only tasks whose due time has passed are moved; all others are left as they are.
            if (task.getDateDue() < now) {
                // The new due time is derived from the task's original due date, with now as the
                // reference, together with its repeat value, mode and custom setting.
                long newDatetime = ReminderViews.nextOccurrence(task.getDateDueOriginal(), now, task.getDueRepeatValue(), AppDefaults.RepeatMode.fromCode(task.getDueRepeatUnit()), task.getDueRepeatCustom());
                task.setDateDue(newDatetime);
                database.updateTaskRow(task);

                // Reset alarms
                List<TimeReminder> reminders = database.getTimeRemindersForTask(task.getId());
                // The task's time alarms are rescheduled against its new due time.
                AlarmScheduler.scheduleReminders(context, task.getId(), task.getDateDue(), reminders);

                // Reset geofences
                List<LocationReminder> locationReminders = database.getLocationRemindersForTask(task.getId());
                for (int j = 0; j < locationReminders.size(); j++) {
                    LocationReminder locationReminder = locationReminders.get(j);
                    // Each geofence is keyed by the location reminder's id and uses the distance
                    // and time settings from preferences. Geofences are collected here and
                    // registered together after the loop.
                    geofenceRegistrar.addGeofence(String.valueOf(locationReminder.getId()), locationReminder.getLat(), locationReminder.getLon(),
                            LocationReminder.ReminderType.fromValue(locationReminder.getType()), prefs.getGeofenceDistance(), prefs.getGeofenceTime());
                }

                Long taskListId = task.getList();
                Integer quadrant = task.getType();
                // Collects each list's distinct quadrants, so a quadrant is sorted once however
                // many of its tasks moved. For example, three moved tasks in one list, all in
                // quadrant 2, give the single entry [2].
                List<Integer> quadrants = quadrantsByList.get(taskListId);
                if (quadrants == null) {
                    quadrantsByList.put(taskListId, new ArrayList<Integer>());
                    quadrantsByList.get(taskListId).add(quadrant);
                } else {
                    int index = quadrants.indexOf(quadrant);
                    if (index == -1) {
                        quadrants.add(quadrant);
                    }
                }
            }
        }
        geofenceRegistrar.register();

        // Reorder lists, if necessary
        if (quadrantsByList.size() > 0) {
            // Each collected quadrant of each touched list is re-sorted, since the moved tasks now
            // carry new due times.
            Iterator it = quadrantsByList.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Long listId = (Long) pair.getKey();
                List<Integer> quadrants = (List<Integer>) pair.getValue();
                if (quadrants != null) {
                    for (int i = 0; i < quadrants.size(); i++) {
                        Integer quadrant = quadrants.get(i);
                        database.sortTasks(quadrant, listId);
                        // One broadcast is sent per quadrant, after that quadrant is re-sorted.
                        TaskReminders.sendTaskListUpdate(this, UpdateService.class.getName(), -1L, listId, quadrant, "com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
                    }
                }
                // Entries are removed through the iterator, which drops them during iteration
                // without a ConcurrentModificationException.
                it.remove();
            }
        }

        // Schedule the next update
        UpdateAlarmScheduler.scheduleDailyAt(this, prefs.getNotificationsResetHour(), prefs.getNotificationResetMinute());

        // Release the wake lock
        UpdateReceiver.completeWakefulIntent(intent);
    }
}
