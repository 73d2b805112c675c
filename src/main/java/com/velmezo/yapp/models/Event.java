/*
 * Defines the event record that ORMLite stores as one table row, with each annotated field
 * becoming one column. The fields are public and also have plain getters and setters, and neither
 * path runs any logic. EventoJsonParser builds instances through the long positional constructor.
 * ORMLite builds them through the no-argument constructor and then fills the fields itself. The
 * record carries three kinds of data: the event's own data (dates, place, price, ticket counts), a
 * copy of its creator's display data, and the payment method's name and description, so one row
 * can be shown without further lookups.
 */
package com.velmezo.yapp.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * No table name is given, so ORMLite derives it from the class name. Column names come from the
 * field names, so renaming a field renames its column and needs a schema change.
 */
@DatabaseTable
public class Event implements Serializable {

    /**
     * Not the key. The ranking-path parse copies it from the JSON, and the single-argument parse
     * always sets it to -1. A value of -1 therefore marks an event built from the date-string
     * shape.
     */
    @DatabaseField
    public long objectID;

    /**
     * Primary key: ORMLite queries, updates and deletes rows by this value. It is not generated,
     * so the caller must set it before saving. Both parse methods reject values of zero or below,
     * so a parsed event always has a positive id. Two Event objects with the same idEvento map to
     * the same row.
     */
    @DatabaseField(id = true)
    public long idEvento;

    /**
     * In the single-argument parse this is Id_Usuario_Creador when that is positive, otherwise
     * Id_Usuario.
     */
    @DatabaseField
    public long idCreadorEvento;
    @DatabaseField
    public String nombre;

    /**
     * Filled from a JSON boolean in the ranking path. In the other path it comes from an integer,
     * and only 1 counts as true.
     */
    @DatabaseField
    public boolean eventoDestacado;

    @DatabaseField
    public String descripcion;
    /**
     * The single-argument parse sets both this and categoria to an empty string, so an empty value
     * does not mean the server sent one.
     */
    @DatabaseField
    public String subCategoria;
    @DatabaseField
    public String categoria;
    /**
     * Stored as a long integer column. In the single-argument parse this and fechaFin are epoch
     * milliseconds from Date.getTime(). The ranking path stores the JSON number unchanged. Both
     * paths require it to be above zero, but the setter accepts any value.
     */
    @DatabaseField
    public long fechaInicio;
    @DatabaseField
    public long fechaFin;

    /**
     * In the single-argument parse this is derived rather than read: 1 when detalles is null or
     * empty, 2 otherwise. The ranking path copies the JSON value.
     */
    @DatabaseField
    public int tipoExperiencia;

    /**
     * Unlike the start and end dates, this value is never checked, so 0 is a normal value when the
     * server sends none or the text cannot be parsed.
     */
    @DatabaseField
    public long fechaRegistro;

    @DatabaseField
    public String urlPersonalizada;
    @DatabaseField
    public String detalles;

    @DatabaseField
    public String imagenPerfil;

    @DatabaseField
    public boolean habilitado;

    @DatabaseField
    public String imagenHorizontal;

    @DatabaseField
    public String sitioWeb;

    /**
     * Kept as free text, separate from fechaInicio. Nothing in this class keeps the two
     * consistent.
     */
    @DatabaseField
    public String horaInicio;

    @DatabaseField
    public String horaFin;

    @DatabaseField
    public boolean finalizado;

    @DatabaseField
    public boolean esGratis;

    @DatabaseField
    public boolean cancelado;

    /**
     * Stored as a float, which keeps about seven significant digits. Near 34 degrees the float
     * step is 2^-18, about 0.0000038 degrees, or roughly 0.4 m of latitude. A missing JSON value
     * arrives as NaN, and any comparison with NaN is false.
     */
    @DatabaseField
    public float latitud;

    @DatabaseField
    public float longitud;

    @DatabaseField
    public boolean eventoPrivado;

    @DatabaseField
    public boolean ventaExterna;

    @DatabaseField
    public String idMetodoPago;

    @DatabaseField
    public String direccionMapa;

    @DatabaseField
    public String hashtag;

    @DatabaseField
    public long idCategoriaNivel2;


    /**
     * This field, cantidadVendidas and cantidadLikes are independent counters. The setters store
     * any int, including negatives, and nothing here keeps available and sold counts in step.
     */
    @DatabaseField
    public int entradasDisponibles;

    @DatabaseField
    public int cantidadVendidas;

    @DatabaseField
    public int cantidadLikes;

    @DatabaseField
    public String nombreCreadorEvento;

    @DatabaseField
    public String nombreUsuarioCreadorEvento;

    @DatabaseField
    public String imagenPerfilUsuario;

    @DatabaseField
    public String nombreMetodoPago;

    @DatabaseField
    public String descripcionMetodoPago;


	/**
	 * Comes from optDouble, so it is NaN when the JSON has no price. esGratis is a separate stored
	 * flag and is not derived from this value.
	 */
	@DatabaseField
	public float precio;

	@DatabaseField
	public String idTipoMoneda;

    @DatabaseField
    public int visitas;

    @DatabaseField
    public int impresiones;

    @DatabaseField
    public int radioExposicion;


    /**
     * Only the ranking path sets this, from the ranking object's distance. The single-argument
     * parse passes 0, and a ranking object without a distance gives NaN.
     */
    @DatabaseField
    public float distanciaMetros;


    /**
     * Takes every field by position, in the same order the fields are declared. Neighbours of the
     * same type, such as fechaInicio and fechaFin or the many String parameters, can be swapped
     * without a compile error. Check both calls in EventoJsonParser whenever a parameter is added
     * or moved.
     */
    public Event(long objectID, long idEvento, long idCreadorEvento, String nombre, boolean eventoDestacado, String descripcion, String subCategoria, String categoria, long fechaInicio, long fechaFin, int tipoExperiencia, long fechaRegistro, String urlPersonalizada, String detalles, String imagenPerfil, boolean habilitado, String imagenHorizontal, String sitioWeb, String horaInicio, String horaFin, boolean finalizado, boolean esGratis, boolean cancelado, float latitud, float longitud, boolean eventoPrivado, boolean ventaExterna, String idMetodoPago, String direccionMapa, String hashtag, long idCategoriaNivel2, int entradasDisponibles, int cantidadVendidas, int cantidadLikes, String nombreCreadorEvento, String nombreUsuarioCreadorEvento, String imagenPerfilUsuario, String nombreMetodoPago, String descripcionMetodoPago, float precio, String idTipoMoneda, int visitas, int impresiones, int radioExposicion, float distanciaMetros) {
        this.objectID = objectID;
        this.idEvento = idEvento;
        this.idCreadorEvento = idCreadorEvento;
        this.nombre = nombre;
        this.eventoDestacado = eventoDestacado;
        this.descripcion = descripcion;
        this.subCategoria = subCategoria;
        this.categoria = categoria;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
        this.tipoExperiencia = tipoExperiencia;
        this.fechaRegistro = fechaRegistro;
        this.urlPersonalizada = urlPersonalizada;
        this.detalles = detalles;
        this.imagenPerfil = imagenPerfil;
        this.habilitado = habilitado;
        this.imagenHorizontal = imagenHorizontal;
        this.sitioWeb = sitioWeb;
        this.horaInicio = horaInicio;
        this.horaFin = horaFin;
        this.finalizado = finalizado;
        this.esGratis = esGratis;
        this.cancelado = cancelado;
        this.latitud = latitud;
        this.longitud = longitud;
        this.eventoPrivado = eventoPrivado;
        this.ventaExterna = ventaExterna;
        this.idMetodoPago = idMetodoPago;
        this.direccionMapa = direccionMapa;
        this.hashtag = hashtag;
        this.idCategoriaNivel2 = idCategoriaNivel2;
        this.entradasDisponibles = entradasDisponibles;
        this.cantidadVendidas = cantidadVendidas;
        this.cantidadLikes = cantidadLikes;
        this.nombreCreadorEvento = nombreCreadorEvento;
        this.nombreUsuarioCreadorEvento = nombreUsuarioCreadorEvento;
        this.imagenPerfilUsuario = imagenPerfilUsuario;
        this.nombreMetodoPago = nombreMetodoPago;
        this.descripcionMetodoPago = descripcionMetodoPago;
        this.precio = precio;
        this.idTipoMoneda = idTipoMoneda;
        this.visitas = visitas;
        this.impresiones = impresiones;
        this.radioExposicion = radioExposicion;
        this.distanciaMetros = distanciaMetros;
    }

    /**
     * ORMLite needs this constructor to create an object for each row before it sets the column
     * values. Until then, numbers are 0, booleans are false and strings are null.
     */
    public Event() {}

    public long getObjectID() {
        return objectID;
    }

    public void setObjectID(long objectID) {
        this.objectID = objectID;
    }

    public long getIdEvento() {
        return idEvento;
    }

    /**
     * Assigns without checking, so 0 or a negative id is accepted even though the parser rejects
     * them. Changing the id of an object that is already saved makes a later update or delete
     * target a different row.
     */
    public void setIdEvento(long idEvento) {
        this.idEvento = idEvento;
    }

    public long getIdCreadorEvento() {
        return idCreadorEvento;
    }

    public void setIdCreadorEvento(long idCreadorEvento) {
        this.idCreadorEvento = idCreadorEvento;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public boolean isEventoDestacado() {
        return eventoDestacado;
    }

    public void setEventoDestacado(boolean eventoDestacado) {
        this.eventoDestacado = eventoDestacado;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getSubCategoria() {
        return subCategoria;
    }

    public void setSubCategoria(String subCategoria) {
        this.subCategoria = subCategoria;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public long getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(long fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public long getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(long fechaFin) {
        this.fechaFin = fechaFin;
    }

    public int getTipoExperiencia() {
        return tipoExperiencia;
    }

    public void setTipoExperiencia(int tipoExperiencia) {
        this.tipoExperiencia = tipoExperiencia;
    }

    public long getFechaRegistro() {
        return fechaRegistro;
    }

    public void setFechaRegistro(long fechaRegistro) {
        this.fechaRegistro = fechaRegistro;
    }

    public String getUrlPersonalizada() {
        return urlPersonalizada;
    }

    public void setUrlPersonalizada(String urlPersonalizada) {
        this.urlPersonalizada = urlPersonalizada;
    }

    public String getDetalles() {
        return detalles;
    }

    public void setDetalles(String detalles) {
        this.detalles = detalles;
    }

    public String getImagenPerfil() {
        return imagenPerfil;
    }

    public void setImagenPerfil(String imagenPerfil) {
        this.imagenPerfil = imagenPerfil;
    }

    public boolean isHabilitado() {
        return habilitado;
    }

    public void setHabilitado(boolean habilitado) {
        this.habilitado = habilitado;
    }

    public String getImagenHorizontal() {
        return imagenHorizontal;
    }

    public void setImagenHorizontal(String imagenHorizontal) {
        this.imagenHorizontal = imagenHorizontal;
    }

    public String getSitioWeb() {
        return sitioWeb;
    }

    public void setSitioWeb(String sitioWeb) {
        this.sitioWeb = sitioWeb;
    }

    public String getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(String horaInicio) {
        this.horaInicio = horaInicio;
    }

    public String getHoraFin() {
        return horaFin;
    }

    public void setHoraFin(String horaFin) {
        this.horaFin = horaFin;
    }

    public boolean isFinalizado() {
        return finalizado;
    }

    public void setFinalizado(boolean finalizado) {
        this.finalizado = finalizado;
    }

    public boolean isEsGratis() {
        return esGratis;
    }

    public void setEsGratis(boolean esGratis) {
        this.esGratis = esGratis;
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public void setCancelado(boolean cancelado) {
        this.cancelado = cancelado;
    }

    public float getLatitud() {
        return latitud;
    }

    public void setLatitud(float latitud) {
        this.latitud = latitud;
    }

    public float getLongitud() {
        return longitud;
    }

    public void setLongitud(float longitud) {
        this.longitud = longitud;
    }

    public boolean isEventoPrivado() {
        return eventoPrivado;
    }

    public void setEventoPrivado(boolean eventoPrivado) {
        this.eventoPrivado = eventoPrivado;
    }

    public boolean isVentaExterna() {
        return ventaExterna;
    }

    public void setVentaExterna(boolean ventaExterna) {
        this.ventaExterna = ventaExterna;
    }

    public String getIdMetodoPago() {
        return idMetodoPago;
    }

    public void setIdMetodoPago(String idMetodoPago) {
        this.idMetodoPago = idMetodoPago;
    }

    public String getDireccionMapa() {
        return direccionMapa;
    }

    public void setDireccionMapa(String direccionMapa) {
        this.direccionMapa = direccionMapa;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public long getIdCategoriaNivel2() {
        return idCategoriaNivel2;
    }

    public void setIdCategoriaNivel2(long idCategoriaNivel2) {
        this.idCategoriaNivel2 = idCategoriaNivel2;
    }

    public int getEntradasDisponibles() {
        return entradasDisponibles;
    }

    public void setEntradasDisponibles(int entradasDisponibles) {
        this.entradasDisponibles = entradasDisponibles;
    }

    public int getCantidadVendidas() {
        return cantidadVendidas;
    }

    public void setCantidadVendidas(int cantidadVendidas) {
        this.cantidadVendidas = cantidadVendidas;
    }

    public int getCantidadLikes() {
        return cantidadLikes;
    }

    public void setCantidadLikes(int cantidadLikes) {
        this.cantidadLikes = cantidadLikes;
    }

    public String getNombreCreadorEvento() {
        return nombreCreadorEvento;
    }

    public void setNombreCreadorEvento(String nombreCreadorEvento) {
        this.nombreCreadorEvento = nombreCreadorEvento;
    }

    public String getNombreUsuarioCreadorEvento() {
        return nombreUsuarioCreadorEvento;
    }

    public void setNombreUsuarioCreadorEvento(String nombreUsuarioCreadorEvento) {
        this.nombreUsuarioCreadorEvento = nombreUsuarioCreadorEvento;
    }

    public String getImagenPerfilUsuario() {
        return imagenPerfilUsuario;
    }

    public void setImagenPerfilUsuario(String imagenPerfilUsuario) {
        this.imagenPerfilUsuario = imagenPerfilUsuario;
    }

    public String getNombreMetodoPago() {
        return nombreMetodoPago;
    }

    public void setNombreMetodoPago(String nombreMetodoPago) {
        this.nombreMetodoPago = nombreMetodoPago;
    }

    public String getDescripcionMetodoPago() {
        return descripcionMetodoPago;
    }

    public void setDescripcionMetodoPago(String descripcionMetodoPago) {
        this.descripcionMetodoPago = descripcionMetodoPago;
    }

    public float getPrecio() {
        return precio;
    }

    public void setPrecio(float precio) {
        this.precio = precio;
    }

    public String getIdTipoMoneda() {
        return idTipoMoneda;
    }

    public void setIdTipoMoneda(String idTipoMoneda) {
        this.idTipoMoneda = idTipoMoneda;
    }

    public int getVisitas() {
        return visitas;
    }

    public void setVisitas(int visitas) {
        this.visitas = visitas;
    }

    public int getImpresiones() {
        return impresiones;
    }

    public void setImpresiones(int impresiones) {
        this.impresiones = impresiones;
    }

    public int getRadioExposicion() {
        return radioExposicion;
    }

    public void setRadioExposicion(int radioExposicion) {
        this.radioExposicion = radioExposicion;
    }

    public float getDistanciaMetros() {
        return distanciaMetros;
    }

    public void setDistanciaMetros(float distanciaMetros) {
        this.distanciaMetros = distanciaMetros;
    }

    @Override
    public String toString() {
        // Lists all 45 fields, so any new field must be added here by hand. String values are
        // wrapped in single quotes, and a null string prints as 'null'. Float fields print NaN
        // unquoted when unset.
        return "Event{" +
                "objectID=" + objectID +
                ", idEvento=" + idEvento +
                ", idCreadorEvento=" + idCreadorEvento +
                ", nombre='" + nombre + '\'' +
                ", eventoDestacado=" + eventoDestacado +
                ", descripcion='" + descripcion + '\'' +
                ", subCategoria='" + subCategoria + '\'' +
                ", categoria='" + categoria + '\'' +
                ", fechaInicio=" + fechaInicio +
                ", fechaFin=" + fechaFin +
                ", tipoExperiencia=" + tipoExperiencia +
                ", fechaRegistro=" + fechaRegistro +
                ", urlPersonalizada='" + urlPersonalizada + '\'' +
                ", detalles='" + detalles + '\'' +
                ", imagenPerfil='" + imagenPerfil + '\'' +
                ", habilitado=" + habilitado +
                ", imagenHorizontal='" + imagenHorizontal + '\'' +
                ", sitioWeb='" + sitioWeb + '\'' +
                ", horaInicio='" + horaInicio + '\'' +
                ", horaFin='" + horaFin + '\'' +
                ", finalizado=" + finalizado +
                ", esGratis=" + esGratis +
                ", cancelado=" + cancelado +
                ", latitud=" + latitud +
                ", longitud=" + longitud +
                ", eventoPrivado=" + eventoPrivado +
                ", ventaExterna=" + ventaExterna +
                ", idMetodoPago='" + idMetodoPago + '\'' +
                ", direccionMapa='" + direccionMapa + '\'' +
                ", hashtag='" + hashtag + '\'' +
                ", idCategoriaNivel2=" + idCategoriaNivel2 +
                ", entradasDisponibles=" + entradasDisponibles +
                ", cantidadVendidas=" + cantidadVendidas +
                ", cantidadLikes=" + cantidadLikes +
                ", nombreCreadorEvento='" + nombreCreadorEvento + '\'' +
                ", nombreUsuarioCreadorEvento='" + nombreUsuarioCreadorEvento + '\'' +
                ", imagenPerfilUsuario='" + imagenPerfilUsuario + '\'' +
                ", nombreMetodoPago='" + nombreMetodoPago + '\'' +
                ", descripcionMetodoPago='" + descripcionMetodoPago + '\'' +
                ", precio=" + precio +
                ", idTipoMoneda='" + idTipoMoneda + '\'' +
                ", visitas=" + visitas +
                ", impresiones=" + impresiones +
                ", radioExposicion=" + radioExposicion +
                ", distanciaMetros=" + distanciaMetros +
                '}';
    }
}
