/*
 * Holds an event category as a serializable value object: a numeric id plus a name and an English
 * name. It has a full constructor, a no-argument constructor, a getter and setter for each of the
 * three fields, and a toString that prints all of them with the names quoted.
 */
package com.velmezo.yapp.models;

import java.io.Serializable;

/**
 * EVENT CATEGORY
 */
public class Categoria implements Serializable {

    private long idCategoria; //ID CATEGORY
    private String nombrecategoria; //CATEGORY NAME
    private String nombreCategoriaIngles; //CATEGORY NAME ENGLISH

    public Categoria(long idCategoria, String nombrecategoria, String nombreCategoriaIngles) {
        this.idCategoria = idCategoria;
        this.nombrecategoria = nombrecategoria;
        this.nombreCategoriaIngles = nombreCategoriaIngles;
    }

    /**
     * Leaves the id at 0 and both names null until the setters run, so code that shows a name must
     * allow for null.
     */
    public Categoria() {
        super();
    }

    public long getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(long idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getNombrecategoria() {
        return nombrecategoria;
    }

    public void setNombrecategoria(String nombrecategoria) {
        this.nombrecategoria = nombrecategoria;
    }

    public String getNombreCategoriaIngles() {
        return nombreCategoriaIngles;
    }

    public void setNombreCategoriaIngles(String nombreCategoriaIngles) {
        this.nombreCategoriaIngles = nombreCategoriaIngles;
    }

    @Override
    public String toString() {
        return "Categoria{" +
                "idCategoria=" + idCategoria +
                ", nombrecategoria='" + nombrecategoria + '\'' +
                ", nombreCategoriaIngles='" + nombreCategoriaIngles + '\'' +
                '}';
    }

}
