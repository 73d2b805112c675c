/*
 * Callback that receives a JSONObject response through callbackHacerPagoDestacado.
 */
package com.velmezo.yapp.utils;

import org.json.JSONObject;

public interface RealizarCompraDestacadoListener {
    void callbackHacerPagoDestacado(JSONObject response);
}
