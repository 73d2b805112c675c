/*
 * Turns one JSON object into a ModuloEvento by reading each field under its own key with
 * org.json's opt getters, which do not throw on a missing key. Missing ints and longs become 0,
 * booleans false and strings empty. Missing doubles become NaN unless a default is given. The
 * values then go through the full constructor, or the method returns null.
 */
package com.velmezo.yapp.models;

import org.json.JSONObject;

public class ModuloJsonParser {

    public ModuloEvento parse (JSONObject object){

        long idModuloEntradasEvento = object.optLong("Id_Modulo_Entradas_Evento");
        String nombre = object.optString("Nombre");
        String descripcion = object.optString("Descripcion");
        int cantidadEntradas = object.optInt("Cantidad_Entradas");
        int cantidadEntradasCanjeadas = object.optInt("Cantidad_Entradas_Canjeadas");
        int cantidadEntradasDisponibles = object.optInt("Cantidad_Entradas_Disponibles");
        // Narrowed from double to float, so a price with many significant digits loses precision;
        // a missing key gives NaN.
        float costoEntrada = (float)object.optDouble("Costo_Entrada");
        String tipoCompraEntrada = object.optString("Tipo_Compra_Entrada");
        long idEvento = object.optLong("Id_Evento");
        long idBloqueEntradaEvento = object.optLong("Id_Bloque_Entrada_Evento");
        // The explicit default of 0 makes a missing fee or tax read as zero rather than NaN.
        double porcentajeYapp = object.optDouble("Porcentaje_Yapp", 0);
        double iv = object.optDouble("I_V", 0);
        boolean excento = object.optBoolean("Excento");
        String nombreBloque = object.optString("Nombre_Bloque");
        String descripcionBloque = object.optString("Descripcion_Bloque");
        String tipoPagoEvento = object.optString("Tipo_Pago_Evento");
        String idTipoMoneda = object.optString("Id_Tipo_Moneda");
        int maximoPorTransaccion = object.optInt("Maximo_Por_Transaccion");
        String mensajeEntradasAgotadas = object.optString("Mensaje_Entradas_Agotadas");
        float costoFinal = (float)object.optDouble("Costo_Final");

        // Callers must handle a null return, which this branch gives when any of the eight text
        // values is null.
        if (nombre!=null && descripcion!=null && tipoCompraEntrada!=null && nombreBloque!=null &&
                descripcionBloque!=null && tipoPagoEvento!=null && idTipoMoneda != null && mensajeEntradasAgotadas != null)
        return new ModuloEvento(idModuloEntradasEvento, nombre, descripcion, cantidadEntradas, cantidadEntradasCanjeadas, cantidadEntradasDisponibles, costoEntrada, tipoCompraEntrada, idEvento, idBloqueEntradaEvento, porcentajeYapp, iv, excento, nombreBloque, descripcionBloque, tipoPagoEvento, idTipoMoneda, maximoPorTransaccion, mensajeEntradasAgotadas, costoFinal);
        else
            return null;
    }
}
