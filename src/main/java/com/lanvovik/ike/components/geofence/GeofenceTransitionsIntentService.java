package com.lanvovik.ike.components.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.notification.CancelNotificationActivity;
import com.lanvovik.ike.components.notification.CompleteNotificationActivity;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;
import com.lanvovik.ike.tasklist.TaskListActivity;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */
public class GeofenceTransitionsIntentService extends IntentService {


    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when the geofences are added
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the service's worker thread, after onCreate has set up taskDatabase and
        // preferences.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // First, check for errors
        if (geofencingEvent.hasError()) {
            // Get the error code
            int errorCode = geofencingEvent.getErrorCode();
            // Log the error
            String errorMessage = GeofenceErrors.getErrorMessage(this, errorCode);
            Log.e(TAG, errorMessage);

        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                String geofenceTransitionDetails = buildTransitionMessage(
                        this,
                        geofenceTransition,
                        triggeringGeofences
                );

                // send notification
                sendTransitionNotifications(triggeringGeofences);

                // submit the notification details
                Log.i(TAG, geofenceTransitionDetails);

            } else {
                // Log the error.
                Log.e(TAG, getString(R.string.geofence_transition_invalid_type, geofenceTransition));
            }
        }
    }


    /**
     * Returns the theme color of the list for the given quadrant type
     */
    private int getQuadrantColor(int type, long listId) {
        ListInfo list = listRepository.findById(listId);

        // Keep color settings to match App theme settings
        QuadrantColors colors = new ThemeManager(this, list.getTheme(), preferences).getSelected();
        // Quadrant types 0 to 3 select upper left, upper right, lower left and lower right; any
        // other value yields color 0.
        int result = 0;
        switch (type) {
            case 0:
                result = colors.getUpperLeftColor();
                break;

            case 1:
                result = colors.getUpperRightColor();
                break;

            case 2:
                result = colors.getLowerLeftColor();
                break;

            case 3:
                result = colors.getLowerRightColor();
                break;
        }
        return result;
    }


    /**
     * Returns the label for the given transition type
     */
    private String getTransitionLabel(int transition) {

        String action = "";

        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = getString(R.string.geofence_transition_entered);
                break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = getString(R.string.geofence_transition_exited);
                break;

            default:
                action = getString(R.string.unknown_geofence_transition);
                break;
        }

        return action;
    }


    /**
     * Builds a log message from the transition label and the ids of the triggering geofences
     */
    private String buildTransitionMessage(
            Context context,
            int geofenceTransition,
            List<Geofence> triggeringGeofences
    ) {

        String action = getTransitionLabel(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        // An empty list of triggering geofences leaves only the label followed by ": ".
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);
        return action + ": " + triggeringGeofencesIdsString;
    }


    /**
     * Static, so it is already set when the constructor passes it to super as the worker thread
     * name.
     */
    protected static final String TAG = GeofenceTransitionsIntentService.class.getName();

    private TaskDatabase taskDatabase;
    private PreferenceStore preferences;
    private ListRepository listRepository;

    /**
     * Posts a notification for the task of each triggered location reminder
     */
    private void sendTransitionNotifications(List<Geofence> geofences) {

        Context context = getApplicationContext();
        // Created on each batch of transitions; getQuadrantColor reads it.
        listRepository = new ListRepository(this);

        // loop over the reminders and display a notification for each task
        for (long reminderID: toLongArray(geofences)) {

            // Ids are parsed back to the reminder ids they were registered under.
            LocationReminder reminder = taskDatabase.getLocationReminder(reminderID);
            long taskId = taskDatabase.getTaskIdForLocationReminder(reminderID);

            Task task = taskDatabase.getTaskById(taskId);

            // A reminder whose task is not found posts nothing and the loop moves on.
            if (task == null) {
                continue;
            }

            String taskTitle = task.getTitle();

            // build message based on reminder type
            int resourceType = (reminder.getType() == LocationReminder.ReminderType.toValue(LocationReminder.ReminderType.PLACE_REMINDER_TYPE_ARRIVING))
                    ? R.string.notification_reminder_location_arrive : R.string.notification_reminder_location_leave;

            // Arriving reminders use the arrive text and every other type the leave text; the
            // string takes the place name as its only argument.
            String text = String.format(
                    context.getResources().getString(resourceType),
                    reminder.getName()
            );

            String appTitle = task.getTitle();

            // Create the main activity intent:
            Intent intentMain = new Intent(this, MainActivity.class);

            // Creates an Intent for the Activity
            Intent intentView = new Intent(this, TaskListActivity.class);

            long listID = task.getList();

            // The main activity and the task list both receive the list id, so the back stack
            // opens on the same list.
            intentMain.putExtra("com.lanvovik.ike.listid", listID);

            intentView.putExtra("com.lanvovik.ike.listid", listID);
            intentView.putExtra("com.lanvovik.ike.tasktype", task.getType());
            intentView.putExtra("com.lanvovik.ike.viewid", task.getId());

            // setup the pending intent for the task
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

            taskStackBuilder.addNextIntent(intentMain);
            taskStackBuilder.addNextIntent(intentView);

            // get the pending intent now
            PendingIntent pendingIntent = taskStackBuilder.getPendingIntent((int) task.getId(), PendingIntent.FLAG_ONE_SHOT);

            // The accent color comes from the list's theme for the task's quadrant.
            int color = getQuadrantColor(task.getType(), listID);

            // complete intent
            long[] taskIDs = new long[1];
            // The complete and later actions take an id array; here it always holds just this
            // task.
            taskIDs[0] = task.getId();

            // prep notification messaging
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);

            // get notification icon
            int iconType = getNotificationIcon(task.getType());

            // The content, complete and later intents are all keyed by the task id cast to int, so
            // they stay apart from other tasks' intents.
            PendingIntent completeIntent = CompleteNotificationActivity.createPendingIntent((int) task.getId(), taskIDs, context);
            PendingIntent cancelIntent = CancelNotificationActivity.createPendingIntent((int) task.getId(), taskIDs, context);

            notifBuilder
                    .setSmallIcon(iconType)
                    .setColor(color)
                    .setCategory(Notification.CATEGORY_EVENT)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentTitle(appTitle)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setSubText(taskTitle)
                    .setWhen(System.currentTimeMillis())
                    .addAction(
                            R.drawable.ic_done_black_24dp,
                            context.getString(R.string.str_complete),
                            completeIntent
                    )
                    .addAction(
                            R.drawable.ic_touch_app_black_24dp,
                            context.getString(R.string.str_later),
                            cancelIntent
                    );

            String ringtoneURI = preferences.getNotificationsRingtone();
            // No sound is set for a null or empty ringtone preference.
            if (ringtoneURI != null && ringtoneURI.length() > 0) {
                notifBuilder.setSound(Uri.parse(ringtoneURI));
            }

            notifBuilder.setAutoCancel(true);

            NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

            // Posts the notification and sets the target to complete the activity
            Notification notification = notifBuilder.build();
            // Defaults are reset so only lights, and vibration when enabled, come from the system;
            // sound comes only from the ringtone above.
            notification.defaults = 0;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            if (preferences.isNotificationsVibrate()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // Tapping the notification dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Posted under the task id cast to int; TaskReminders cancels with the same id, and a
            // new notification for the same task replaces this one.
            mNotifyMgr.notify((int) task.getId(), notification);
        }
    }

    private int getNotificationIcon(int type) {
        // Types outside 0 to 3 fall back to the lower-left icon.
        int result = R.drawable.notification_ll_icon;
        switch(type) {
            case 0:
                result = R.drawable.notification_ul_icon;
                break;

            case 1:
                result = R.drawable.notification_ur_icon;
                break;

            case 2:
                result = R.drawable.notification_ll_icon;
                break;

            case 3:
                result = R.drawable.notification_lr_icon;
                break;
        }
        return result;
    }

    private long[] toLongArray(List<Geofence> geofences)
    {
        long[] ids = new long[geofences.size()];
        for (int i = 0; i < geofences.size(); ++i) {
            // A non-numeric id throws NumberFormatException and ends handling of the whole event;
            // ids registered by this app are decimal reminder ids.
            ids[i] = Long.parseLong(geofences.get(i).getRequestId());
        }
        return ids;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onHandleIntent and sendTransitionNotifications read both fields.
        taskDatabase = new TaskDatabase(this.getApplicationContext());
        preferences = new PreferenceStore(this);
    }
}
