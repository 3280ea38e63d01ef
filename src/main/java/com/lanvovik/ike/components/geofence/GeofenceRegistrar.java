package com.lanvovik.ike.components.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.lanvovik.ike.data.stats.LocationReminder;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers queued geofences with Google Play Services.
 * Performs simple geofence registration
 */
public class GeofenceRegistrar implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    // app context, needed for geofence registration / removal
    private Context context;

    private static String
            TAG = GeofenceRegistrar.class.toString();
    // list of geofences to add
    List<Geofence> pendingGeofences = new ArrayList<Geofence>();

    protected GoogleApiClient client;

    /**
     * Nothing connects until register(); geofences queue up in the list first.
     */
    public GeofenceRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Uses a GeofencingRequest.Builder to build and return a GeofencingRequest.
     * @return the request for the queued geofences
     */
    private GeofencingRequest buildRequest() {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // trigger when already dwelling inside a geofence at registration
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(pendingGeofences);

        // Return a GeofencingRequest.
        return builder.build();
    }


    /**
     * Creates a PendingIntent linked to the the GeofenceTransitionsIntentService
     * in order to receive the callback events
     * @return the PendingIntent for the service
     */
    private PendingIntent buildPendingIntent() {
        // One request code for all, so every registration shares one PendingIntent rather than
        // adding a new one each time.
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // get a PendingIntent
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        return pendingIntent;
    }


    /**
     * Registers the queued geofences with Google Play Services
     */
    public void register() {

        // An empty queue creates no client and registers nothing; each call builds a new client,
        // and registration is sent from onConnected.
        if (pendingGeofences.size() > 0) {
            client = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            client.connect();
        }
    }




    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Without ACCESS_FINE_LOCATION granted, nothing is registered and the queued geofences
        // stay in the list.
        Log.d(TAG, "connected");

        // if permission is given, register the geofences
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationServices.GeofencingApi.addGeofences(
                    client,
                    buildRequest(),
                    buildPendingIntent()
            ).setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        // The queue is emptied only in this branch; the other branch logs the
                        // error and keeps it.
                        pendingGeofences.clear();
                    } else {
                        // Get the status code for the error and log it using a user-friendly message.
                        String errorMessage = GeofenceErrors.getErrorMessage(context, status.getStatusCode());
                        Log.e(TAG, errorMessage);
                    }
                    client.disconnect();
                }
            });
        } else {
            client.disconnect();
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Queues a geofence for the given location reminder
     */
    public void addGeofence(
            String id,
            double lat,
            double lon,
            LocationReminder.ReminderType reminderType,
            int distance,
            int duration
    ) {

        // Arriving reminders use a dwell transition and keep the preferred duration; leaving
        // reminders use exit with duration 0; any other type gets transition type 0 and duration
        // 0. The distance preference is the circle radius in meters.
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

        // Build the geofence to be added. Use an expiration duration of Geofence.NEVER_EXPIRE
        this.pendingGeofences.add(
                new Geofence.Builder()
                        .setRequestId(id)
                        .setCircularRegion(lat, lon, distance)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(transitionType)
                        .setLoiteringDelay(duration)
                        .build()
        );
    }

}
