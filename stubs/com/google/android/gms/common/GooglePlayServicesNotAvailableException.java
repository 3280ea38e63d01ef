// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (play-services-basement):
// thrown when the device has no usable Play services app.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
