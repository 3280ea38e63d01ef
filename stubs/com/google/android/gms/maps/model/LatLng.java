// Stand-in for Google Play services' LatLng (play-services-maps): a latitude and longitude in
// degrees, as Place.getLatLng gives them.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
