/*
 * Re-registers geofences for every task with location reminders when its broadcast arrives. It
 * queues one geofence per reminder of each such task, then calls registerGeofences. The new client
 * is not yet connected, so that call only connects, and the manager's onConnected then runs
 * refresh to send the queue.
 */
package com.lanvovik.ike.components.geofence;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.Geofence;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;

import java.util.List;

public class GeofenceBootReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = Geofence.class.getName();
    @Override
    public void onReceive(Context context, Intent intent) {

        GeofenceManager geofenceManager = new GeofenceManager();
        // With a null callback, connection failures are only logged.
        geofenceManager.initialize(context, null);

        // Get all tasks with reminders
        TaskDatabase database = new TaskDatabase(context);
        List<Task> tasks = database.getTasksWithLocationReminders();

        // Add reminders to geofence manager
        for (int i = 0; i < tasks.size(); ++ i) {
            List<LocationReminder> reminders = database.getLocationRemindersForTask(tasks.get(i).getId());
            geofenceManager.addGeofences(reminders);
        }

        // Add the geofences :-)
        if (tasks.size() > 0) {
            // With no tasks, nothing is queued and no client connection is started.
            geofenceManager.registerGeofences();
        }
    }
}
