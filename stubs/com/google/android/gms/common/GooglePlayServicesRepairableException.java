// Stand-in for Google Play services' GooglePlayServicesRepairableException (play-services-basement):
// thrown when the device's Play services app needs an update or repair by the user.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
