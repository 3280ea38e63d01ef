// Stand-in for Google Play services' ConnectionResult (play-services-basement), which needs the
// device's Play services app: the outcome of a GoogleApiClient connection that failed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

    private final int statusCode;
    private final PendingIntent resolution;
    private final String message;

    public ConnectionResult(int statusCode, PendingIntent resolution, String message) {
        this.statusCode = statusCode;
        this.resolution = resolution;
        this.message = message;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return message;
    }

    /**
     * Whether the failure comes with an intent (the resolution) that lets the user resolve it.
     */
    public boolean hasResolution() {
        return statusCode != 0 && resolution != null;
    }

    /**
     * Starts the resolution, whose result comes back to the activity with requestCode.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
