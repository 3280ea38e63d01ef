package com.lanvovik.ike.components.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.data.stats.LocationReminder;
import com.lanvovik.ike.data.stats.TaskDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers and removes geofences through a GoogleApiClient.
 */
public class GeofenceManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    // geofences waiting to be registered
    protected ArrayList<Geofence> geofences;

    // app context, needed for geofence registration / removal
    protected Context context;

    protected GeofenceCallback callback;

    protected GoogleApiClient client;

    protected static final String TAG = GeofenceManager.class.getName();

    private boolean registered;

    /**
     * Request ids waiting for removal; they survive reset() and leave the list only after a
     * removal request is answered in the non-error branch.
     */
    List<String> pendingRemovals = new ArrayList<String>();

    // task database
    protected TaskDatabase taskDatabase;

    // pending intent instance
    private PendingIntent pendingIntent = null;


    // been initialized?
    protected boolean initialized;


    /**
     * Logs any permission failures for geofence registration
     * @param e the permission failure
     */
    private void logPermissionError(SecurityException e) {
        // Security exception
        Log.e(TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", e);
    }


    /**
     * Adds the given geofence to the remove list for the registered geofence objects
     * @param id the ID of the geofence
     */
    private void queueRemoval(String id) {
        pendingRemovals.add(id);
    }

    /**
     * Adds given location reminder to the list of geofences
     */
    private void addGeofence(
            String id,
            double lat,
            double lon,
            LocationReminder.ReminderType reminderType,
            int distance,
            int duration
    ) {

        // Same transition mapping as GeofenceRegistrar.addGeofence; keep the two in step so boot
        // registration matches per-task registration.
        int transitionType = 0;
        switch (reminderType) {
            case PLACE_REMINDER_TYPE_ARRIVING:
                transitionType = Geofence.GEOFENCE_TRANSITION_DWELL;
                break;

            case PLACE_REMINDER_TYPE_LEAVING:
                transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                duration = 0;
                break;

            default:
                duration = 0;
                break;
        }

        // Throws NullPointerException if initialize() has not run, because the list is created
        // there.
        this.geofences.add(
            new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(lat, lon, distance)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transitionType)
                    .setLoiteringDelay(duration)
                    .build()
        );
    }


    /**
     * Uses a GeofencingRequest.Builder to build and return a GeofencingRequest.
     *
     * @return  A request for monitoring the queued geofences
     */
    private GeofencingRequest buildRequest() {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // trigger when already dwelling inside a geofence at registration
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofences);

        // Return a GeofencingRequest.
        return builder.build();
    }


    /**
     * Creates a PendingIntent linked to the the GeofenceTransitionsIntentService
     * in order to receive the callback events
     *
     * @return  An PendingIntent that delivers its Intents to GeofenceTransitionsIntentService
     */
    private PendingIntent getPendingIntent() {

        // if pending intent is not null, reuse it
        if (pendingIntent != null) {
            return pendingIntent;
        }

        // otherwise, create a new pending intent
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);

        // get a PendingIntent; one request code for all, so every registration shares it
        pendingIntent = PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        return pendingIntent;
    }


    /**
     * Clears the state so the manager can be initialized again
     */
    public void reset() {
        // Queued removals and the callback are kept; initialize() must run again before any other
        // call, since context, list and client become null.
        context = null;
        taskDatabase = null;
        geofences = null;
        pendingIntent = null;
        client = null;
        initialized = false;
    }


    public GeofenceManager() {

    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
    }


    /**
     * Sets up the manager and its Google API client, only once
     */
    public void initialize(Context context, GeofenceCallback callback) {

        // Later calls are ignored, even with a different context or callback, until reset().
        if (!initialized) {

            this.context = context;
            this.taskDatabase = new TaskDatabase(this.context);
            this.geofences = new ArrayList<Geofence>();
            this.pendingIntent = null;

            // build the client
            buildClient();

            // No connection starts during initialize(), so no client callback can arrive before
            // the callback is stored.
            this.callback = callback;

            // set the initalized flag to prevent re-running
            this.initialized = true;

        }
    }

    /**
     * Calls refresh() to remove and register the queued geofences.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        // Every connection, whatever started it, runs removals first and then registration.
        this.refresh();
    }


    /**
     * Runs when the GoogleApiClient object fails to connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // notify any listeners of the failure
        if (callback != null) {
            // callback is null when initialize() got none, as at boot; then the failure is only
            // logged.
            callback.onError(result.getErrorMessage());
        }

        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }


    /**
     * Adds the geofences to the list for removal on next calls
     */
    public void queueRemovals(List<LocationReminder> reminders) {
        for (int i = 0; i < reminders.size(); ++i) {
            // Ids are queued in the same decimal form used as request ids when adding; nothing is
            // removed until unregisterGeofences or refresh runs while connected.
            queueRemoval(String.valueOf(reminders.get(i).getId()));
        }
    }


    /**
     * Builds the Google client instance for usage
     */
    protected synchronized void buildClient() {

        // build the Google API client object
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * Adds the list of new Location Reminders as entries to process
     */
    public void addGeofences(List<LocationReminder> reminders) {

        // Distance and time preferences are read for each reminder as it is queued in this call.
        PreferenceStore preferenceStore = new PreferenceStore(context);

        for (int i = 0; i < reminders.size(); ++i) {
            LocationReminder reminder = reminders.get(i);
            this.addGeofence(
                    String.valueOf(reminder.getId()),
                    reminder.getLat(),
                    reminder.getLon(),
                    LocationReminder.ReminderType.fromValue(reminder.getType()),
                    preferenceStore.getGeofenceDistance(),
                    preferenceStore.getGeofenceTime()
            );
        }
    }


    /**
     * Connects the Google API client
     */
    public void connect() {
        // Throws NullPointerException before initialize() or after reset(), since client is null
        // then.
        client.connect();
    }

    /**
     * Disconnects the Google API client, if there is one
     */
    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }

    /**
     * Removes the queued geofences, then registers the pending ones
     */
    public void refresh() {
        // Removal is issued before registration, so a fence queued both for removal and for adding
        // is registered last.
        this.unregisterGeofences();
        this.registerGeofences();
    }


    /**
     * Registers the geofences with Google Play Services
     */
    public void registerGeofences() {
        // When not connected this only starts a connection and returns; registration then happens
        // in onConnected via refresh, which also runs queued removals.
        if (!client.isConnected()) {
            this.connect();
        } else {

            // An empty queue sends no request.
            if (geofences.size() != 0) {
                // the geofences in this request; those queued while it is pending stay queued
                final List<Geofence> sent = new ArrayList<Geofence>(geofences);
                try {
                    LocationServices.GeofencingApi.addGeofences(
                            client,
                            buildRequest(),
                            getPendingIntent()
                    ).setResultCallback(new ResultCallback<Status>() {

                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                registered = !registered;
                                // The sent geofences leave the queue only in this branch; on error
                                // they are kept, so later additions are sent together with them on
                                // the next attempt.
                                geofences.removeAll(sent);
                            } else {
                                // Get the status code for the error and log it using a user-friendly message.
                                String errorMessage = GeofenceErrors.getErrorMessage(context, status.getStatusCode());
                                Log.e(TAG, errorMessage);
                            }
                        }
                    });
                } catch (SecurityException e) {
                    // A missing location permission is logged and the queue is kept.
                    logPermissionError(e);
                }

            }
        }
    }

    /**
     * unregisters the geofences with Google Play Services
     */
    public void unregisterGeofences() {
        // Same connect-first rule as registerGeofences; the removal is sent once connected.
        if (!client.isConnected()) {
            this.connect();
        } else {

            try {
                if (pendingRemovals.size() > 0) {
                    // the ids in this request; those queued while it is pending stay queued
                    final List<String> sent = new ArrayList<String>(pendingRemovals);
                    (LocationServices.GeofencingApi.removeGeofences(client, sent)).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                // The sent ids leave the queue only in this branch; on error they
                                // stay queued for the next attempt.
                                pendingRemovals.removeAll(sent);
                            } else {
                                // Get the status code for the error and log it using a user-friendly message.
                                String errorMessage = GeofenceErrors.getErrorMessage(context, status.getStatusCode());
                                Log.e(TAG, errorMessage);
                            }
                        }
                    });
                }
            } catch (SecurityException e) {
                logPermissionError(e);
            }
        }
    }



}
