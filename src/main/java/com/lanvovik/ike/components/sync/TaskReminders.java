package com.lanvovik.ike.components.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.alarm.AlarmScheduler;
import com.lanvovik.ike.components.geofence.GeofenceManager;
import com.lanvovik.ike.components.geofence.GeofenceRegistrar;
import com.lanvovik.ike.components.geofence.GeofenceRemover;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.data.stats.TimeReminder;

import java.util.List;

/**
 * This class posts reminders for a given list of tasks based
 * on their due times and location triggers.
 */
public class TaskReminders {

    /**
     * Schedules the reminders for the given task
     *
     * @param context the context to use
     * @param taskDatabase the database for accessing tasks / reminders
     * @param task the task being scheduled
     */
    public static void scheduleReminders(Context context, TaskDatabase taskDatabase, Task task) {

        // loop over the reminders and schedule them
        if (task.getLocationReminderCount() > 0) {

            // The geofence distance and time preferences are read for each reminder but apply to
            // every geofence queued in this call.
            PreferenceStore preferenceStore = new PreferenceStore(context);

            List<LocationReminder> reminders = taskDatabase.getLocationRemindersForTask(task.getId());

            // A new registrar per call; it builds its own client and registers only if at least
            // one geofence was queued.
            GeofenceRegistrar registrar = new GeofenceRegistrar(context);

            for (int i = 0; i < reminders.size(); ++i) {
                LocationReminder reminder = reminders.get(i);
                // The reminder id as a decimal string becomes the geofence request id; removal and
                // the transition service expect that form.
                registrar.addGeofence(
                        String.valueOf(reminder.getId()),
                        reminder.getLat(),
                        reminder.getLon(),
                        LocationReminder.ReminderType.fromValue(reminder.getType()),
                        preferenceStore.getGeofenceDistance(),
                        preferenceStore.getGeofenceTime()
                );
            }

            registrar.register();
        }

        // Alarms are scheduled only for a due time that is set, above 0, and still in the future;
        // a past due time schedules nothing.
        if (task.getDateDue() > 0 && task.getDateDue() > System.currentTimeMillis()) {
            List<TimeReminder> reminders = taskDatabase.getTimeRemindersForTask(task.getId());
            AlarmScheduler.scheduleReminders(context, task.getId(), task.getDateDue(), reminders);
        }
    }


    /**
     * Cancels the posted notification of the task and removes its reminders,
     * using the given geofence manager for the location reminders
     */
    public static void refreshReminders(
            Context context,
            TaskDatabase taskDatabase,
            GeofenceManager geofenceManager,
            Task task
            ) {

        // cancel any notifications that are already posted for this task
        int notificationId = (int) task.getId();
        // The notification id is the task id cast to int, the same id the transition service posts
        // under, so this removes that notification.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        // remove the geofences
        if (task.getLocationReminderCount() > 0) {
            List<LocationReminder> reminders = taskDatabase.getLocationRemindersForTask(task.getId());

            // If the manager's client is not connected, unregisterGeofences only starts the
            // connection; the removal then runs from onConnected, which also registers any
            // geofences the manager has queued.
            geofenceManager.queueRemovals(reminders);
            geofenceManager.unregisterGeofences();
        }

        // cancel the time reminders
        if (task.getTimeReminderCount() > 0) {
            List<TimeReminder> reminders = taskDatabase.getTimeRemindersForTask(task.getId());
            AlarmScheduler.cancelReminders(context, task.getId(), reminders);
        }
    }

    /**
     * Sends a broadcast to update the task list
     *
     * @param className the class name put into the broadcast
     */
    public static void sendTaskListUpdate(
            Context context,
            String className,
            long taskId,
            long listId,
            int quadrant,
            String updateAction
    ) {
        // A single task id is sent as a one-element array, so both overloads fill the same extra.
        TaskReminders.sendTaskListUpdate(context, className, new long[]{taskId}, listId, quadrant, updateAction);
    }


    /**
     * Sends a broadcast to update the task list
     *
     * @param className the class name put into the broadcast
     */
    public static void sendTaskListUpdate(
            Context context,
            String className,
            long[] taskIds,
            long listId,
            int quadrant,
            String updateAction
    ) {
        // Every extra is always set, so each broadcast carries the action, class name, list id,
        // quadrant and the id array.
        Intent intent = new Intent("com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
        intent.setAction("com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
        intent.putExtra("com.lanvovik.ike.broadcast.extra.UPDATE_ACTION", updateAction);
        intent.putExtra("com.lanvovik.ike.broadcast.extra.CLASS", className);
        intent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", listId);
        intent.putExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", quadrant);
        intent.putExtra("com.lanvovik.ike.broadcast.extra.TASKS", taskIds);

        context.sendBroadcast(intent);
    }


    /**
     * Adds a geofence for each reminder in the list.
     */
    public static void addGeofences(Context context, List<LocationReminder> reminders)
    {
        // add the new geofence
        if (reminders.size() > 0) {

            // Same queuing as scheduleReminders, for reminders supplied by the caller; an empty
            // list creates no registrar.
            PreferenceStore preferenceStore = new PreferenceStore(context);

            GeofenceRegistrar registrar = new GeofenceRegistrar(context);

            for (int i = 0; i < reminders.size(); ++i) {
                LocationReminder reminder = reminders.get(i);
                registrar.addGeofence(
                        String.valueOf(reminder.getId()),
                        reminder.getLat(),
                        reminder.getLon(),
                        LocationReminder.ReminderType.fromValue(reminder.getType()),
                        preferenceStore.getGeofenceDistance(),
                        preferenceStore.getGeofenceTime()
                );
            }

            registrar.register();
        }
    }


    /**
     * Cancels the posted notification of the task and removes its geofences and time reminders
     */
    public static void cancelReminders(
            Context context,
            TaskDatabase taskDatabase,
            Task task
    ) {

        // cancel any notifications that are already posted for this task
        int notificationId = (int) task.getId();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        // remove the geofences
        if (task.getLocationReminderCount() > 0) {
            // Uses a standalone remover with its own client; ids are queued as numbers and turned
            // into the same string form used when registering.
            GeofenceRemover remover = new GeofenceRemover(context);

            List<LocationReminder> reminders = taskDatabase.getLocationRemindersForTask(task.getId());

            for (int i = 0; i < reminders.size(); ++i) {
                LocationReminder reminder = reminders.get(i);
                remover.queueRemoval(reminder.getId());
            }

            remover.commit();
        }

        // cancel the time reminders
        if (task.getTimeReminderCount() > 0) {
            List<TimeReminder> reminders = taskDatabase.getTimeRemindersForTask(task.getId());
            AlarmScheduler.cancelReminders(context, task.getId(), reminders);
        }
    }


    /**
     * Removes the geofence of each reminder in the list.
     */
    public static void removeGeofences(Context context, List<LocationReminder> reminders) {

        // remove the geofences
        if (reminders.size() > 0) {
            GeofenceRemover remover = new GeofenceRemover(context);

            for (int i = 0; i < reminders.size(); ++i) {
                LocationReminder reminder = reminders.get(i);
                remover.queueRemoval(reminder.getId());
            }

            remover.commit();
        }
    }


    /**
     * Removes the reminders of a completed task, otherwise registers them again
     */
    public static void updateReminders(
            Context context,
            TaskDatabase database,
            GeofenceManager geofenceManager,
            Task task
    ) {

        // cancel any notifications that are already posted for this task if completed
        if (task.isCompleted()) {
            // The posted notification is removed only for a completed task; an open task keeps it.
            int notificationId = (int) task.getId();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }

        if (task.getLocationReminderCount() > 0) {
            List<LocationReminder> reminders = database.getLocationRemindersForTask(task.getId());

            if (task.isCompleted()) {
                geofenceManager.queueRemovals(reminders);
                geofenceManager.unregisterGeofences();
            } else {
                // An open task queues all its location reminders again; registration starts the
                // manager's connection if needed.
                geofenceManager.addGeofences(reminders);
                geofenceManager.registerGeofences();
            }
        }

        if (task.getTimeReminderCount() > 0) {
            List<TimeReminder> reminders = database.getTimeRemindersForTask(task.getId());

            if (task.isCompleted()) {
                AlarmScheduler.cancelReminders(context, task.getId(), reminders);
            } else {
                // check to see if reminder is already in the past
                if (task.getDateDue() > System.currentTimeMillis()) {
                    AlarmScheduler.scheduleReminders(context, task.getId(), task.getDateDue(), reminders);
                }
            }
        }
    }
}
