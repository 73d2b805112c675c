/*
 * Carries the settings and counts of one ticket module of an event: names and descriptions, ticket
 * totals, price, fee and tax figures, block, payment type, currency, per-purchase limit and
 * sold-out message. ModuloJsonParser fills it from a JSON object through the full constructor.
 * ItemCompra stores it as a serialized column, so the object travels inside a saved purchase. The
 * class only holds values; no field is checked here or derived from another.
 */
package com.velmezo.yapp.models;

import java.io.Serializable;

public class ModuloEvento implements Serializable
{
    /**
     * Module id, read from Id_Modulo_Entradas_Evento; it is 0 when the parser finds no such key.
     */
    private long idModuloEntradasEvento ;
    private String nombre ;
    private String descripcion ;
    /**
     * The three ticket counts come from separate JSON keys. No relation among them, such as
     * redeemed plus available equalling the total, is enforced here.
     */
    private int cantidadEntradas ;
    private int cantidadEntradasCanjeadas ;
    private int cantidadEntradasDisponibles ;
    /**
     * Price as a float narrowed from the JSON double. When the key is missing, optDouble gives NaN
     * and it is stored as is.
     */
    private float costoEntrada ;
    private String tipoCompraEntrada ;
    private long idEvento ;
    private long idBloqueEntradaEvento ;
    /**
     * Fee share, parsed with a default of 0 when absent, unlike costoEntrada and costoFinal, which
     * become NaN.
     */
    private double porcentajeYapp ;
    /**
     * Tax figure from key I_V, which also defaults to 0 when absent.
     */
    private double iv ;
    /**
     * Read from Excento; false when the key is missing.
     */
    private boolean excento ;
    private String nombreBloque ;
    private String descripcionBloque ;
    private String tipoPagoEvento ;
    private String idTipoMoneda ;
    /**
     * Per-transaction limit from Maximo_Por_Transaccion; it is 0 when absent, and nothing here
     * compares it with the available count.
     */
    private int maximoPorTransaccion ;
    private String mensajeEntradasAgotadas ;
    /**
     * Final cost from Costo_Final, NaN when absent. This class never computes it from
     * costoEntrada, porcentajeYapp or iv.
     */
    private float costoFinal ;


    /**
     * Assigns every field as given, with no checks. The argument order follows the field order.
     * Several neighbouring arguments share a type, such as the three int counts and the many
     * Strings, so a swapped argument would still compile.
     */
    public ModuloEvento(long idModuloEntradasEvento, String nombre, String descripcion, int cantidadEntradas, int cantidadEntradasCanjeadas, int cantidadEntradasDisponibles, float costoEntrada, String tipoCompraEntrada, long idEvento, long idBloqueEntradaEvento, double porcentajeYapp, double iv, boolean excento, String nombreBloque, String descripcionBloque, String tipoPagoEvento, String idTipoMoneda, int maximoPorTransaccion, String mensajeEntradasAgotadas, float costoFinal) {
        this.idModuloEntradasEvento = idModuloEntradasEvento;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.cantidadEntradas = cantidadEntradas;
        this.cantidadEntradasCanjeadas = cantidadEntradasCanjeadas;
        this.cantidadEntradasDisponibles = cantidadEntradasDisponibles;
        this.costoEntrada = costoEntrada;
        this.tipoCompraEntrada = tipoCompraEntrada;
        this.idEvento = idEvento;
        this.idBloqueEntradaEvento = idBloqueEntradaEvento;
        this.porcentajeYapp = porcentajeYapp;
        this.iv = iv;
        this.excento = excento;
        this.nombreBloque = nombreBloque;
        this.descripcionBloque = descripcionBloque;
        this.tipoPagoEvento = tipoPagoEvento;
        this.idTipoMoneda = idTipoMoneda;
        this.maximoPorTransaccion = maximoPorTransaccion;
        this.mensajeEntradasAgotadas = mensajeEntradasAgotadas;
        this.costoFinal = costoFinal;
    }

    /**
     * The empty form leaves numbers at 0, excento false and strings null until the setters fill
     * them.
     */
    public ModuloEvento() {
    }

    public long getIdModuloEntradasEvento() {
        return idModuloEntradasEvento;
    }

    public void setIdModuloEntradasEvento(long idModuloEntradasEvento) {
        this.idModuloEntradasEvento = idModuloEntradasEvento;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getCantidadEntradas() {
        return cantidadEntradas;
    }

    public void setCantidadEntradas(int cantidadEntradas) {
        this.cantidadEntradas = cantidadEntradas;
    }

    public int getCantidadEntradasCanjeadas() {
        return cantidadEntradasCanjeadas;
    }

    public void setCantidadEntradasCanjeadas(int cantidadEntradasCanjeadas) {
        this.cantidadEntradasCanjeadas = cantidadEntradasCanjeadas;
    }

    public int getCantidadEntradasDisponibles() {
        return cantidadEntradasDisponibles;
    }

    public void setCantidadEntradasDisponibles(int cantidadEntradasDisponibles) {
        this.cantidadEntradasDisponibles = cantidadEntradasDisponibles;
    }

    public float getCostoEntrada() {
        return costoEntrada;
    }

    public void setCostoEntrada(float costoEntrada) {
        this.costoEntrada = costoEntrada;
    }

    public String getTipoCompraEntrada() {
        return tipoCompraEntrada;
    }

    public void setTipoCompraEntrada(String tipoCompraEntrada) {
        this.tipoCompraEntrada = tipoCompraEntrada;
    }

    public long getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(long idEvento) {
        this.idEvento = idEvento;
    }

    public long getIdBloqueEntradaEvento() {
        return idBloqueEntradaEvento;
    }

    public void setIdBloqueEntradaEvento(long idBloqueEntradaEvento) {
        this.idBloqueEntradaEvento = idBloqueEntradaEvento;
    }

    public double getPorcentajeYapp() {
        return porcentajeYapp;
    }

    public void setPorcentajeYapp(double porcentajeYapp) {
        this.porcentajeYapp = porcentajeYapp;
    }

    public double getIv() {
        return iv;
    }

    public void setIv(double iv) {
        this.iv = iv;
    }

    public boolean isExcento() {
        return excento;
    }

    public void setExcento(boolean excento) {
        this.excento = excento;
    }

    public String getNombreBloque() {
        return nombreBloque;
    }

    public void setNombreBloque(String nombreBloque) {
        this.nombreBloque = nombreBloque;
    }

    public String getDescripcionBloque() {
        return descripcionBloque;
    }

    public void setDescripcionBloque(String descripcionBloque) {
        this.descripcionBloque = descripcionBloque;
    }

    public String getTipoPagoEvento() {
        return tipoPagoEvento;
    }

    public void setTipoPagoEvento(String tipoPagoEvento) {
        this.tipoPagoEvento = tipoPagoEvento;
    }

    public String getIdTipoMoneda() {
        return idTipoMoneda;
    }

    public void setIdTipoMoneda(String idTipoMoneda) {
        this.idTipoMoneda = idTipoMoneda;
    }

    public int getMaximoPorTransaccion() {
        return maximoPorTransaccion;
    }

    public void setMaximoPorTransaccion(int maximoPorTransaccion) {
        this.maximoPorTransaccion = maximoPorTransaccion;
    }

    public String getMensajeEntradasAgotadas() {
        return mensajeEntradasAgotadas;
    }

    public void setMensajeEntradasAgotadas(String mensajeEntradasAgotadas) {
        this.mensajeEntradasAgotadas = mensajeEntradasAgotadas;
    }

    public float getCostoFinal() {
        return costoFinal;
    }

    public void setCostoFinal(float costoFinal) {
        this.costoFinal = costoFinal;
    }

    @Override
    public String toString() {
        // Lists all twenty fields for logging, with strings in single quotes; a null string shows
        // as 'null'.
        return "ModuloEvento{" +
                "idModuloEntradasEvento=" + idModuloEntradasEvento +
                ", nombre='" + nombre + '\'' +
                ", descripcion='" + descripcion + '\'' +
                ", cantidadEntradas=" + cantidadEntradas +
                ", cantidadEntradasCanjeadas=" + cantidadEntradasCanjeadas +
                ", cantidadEntradasDisponibles=" + cantidadEntradasDisponibles +
                ", costoEntrada=" + costoEntrada +
                ", tipoCompraEntrada='" + tipoCompraEntrada + '\'' +
                ", idEvento=" + idEvento +
                ", idBloqueEntradaEvento=" + idBloqueEntradaEvento +
                ", porcentajeYapp=" + porcentajeYapp +
                ", iv=" + iv +
                ", excento=" + excento +
                ", nombreBloque='" + nombreBloque + '\'' +
                ", descripcionBloque='" + descripcionBloque + '\'' +
                ", tipoPagoEvento='" + tipoPagoEvento + '\'' +
                ", idTipoMoneda='" + idTipoMoneda + '\'' +
                ", maximoPorTransaccion=" + maximoPorTransaccion +
                ", mensajeEntradasAgotadas='" + mensajeEntradasAgotadas + '\'' +
                ", costoFinal=" + costoFinal +
                '}';
    }
}
