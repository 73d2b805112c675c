/*
 * Cart-flow callbacks: a cost change for a ModuloEvento with a count and a direction, two boolean
 * results, and JSON answers for loading modules and for saving or deleting transactions and the
 * cart.
 */
package com.velmezo.yapp.utils;

import com.velmezo.yapp.models.ModuloEvento;

import org.json.JSONObject;

public interface CarritoCallListener {
    void aumentarTotal(double costo, boolean sumar, int nro, ModuloEvento moduloEvento);
    void cargarModulos(JSONObject response);
    void verificarModulosEventos(boolean puede);
    void obtenerCamposPersonalizadosEventos(boolean tieneCampos);
    void callbackGuardarTransaccion(JSONObject response);
    void callbackGuardarTransaccionBac(JSONObject response);
    void callbackEliminarTransaccion(JSONObject response);
    void callbackEliminarCarrito(JSONObject response);
}
