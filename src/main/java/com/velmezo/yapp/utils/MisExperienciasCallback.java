/*
 * Callback that hands an implementer a JSONObject response through cargarEventosUsuario.
 */
package com.velmezo.yapp.utils;

import org.json.JSONObject;

public interface MisExperienciasCallback {
    void cargarEventosUsuario(JSONObject response);
}
