/*
 * Receives a readable message when the Google API client fails to connect.
 */
package com.lanvovik.ike.components.geofence;

public interface GeofenceCallback {
    void onError(String errorMessage);
}
