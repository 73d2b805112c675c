package com.velmezo.yapp.models;

import java.io.Serializable;

/**
 * A ticket of the event as the door scanner checks it: its id, the code its QR carries and
 * whether it was already scanned.
 */
public class Tiquete implements Serializable {
    private int Id_Entrada;
    private String Codigo_Encriptado;
    private boolean Canjeada;

    public Tiquete(int id_Entrada, String codigo_Encriptado, boolean canjeada) {
        this.Id_Entrada = id_Entrada;
        this.Codigo_Encriptado = codigo_Encriptado;
        this.Canjeada = canjeada;
    }

    public int getId_Entrada() {
        return Id_Entrada;
    }

    public String getCodigo_Encriptado() {
        return Codigo_Encriptado;
    }

    public boolean isCanjeada() {
        return Canjeada;
    }

    public void setCanjeada(boolean canjeada) {
        this.Canjeada = canjeada;
    }
}
