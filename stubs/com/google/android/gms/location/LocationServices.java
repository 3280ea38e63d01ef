// Stand-in for Google Play services' LocationServices (play-services-location), whose geofences are
// watched by the device's Play services app. The stand-in keeps the added geofences, each with the
// PendingIntent that its transitions go to, and removes them by request id; nothing here watches the
// location, so a transition is delivered by sending that intent with the extras that
// GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    public static final Api<Void> API = new Api<Void>("LocationServices.API");

    /**
     * The added geofences and the PendingIntent of each, by request id, as Play services keeps
     * them; an id added again replaces the earlier one.
     */
    static final Map<String, Geofence> geofences =
            Collections.synchronizedMap(new LinkedHashMap<String, Geofence>());
    static final Map<String, PendingIntent> pendingIntents =
            Collections.synchronizedMap(new LinkedHashMap<String, PendingIntent>());

    // status code of Play services' CommonStatusCodes.SUCCESS
    private static final int STATUS_SUCCESS = 0;

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {

        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                  PendingIntent pendingIntent) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                pendingIntents.put(geofence.getRequestId(), pendingIntent);
            }
            return new PendingResult<Status>(new Status(STATUS_SUCCESS));
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            for (String id : geofenceRequestIds) {
                geofences.remove(id);
                pendingIntents.remove(id);
            }
            return new PendingResult<Status>(new Status(STATUS_SUCCESS));
        }
    };

    private LocationServices() {
    }
}
