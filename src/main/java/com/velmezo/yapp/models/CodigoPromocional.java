/*
 * Holds one discount code for an event as a serializable value object with sixteen fields. These
 * are five long ids, the code text and a name, a percentage, three dates kept as strings, three
 * flags, and a use count with a maximum. The class only stores these values behind getters and
 * setters and lists them in toString. It never checks them against each other, so expiry, activity
 * or usage limits must be enforced by the code that reads it.
 */
package com.velmezo.yapp.models;

import java.io.Serializable;

/**
 * DISCOUNT CODE EVENT
 */
public class CodigoPromocional implements Serializable {
    private long idDescuento; //ID DISCOUNT
    private long idEvento; //ID EVENT
    private String codigo; //CODE
    private long idCodigoDescuento; //ID DISCOUNT CODE
    private long idModuloEntradasEvento; //ID EVENT ENTRY MODULE
    /**
     * Kept as a double with no range check here.
     */
    private double porcentaje; //PERCENT
    private String nombre; //DISCOUNT NAME
    /**
     * Start, end and registration dates stay as raw strings. Nothing here parses or checks their
     * format, so any date comparison must know the format the source sends.
     */
    private String fechaInicio; //START DATE
    private String fechaFin; //END DATE
    private String fechaRegistro; //DATE REGISTER
    private boolean codigoUnico; //UNIQUE CODE
    private boolean activo; //ACTIVE
    private boolean utilizado; //USED
    /**
     * No method here keeps cantidadUtilizado at or below cantidadMaxima or updates utilizado when
     * the count changes.
     */
    private int cantidadUtilizado; //AMOUNT USED
    private int cantidadMaxima; //AMOUNT MAX
    private long idModulosDescuento; //ID MODULE DISCOUNT

    /**
     * Leaves ids, counts and porcentaje at zero, strings null and all three flags false.
     */
    public CodigoPromocional() {
        super();
    }

    /**
     * The sixteen parameters include runs of the same type: two leading longs, three date strings
     * and three booleans. Swapping two of them compiles silently, so callers must follow this
     * exact order.
     */
    public CodigoPromocional(long idDescuento, long idEvento, String codigo, long idCodigoDescuento, long idModuloEntradasEvento, double porcentaje, String nombre, String fechaInicio, String fechaFin, String fechaRegistro, boolean codigoUnico, boolean activo, boolean utilizado, int cantidadUtilizado, int cantidadMaxima, long idModulosDescuento) {
        this.idDescuento = idDescuento;
        this.idEvento = idEvento;
        this.codigo = codigo;
        this.idCodigoDescuento = idCodigoDescuento;
        this.idModuloEntradasEvento = idModuloEntradasEvento;
        this.porcentaje = porcentaje;
        this.nombre = nombre;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
        this.fechaRegistro = fechaRegistro;
        this.codigoUnico = codigoUnico;
        this.activo = activo;
        this.utilizado = utilizado;
        this.cantidadUtilizado = cantidadUtilizado;
        this.cantidadMaxima = cantidadMaxima;
        this.idModulosDescuento = idModulosDescuento;
    }

    public long getIdDescuento() {
        return idDescuento;
    }

    public void setIdDescuento(long idDescuento) {
        this.idDescuento = idDescuento;
    }

    public long getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(long idEvento) {
        this.idEvento = idEvento;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public long getIdCodigoDescuento() {
        return idCodigoDescuento;
    }

    public void setIdCodigoDescuento(long idCodigoDescuento) {
        this.idCodigoDescuento = idCodigoDescuento;
    }

    public long getIdModuloEntradasEvento() {
        return idModuloEntradasEvento;
    }

    public void setIdModuloEntradasEvento(long idModuloEntradasEvento) {
        this.idModuloEntradasEvento = idModuloEntradasEvento;
    }

    public double getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(double porcentaje) {
        this.porcentaje = porcentaje;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public String getFechaRegistro() {
        return fechaRegistro;
    }

    public void setFechaRegistro(String fechaRegistro) {
        this.fechaRegistro = fechaRegistro;
    }

    public boolean isCodigoUnico() {
        return codigoUnico;
    }

    public void setCodigoUnico(boolean codigoUnico) {
        this.codigoUnico = codigoUnico;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public boolean isUtilizado() {
        return utilizado;
    }

    public void setUtilizado(boolean utilizado) {
        this.utilizado = utilizado;
    }

    public int getCantidadUtilizado() {
        return cantidadUtilizado;
    }

    /**
     * Accepts any int, including negatives, since no bounds are enforced.
     */
    public void setCantidadUtilizado(int cantidadUtilizado) {
        this.cantidadUtilizado = cantidadUtilizado;
    }

    public int getCantidadMaxima() {
        return cantidadMaxima;
    }

    public void setCantidadMaxima(int cantidadMaxima) {
        this.cantidadMaxima = cantidadMaxima;
    }

    public long getIdModulosDescuento() {
        return idModulosDescuento;
    }

    public void setIdModulosDescuento(long idModulosDescuento) {
        this.idModulosDescuento = idModulosDescuento;
    }

    /**
     * Quotes string fields, dates included, so a null date prints as a quoted null and can be told
     * apart from the numeric fields.
     */
    @Override
    public String toString() {
        return "CodigoPromocional{" +
                "idDescuento=" + idDescuento +
                ", idEvento=" + idEvento +
                ", codigo='" + codigo + '\'' +
                ", idCodigoDescuento=" + idCodigoDescuento +
                ", idModuloEntradasEvento=" + idModuloEntradasEvento +
                ", porcentaje=" + porcentaje +
                ", nombre='" + nombre + '\'' +
                ", fechaInicio='" + fechaInicio + '\'' +
                ", fechaFin='" + fechaFin + '\'' +
                ", fechaRegistro='" + fechaRegistro + '\'' +
                ", codigoUnico=" + codigoUnico +
                ", activo=" + activo +
                ", utilizado=" + utilizado +
                ", cantidadUtilizado=" + cantidadUtilizado +
                ", cantidadMaxima=" + cantidadMaxima +
                ", idModulosDescuento=" + idModulosDescuento +
                '}';
    }
}
