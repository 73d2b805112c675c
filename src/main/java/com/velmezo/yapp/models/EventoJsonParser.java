/*
 * Turns server JSON into Event objects, handling two input shapes. The two-argument parse reads
 * dates as epoch numbers and takes distance from an optional ranking object. The one-argument
 * parse reads dates as text through convertiFechaAMilisegundos and derives several fields itself.
 * Both run the same acceptance check and return null instead of a partly filled event. The class
 * keeps no state between calls, so one instance can be reused.
 */
package com.velmezo.yapp.models;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EventoJsonParser {
    private static final String TAG = "EventoJsonParser";

    /**
     * Each key is read with opt methods, so a missing key gives 0, false, an empty string or NaN
     * rather than an exception. Only the final check decides whether the event is rejected.
     */
    public Event parse(JSONObject jsonEvento, JSONObject jsonRankingEvento){

        if(jsonEvento == null)
            return null;

        float distanciaMetros = 0;
        // A null ranking leaves the distance at 0. A ranking object without a distance key gives
        // NaN, because optDouble returns NaN for a missing key.
        if(jsonRankingEvento != null){
            distanciaMetros = (float)jsonRankingEvento.optDouble("distance");
        }

        // Dates here are taken as numbers that are already converted. A text date would not become
        // a positive long and would be rejected by the final check.
        long objectID = jsonEvento.optLong("objectID");
        long idEvento = jsonEvento.optLong("Id_Evento");
        long idCreadorEvento = jsonEvento.optLong("Id_Creador_Evento");
        String nombre = jsonEvento.optString("Nombre");
        boolean eventoDestacado = jsonEvento.optBoolean("EventoDestacado");
        String descripcion = jsonEvento.optString("Descripcion");
        String subCategoria = jsonEvento.optString("SubCategoria");
        String categoria = jsonEvento.optString("Categoria");
        long fechaInicio = jsonEvento.optLong("Fecha_Inicio");
        long fechaFin = jsonEvento.optLong("Fecha_Fin");
        int tipoExperiencia = jsonEvento.optInt("Tipo_Experiencia");
        long fechaRegistro = jsonEvento.optLong("Fecha_Registro");
        String urlPersonalizada = jsonEvento.optString("URL_Personalizada");
        String detalles = jsonEvento.optString("Detalles");
        String imagenPerfil = jsonEvento.optString("Imagen_Perfil");
        boolean habilitado = jsonEvento.optBoolean("Habilitado");
        String imagenHorizontal = jsonEvento.optString("Imagen_Horizontal");
        String sitioWeb = jsonEvento.optString("Sitio_Web");
        String horaInicio = jsonEvento.optString("Hora_Inicio");
        String horaFin = jsonEvento.optString("Hora_Fin");
        boolean finalizado = jsonEvento.optBoolean("Finalizado");
        boolean esGratis = jsonEvento.optBoolean("Es_Gratis");
        boolean cancelado = jsonEvento.optBoolean("Cancelado");
        // Missing coordinates become NaN, and casting NaN to float keeps it NaN.
        float latitud = (float)jsonEvento.optDouble("Latitud");
        float longitud = (float)jsonEvento.optDouble("Longitud");
        boolean eventoPrivado = jsonEvento.optBoolean("EventoPrivado");
        boolean ventaExterna = jsonEvento.optBoolean("VentaExterna");
        String idMetodoPago = jsonEvento.optString("Id_Metodo_Pago");
        String direccionMapa = jsonEvento.optString("Direccion_Mapa");
        String hashtag = jsonEvento.optString("Hashtag");
        long idCategoriaNivel2 = jsonEvento.optLong("Id_Categoria_Nivel2");
        int entradasDisponibles = jsonEvento.optInt("Entradas_Disponibles");
        int cantidadVendidas = jsonEvento.optInt("Cantidad_Vendidas");
        int cantidadLikes = jsonEvento.optInt("Cantidad_Likes");
        String nombreCreadorEvento = jsonEvento.optString("Nombre_Creador_Evento");
        String nombreUsuarioCreadorEvento = jsonEvento.optString("Nombre_Usuario_Creador_Evento");
        String imagenPerfilUsuario = jsonEvento.optString("Imagen_Perfil_Usuario");
        String nombreMetodoPago = jsonEvento.optString("Nombre_Metodo_Pago");
        String descripcionMetodoPago = jsonEvento.optString("Descripcion_Metodo_Pago");
		float precio = (float) jsonEvento.optDouble("Precio");
		String idTipoMoneda = jsonEvento.optString("Id_Tipo_Moneda");
		int visitas = jsonEvento.optInt("Visitas");
		int impresiones = jsonEvento.optInt("Impresiones");
		int radioExposicion = jsonEvento.optInt("Radio_Exposicion");

        // Rejects on a non-positive id or date, or on a null required string. For example, JSON
        // without Fecha_Inicio gives optLong 0, so fechaInicio <= 0 holds and the method returns
        // null.
        if(nombre == null || imagenPerfil == null || idEvento <= 0 || descripcion == null ||
                fechaInicio <= 0 || fechaFin <= 0 || direccionMapa == null || hashtag == null ||
                urlPersonalizada == null)
            return null;

        return new Event(objectID, idEvento, idCreadorEvento, nombre, eventoDestacado, descripcion, subCategoria, categoria, fechaInicio, fechaFin, tipoExperiencia, fechaRegistro, urlPersonalizada, detalles, imagenPerfil, habilitado, imagenHorizontal, sitioWeb, horaInicio, horaFin, finalizado, esGratis, cancelado, latitud, longitud, eventoPrivado, ventaExterna, idMetodoPago, direccionMapa, hashtag, idCategoriaNivel2, entradasDisponibles, cantidadVendidas, cantidadLikes, nombreCreadorEvento, nombreUsuarioCreadorEvento, imagenPerfilUsuario, nombreMetodoPago, descripcionMetodoPago, precio, idTipoMoneda, visitas, impresiones, radioExposicion, distanciaMetros);
    }

    /**
     * Handles the shape where dates are text in the form yyyy-MM-dd'T'HH:mm:ss. Category strings,
     * object id and distance are not read from the JSON but set to fixed values in the constructor
     * call.
     */
    public Event parse(JSONObject jsonEvento){

        if(jsonEvento == null)
            return null;


        long idEvento = jsonEvento.optLong("Id_Evento");
        long idUsuario = jsonEvento.optLong("Id_Usuario");
        long idUsuarioCreador = jsonEvento.optLong("Id_Usuario_Creador");

        String nombre = jsonEvento.optString("Nombre");
        // Only the integer 1 counts as featured. A 0, a missing key or any other number gives
        // false.
        boolean eventoDestacado = jsonEvento.optInt("EventoDestacado") == 1;
        String descripcion = jsonEvento.optString("Descripcion");

        long fechaRegistro = 0;
        // Skips parsing when the key is missing or empty, which leaves 0 and avoids a parse
        // failure with its printed stack trace.
        if (!jsonEvento.optString("Fecha_Registro").equals("")) {
            fechaRegistro = convertiFechaAMilisegundos(jsonEvento.optString("Fecha_Registro"));
        }

        // Unparseable or missing text becomes 0, which the check below then rejects.
        long fechaInicio = convertiFechaAMilisegundos(jsonEvento.optString("Fecha_Inicio"));
        long fechaFin = convertiFechaAMilisegundos(jsonEvento.optString("Fecha_Fin"));
        String urlPersonalizada = jsonEvento.optString("URL_Personalizada");
        String detalles = jsonEvento.optString("Detalles");
        String imagenPerfil = jsonEvento.optString("Imagen_Perfil");
        boolean habilitado = jsonEvento.optBoolean("Habilitado");
        String imagenHorizontal = jsonEvento.optString("Imagen_Horizontal");
        String sitioWeb = jsonEvento.optString("Sitio_Web");
        String horaInicio = jsonEvento.optString("Hora_Inicio");
        String horaFin = jsonEvento.optString("Hora_Fin");
        boolean finalizado = jsonEvento.optBoolean("Finalizado");
        boolean esGratis = jsonEvento.optBoolean("Es_Gratis");
        boolean cancelado = jsonEvento.optBoolean("Cancelado");
        float latitud = (float) jsonEvento.optDouble("Latitud");
        float longitud = (float) jsonEvento.optDouble("Longitud");
        boolean eventoPrivado = jsonEvento.optBoolean("EventoPrivado");
        boolean ventaExterna = jsonEvento.optBoolean("VentaExterna");
        String idMetodoPago = jsonEvento.optString("Id_Metodo_Pago");
        String direccionMapa = jsonEvento.optString("Direccion_Mapa");
        String hashtag = jsonEvento.optString("Hashtag");
        int idCategoriaNivel1 = jsonEvento.optInt("Id_Categoria_Nivel1");
        int entradasDisponibles = jsonEvento.optInt("Entradas_Disponibles");
        int cantidadVendidas = jsonEvento.optInt("Cantidad_Vendidas");
        int cantidadLikes = jsonEvento.optInt("Cantidad_Likes");
        String nombreCreadorEvento = jsonEvento.optString("Nombre_Creador_Evento");
        String nombreUsuarioCreadorEvento = jsonEvento.optString("Nombre_Usuario_Creador_Evento");
        String imagenPerfilUsuario = jsonEvento.optString("Imagen_Perfil_Usuario");
        String nombreMetodoPago = jsonEvento.optString("Nombre_Metodo_Pago");
        String descripcionMetodoPago = jsonEvento.optString("Descripcion_Metodo_Pago");
        float precio = (float) jsonEvento.optDouble("Precio");
        String idTipoMoneda = jsonEvento.optString("Id_Tipo_Moneda");
        int visitas = jsonEvento.optInt("Visitas");
        int impresiones = jsonEvento.optInt("Impresiones", 0);
        int radioExposicion = jsonEvento.optInt("Radio_Exposicion", 0);


        int tipoExperiencia;
        // TextUtils.isEmpty is true for both null and an empty string. A missing Detalles key
        // reads as an empty string and therefore gives 1.
        if(TextUtils.isEmpty(detalles))
            tipoExperiencia = 1;
        else
            tipoExperiencia = 2;

        // The creator id wins when it is positive. With Id_Usuario 7 and Id_Usuario_Creador 12 the
        // event's creator is 12. With no creator key, optLong gives 0 and the creator stays 7.
        if(idUsuarioCreador > 0){
            idUsuario = idUsuarioCreador;
        }

        if (nombre == null || imagenPerfil == null || idEvento <= 0 || descripcion == null ||
                fechaInicio <= 0 || fechaFin <= 0 || direccionMapa == null || hashtag == null ||
                urlPersonalizada == null)
            return null;

        // Passes -1 as objectID, empty category and subcategory strings, and 0 as distance.
        return new Event(-1, idEvento, idUsuario, nombre, eventoDestacado, descripcion, "", "", fechaInicio, fechaFin, tipoExperiencia, fechaRegistro, urlPersonalizada, detalles, imagenPerfil, habilitado, imagenHorizontal, sitioWeb, horaInicio, horaFin, finalizado, esGratis, cancelado, latitud, longitud, eventoPrivado, ventaExterna, idMetodoPago, direccionMapa, hashtag, idCategoriaNivel1, entradasDisponibles, cantidadVendidas, cantidadLikes, nombreCreadorEvento, nombreUsuarioCreadorEvento, imagenPerfilUsuario, nombreMetodoPago, descripcionMetodoPago, precio, idTipoMoneda, visitas, impresiones, radioExposicion,0);
    }

    /**
     * Converts date text to epoch milliseconds and returns 0 when the text cannot be parsed.
     */
    private long convertiFechaAMilisegundos(String fecha) {
        // A new formatter is made on each call, so no SimpleDateFormat, which keeps mutable state
        // while parsing, is shared. No time zone is set, so the text is read in the device's
        // default zone. Locale.ROOT keeps digit handling the same in every locale.
        SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        Date date = null;
        try {
            // parse(String) only needs a match at the start of the text. Anything after the
            // seconds, such as fractional seconds or a zone suffix, is ignored rather than causing
            // a failure.
            date = formatoDelTexto.parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The caller treats 0 as a missing date, so a failed parse and an absent value end up the
        // same.
        return date!= null? date.getTime():0;
    }
}
