// Stand-in for Google Play services' PlacePicker (play-services-places), whose picker is an activity
// of the device's Play services app. The stand-in builds the picker's intent and reads the picked
// place from the result intent, which carries it in the EXTRA_PLACE_* extras below.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    /** The action of the picker's intent; no activity here answers it. */
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    /** String extras of the result intent: the place's id, name, address and phone number. */
    public static final String EXTRA_PLACE_ID = "selected_place_id";
    public static final String EXTRA_PLACE_NAME = "selected_place_name";
    public static final String EXTRA_PLACE_ADDRESS = "selected_place_address";
    public static final String EXTRA_PLACE_PHONE_NUMBER = "selected_place_phone_number";
    /** double extras of the result intent: the place's latitude and longitude in degrees. */
    public static final String EXTRA_PLACE_LATITUDE = "selected_place_latitude";
    public static final String EXTRA_PLACE_LONGITUDE = "selected_place_longitude";

    /**
     * The place in the picker's result intent; a text the intent lacks reads as empty.
     */
    public static Place getPlace(Context context, Intent intent) {
        final String id = intent.getStringExtra(EXTRA_PLACE_ID);
        final CharSequence name = text(intent, EXTRA_PLACE_NAME);
        final CharSequence address = text(intent, EXTRA_PLACE_ADDRESS);
        final CharSequence phoneNumber = text(intent, EXTRA_PLACE_PHONE_NUMBER);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_PLACE_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_PLACE_LONGITUDE, 0));
        return new Place() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public CharSequence getPhoneNumber() {
                return phoneNumber;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    private static CharSequence text(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value != null ? value : "";
    }

    public static class IntentBuilder {

        /**
         * The intent that starts the picker. The stand-in's Play services is always there, so
         * neither exception is thrown.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
