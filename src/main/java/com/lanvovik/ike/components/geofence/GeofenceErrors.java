/*
 * Turns geofencing status codes from Google Play Services into localized strings. These strings
 * are logged when add or remove requests or geofencing events fail.
 */
package com.lanvovik.ike.components.geofence;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.lanvovik.ike.R;

public class GeofenceErrors {

    /**
     * Returns the error string for a geofencing error code.
     */
    public static String getErrorMessage(Context context, int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            // Any other code, including success or codes added later, gets the generic
            // unknown-error string, so every code yields some message.
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }
}
