package com.velmezo.yapp.models;

import java.io.Serializable;

/**
 * A ticket type (module) of the event with its figures and its courtesy tickets counted apart. A
 * courtesy row (cortecia) counts only courtesies, so its courtesy counts are its sold and scanned
 * counts.
 */
public class TipoTiquete implements Serializable {
    private int idModuloEntradasEvento;
    private String nombre;
    private int tiquetesVendidos;
    private int tiquetesEscaneados;
    private int tiquetesCortesiaVendidos;
    private int tiquetesCortesiaEscaneados;
    private double dineroSubtotal;
    private int tiquetesDisponibles;
    private String mensaje;
    private boolean cortecia;

    public TipoTiquete(String nombre, int vendidos, int escaneados, double dineroSubtotal, boolean cortecia) {
        this.nombre = nombre;
        this.tiquetesVendidos = vendidos;
        this.tiquetesEscaneados = escaneados;
        this.dineroSubtotal = dineroSubtotal;
        this.cortecia = cortecia;
        if (cortecia) {
            this.tiquetesCortesiaVendidos = vendidos;
            this.tiquetesCortesiaEscaneados = escaneados;
        }
    }

    /**
     * A ticket type as the server reports it; the module id tells the server which type an
     * availability change is for.
     */
    public TipoTiquete(int idModuloEntradasEvento, String nombre, int vendidos, int escaneados, int cortesiaVendidos,
                       int cortesiaEscaneados, double dineroSubtotal, int tiquetesDisponibles, String mensaje) {
        this(nombre, vendidos, escaneados, dineroSubtotal, false);
        this.idModuloEntradasEvento = idModuloEntradasEvento;
        this.tiquetesCortesiaVendidos = cortesiaVendidos;
        this.tiquetesCortesiaEscaneados = cortesiaEscaneados;
        this.tiquetesDisponibles = tiquetesDisponibles;
        this.mensaje = mensaje;
    }

    public int getIdModuloEntradasEvento() {
        return idModuloEntradasEvento;
    }

    public String getNombre() {
        return nombre;
    }

    public int getTiquetesVendidos() {
        return tiquetesVendidos;
    }

    public int getTiquetesEscaneados() {
        return tiquetesEscaneados;
    }

    public int getTiquetesCortesiaVenidos() {
        return tiquetesCortesiaVendidos;
    }

    public int getTiquetesCortesiaEscaneados() {
        return tiquetesCortesiaEscaneados;
    }

    public double getDineroSubtotal() {
        return dineroSubtotal;
    }

    public int getTiquetesDisponibles() {
        return tiquetesDisponibles;
    }

    public void setTiquetesDisponibles(int tiquetesDisponibles) {
        this.tiquetesDisponibles = tiquetesDisponibles;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public boolean isCortecia() {
        return cortecia;
    }
}
