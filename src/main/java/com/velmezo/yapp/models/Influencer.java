package com.velmezo.yapp.models;

import java.io.Serializable;

/**
 * A referrer of the event: name, e-mail and how many tickets came through their link.
 */
public class Influencer implements Serializable {
    private String nombre;
    private String correo;
    private int cantidad;

    public Influencer(String nombre, String correo, int cantidad) {
        this.nombre = nombre;
        this.correo = correo;
        this.cantidad = cantidad;
    }

    public String getNombre() {
        return nombre;
    }

    public String getCorreo() {
        return correo;
    }

    public int getCantidad() {
        return cantidad;
    }
}
