// Stand-in for Google Places' PlaceAutocomplete: the place picker is Google's service and is not
// rebuilt. build() gives an Intent with ACTION that nothing in the app answers; whoever answers
// (a test) returns resultIntent(name, latLng), which getPlace() reads back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;
    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";
    private static final String EXTRA_NAME = "place_name";
    private static final String EXTRA_LAT = "place_lat";
    private static final String EXTRA_LNG = "place_lng";

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * build() ignores the activity and never throws the two declared Google Play services
         * exceptions; the real builder throws them when Google Play services are missing or need
         * an update or repair.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION).putExtra("mode", mode);
        }
    }

    public static Intent resultIntent(CharSequence name, LatLng latLng) {
        return new Intent().putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_LAT, latLng.latitude).putExtra(EXTRA_LNG, latLng.longitude);
    }

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAT)) {
            return null;
        }
        final CharSequence name = intent.getCharSequenceExtra(EXTRA_NAME);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
