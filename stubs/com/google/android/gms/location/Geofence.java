// Stand-in for Google Play services' Geofence (play-services-location): a circular region whose
// transitions Play services reports; built with Geofence.Builder.
package com.google.android.gms.location;

import java.util.Locale;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;
        private int loiteringDelay;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        /**
         * Unlike Play services, whose build() throws IllegalArgumentException when the id, region,
         * transition types or expiration is unset, this stub builds from whatever was set, leaving
         * other fields zero or null.
         */
        public Geofence build() {
            final String description = String.format(Locale.US,
                    "Geofence[CIRCLE id:%s transitions:%d %.6f, %.6f %.0fm, dwell=%dms, expires=%d]",
                    requestId, transitionTypes, latitude, longitude, radius, loiteringDelay,
                    expirationDuration);
            final String id = requestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return description;
                }
            };
        }
    }
}
