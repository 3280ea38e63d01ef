// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base), which needs the
// device's Play services app: the availability check's error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * A dialog that tells the user Google Play services failed with errorCode. The stand-in has no
     * store to send the user to, so requestCode starts nothing.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
