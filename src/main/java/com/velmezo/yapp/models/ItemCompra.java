/*
 * Describes one purchase line persisted by ORMLite: the entry id as primary key, how many entries,
 * a text of custom fields and the whole ModuloEvento it belongs to. ORMLite builds rows through
 * the no-argument constructor and maps the annotated public fields. The full constructor and the
 * setters let other code assemble an item before it is saved.
 */
package com.velmezo.yapp.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class ItemCompra implements Serializable {
    /**
     * Primary key column, so each stored item needs its own idEntrada.
     */
    @DatabaseField(id = true)
    public long idEntrada;

    @DatabaseField
    public int cantidadEntradas;

    @DatabaseField
    public String camposPersonalizados;

    /**
     * Stored as Java-serialized bytes, so ModuloEvento and every field it holds must stay
     * Serializable. Changing ModuloEvento's fields can stop rows that were saved earlier from
     * deserializing.
     */
    @DatabaseField (dataType = DataType.SERIALIZABLE)
    public ModuloEvento moduloEvento;

    public ItemCompra() {
    }

    public ItemCompra(long idEntrada, int cantidadEntradas, String camposPersonalizados, ModuloEvento moduloEvento) {
        this.idEntrada = idEntrada;
        this.cantidadEntradas = cantidadEntradas;
        this.camposPersonalizados = camposPersonalizados;
        this.moduloEvento = moduloEvento;
    }

    public long getIdEntrada() {
        return idEntrada;
    }

    /**
     * int overload; the value widens to long, so it stores the same thing as the long setter
     * below.
     */
    public void setIdEntrada(int idEntrada) {
        this.idEntrada = idEntrada;
    }

    public int getCantidadEntradas() {
        return cantidadEntradas;
    }

    public void setCantidadEntradas(int cantidadEntradas) {
        this.cantidadEntradas = cantidadEntradas;
    }

    public String getCamposPersonalizados() {
        return camposPersonalizados;
    }

    public void setCamposPersonalizados(String camposPersonalizados) {
        this.camposPersonalizados = camposPersonalizados;
    }

    public void setIdEntrada(long idEntrada) {
        this.idEntrada = idEntrada;
    }

    public ModuloEvento getModuloEvento() {
        return moduloEvento;
    }

    public void setModuloEvento(ModuloEvento moduloEvento) {
        this.moduloEvento = moduloEvento;
    }

    @Override
    public String toString() {
        return "ItemCompra{" +
                "idEntrada=" + idEntrada +
                ", cantidadEntradas=" + cantidadEntradas +
                ", camposPersonalizados='" + camposPersonalizados + '\'' +
                ", moduloEvento=" + moduloEvento +
                '}';
    }
}
