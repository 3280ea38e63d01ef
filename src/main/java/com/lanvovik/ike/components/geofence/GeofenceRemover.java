/*
 * Collects geofence request ids and removes them from Google Play Services in one request. Callers
 * queue ids with queueRemoval, then call commit, which builds and connects a new GoogleApiClient.
 * onConnected sends the whole pendingIds list, and the result callback clears the list only on
 * success. The client is disconnected whether the request succeeds or fails. Connection failure
 * and suspension are ignored, so the ids stay queued until commit is called again.
 */
package com.lanvovik.ike.components.geofence;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes queued geofences from Google Play Services.
 */
public class GeofenceRemover implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public GeofenceRemover(Context context) {
        this.context = context;
    }

    /**
     * With nothing queued, no client is built or connected. Each call otherwise replaces the
     * client field with a new one.
     */
    public void commit() {
        if (pendingIds.size() > 0) {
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

    public void queueRemoval(long id) {
        // Reminder id 42 becomes "42", the same form used as the request id when the geofence was
        // added, so the ids match.
        pendingIds.add(String.valueOf(id));
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "connected");
        (LocationServices.GeofencingApi.removeGeofences(client, pendingIds)).setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    Log.d(TAG, "Geofence removed");
                    // The list is cleared only on success; on error the ids remain for a later
                    // commit.
                    pendingIds.clear();
                } else {
                    // Get the status code for the error and log it using a user-friendly message.
                    String errorMessage = GeofenceErrors.getErrorMessage(context, status.getStatusCode());
                    Log.e(TAG, errorMessage);
                }
                // The client exists for this one request, so it is disconnected after any result.
                client.disconnect();
            }
        });
    }


    /**
     * Nothing is logged or reported here, and the queued ids are kept.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    // app context, needed for geofence registration / removal
    private Context context;

    private static String
            TAG = GeofenceRemover.class.toString();
    // list of geofences to remove
    List<String> pendingIds = new ArrayList<String>();

    protected GoogleApiClient client;
}
