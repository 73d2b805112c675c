/*
 * Turns one JSON object into a CampoPersonalizado. It reads each key with the opt getters, so a
 * missing or mistyped key falls back to 0, false or an empty string instead of throwing. The JSON
 * keys mix spellings, for example id_evento, idCampoDinamico and NombreTipoCampo, and each must
 * match the server's exactly.
 */
package com.velmezo.yapp.models;

import org.json.JSONObject;

/**
 * Holds no state, so one instance can parse any number of objects.
 */
public class CampoPersonalizadoParser {

    /**
     * jsonObject must not be null, because the first opt call would then throw a
     * NullPointerException.
     */
    public CampoPersonalizado parse(JSONObject jsonObject){
        long idCampoDinamico = jsonObject.optLong("idCampoDinamico"); //ID DYNAMIC FIELD
        long idevento = jsonObject.optLong("id_evento"); //ID EVENT
        String nombrecampo = jsonObject.optString("nombre_campo"); //FIELD NAME
        String descripcioncampo = jsonObject.optString("descripcion_campo"); //FIELD DESCRIPTION
        String nombreTipoCampo = jsonObject.optString("NombreTipoCampo"); //FIELD TYPE NAME
        String tipoCampo = jsonObject.optString("TipoCampo"); //FIELD TYPE
        int idTipoCampo = jsonObject.optInt("IdTipoCampo"); //ID FIELD TYPE
        int cantidadCaracteres = jsonObject.optInt("cantidadCaracteres"); //AMOUNT CHARACTERS
        String informacionAdicional = jsonObject.optString("informacionAdicional"); //ADDITIONAL INFORMATION
        boolean obligatorio = jsonObject.optBoolean("obligatorio"); //MANDATORY
        int orden = jsonObject.optInt("orden"); //ORDER

        if(nombrecampo != null &&
                descripcioncampo != null &&
                nombreTipoCampo != null &&
                tipoCampo != null &&
                informacionAdicional != null){
            return new CampoPersonalizado(idCampoDinamico, idevento, nombrecampo, descripcioncampo, nombreTipoCampo, tipoCampo, idTipoCampo, cantidadCaracteres, informacionAdicional, obligatorio, orden);
        }else {
            // Callers must check for this null result before using the field.
            return null;
        }

    }

}
