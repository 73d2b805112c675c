/*
 * Four callbacks: three receive a JSONObject response, and contadorImpresionesCallback receives a
 * boolean.
 */
package com.velmezo.yapp.utils;

import org.json.JSONObject;

public interface RealizarCompraListener {
    void callbackRealizarCompra(JSONObject response);
    void callbackFiltrarCarrito(JSONObject response);
    void callbackHacerpago(JSONObject response);
    void contadorImpresionesCallback(boolean response);

}
