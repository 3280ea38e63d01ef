// Stand-in for Google Play services' Status (play-services-basement): the outcome of a Play services
// call, as a status code (0 is success; GeofenceStatusCodes lists the geofencing errors).
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
