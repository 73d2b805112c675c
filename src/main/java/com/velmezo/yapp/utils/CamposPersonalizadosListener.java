/*
 * Receives the server's parsed JSON answers for loading custom fields, saving a transaction (two
 * variants), deleting a transaction and deleting the cart.
 */
package com.velmezo.yapp.utils;

import org.json.JSONObject;

public interface CamposPersonalizadosListener {
    void cargarCamposPersonalizados(JSONObject response);
    void callbackGuardarTransaccion(JSONObject response);
    void callbackGuardarTransaccionBac(JSONObject response);
    void callbackEliminarTransaccion(JSONObject response);
    void callbackEliminarCarrito(JSONObject response);
}
