package com.velmezo.yapp.utils;

import org.json.JSONObject;

public interface VerificarCodigoListener {
    /**
     * Each callback receives its response as a raw JSONObject.
     */
    void callbackAplicarCodigoPromocional(JSONObject response);
    void callbackVerificarCodigo(JSONObject response);
    void callbackObtenerCodigo(JSONObject response);
    void callbackObtenerEntradasCodigo(JSONObject response);
}
