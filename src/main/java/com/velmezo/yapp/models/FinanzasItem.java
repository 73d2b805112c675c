/*
 * Holds one line of a sales summary: an entry name, a count of entries and a sale total kept as
 * text, with getters, setters and a debug string. It implements Serializable, so a whole instance
 * can be passed wherever Java serialization is used.
 */
package com.velmezo.yapp.models;

import java.io.Serializable;

public class FinanzasItem implements Serializable
{
    private String nombreEntrada ;
    private int cantidadEntrada ;
    /**
     * The total is kept as text exactly as given; nothing in this class parses it or adds it up.
     */
    private String TotalVentaEntrada ;

    public FinanzasItem(){}

    public FinanzasItem(String nombreEntrada, int cantidadEntrada, String totalVentaEntrada)
    {
        this.nombreEntrada = nombreEntrada;
        this.cantidadEntrada = cantidadEntrada;
        TotalVentaEntrada = totalVentaEntrada;
    }

    public String getNombreEntrada() {
        return nombreEntrada;
    }

    public void setNombreEntrada(String nombreEntrada) {
        this.nombreEntrada = nombreEntrada;
    }

    public int getCantidadEntrada() {
        return cantidadEntrada;
    }

    public void setCantidadEntrada(int cantidadEntrada) {
        this.cantidadEntrada = cantidadEntrada;
    }

    public String getTotalVentaEntrada() {
        return TotalVentaEntrada;
    }

    public void setTotalVentaEntrada(String totalVentaEntrada) {
        TotalVentaEntrada = totalVentaEntrada;
    }

    @Override
    public String toString() {
        // The count is wrapped in quotes like the text fields, so a count of 3 prints as
        // cantidadEntrada='3'.
        return "FinanzasItem{" +
                "nombreEntrada='" + nombreEntrada + '\''+
                ", cantidadEntrada='" + cantidadEntrada + '\''+
                ", TotalVentaEntrada='" + TotalVentaEntrada + '\''+
                '}';
    }
}
