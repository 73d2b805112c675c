/*
 * Host-side callbacks: set the toolbar text, zoom an ImageView, and receive the JSON answer of the
 * fake-event report.
 */
package com.velmezo.yapp.utils;

import android.widget.ImageView;

import org.json.JSONObject;

public interface FragmentActivityCallback {
    void cambiarTextoToolbar(String texto);
    void zoomImage(ImageView imageView);
    void reportarEventoFalsoCallback(JSONObject response);
}
