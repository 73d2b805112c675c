// Stand-in for Google Places' Place: the place picker is Google's service and is not rebuilt;
// see ui.PlaceAutocomplete.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getName();

    LatLng getLatLng();
}
