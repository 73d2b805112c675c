/*
 * Holds one custom field attached to an event as a plain serializable value object. It has a full
 * constructor, a no-argument constructor, a getter and setter for each of its eleven fields, and a
 * toString that lists them all. CampoPersonalizadoParser fills it from JSON through the full
 * constructor. Nothing here validates values or ties fields together, so rules such as character
 * limits or ordering are applied by whoever reads the object.
 */
package com.velmezo.yapp.models;

import java.io.Serializable;

/**
 * EVENT CUSTOM FIELD
 */
public class CampoPersonalizado implements Serializable {

    private long idCampoDinamico; //ID DYNAMIC FIELD
    private long idevento; //ID EVENT
    private String nombrecampo; //FIELD NAME
    private String descripcioncampo; //FIELD DESCRIPTION
    /**
     * Kept apart from tipoCampo because the parser fills them from two different JSON keys.
     */
    private String nombreTipoCampo; //FIELD TYPE NAME
    private String tipoCampo; //FIELD TYPE
    private int idTipoCampo; //ID FIELD TYPE
    /**
     * Set to 0 by the parser when the JSON lacks the key; this class does not check that text
     * stays within it.
     */
    private int cantidadCaracteres; //AMOUNT CHARACTERS
    private String informacionAdicional; //ADDITIONAL INFORMATION
    private boolean obligatorio; //MANDATORY
    /**
     * Also 0 when absent from the JSON, so several fields can share the same order value.
     */
    private int orden; //ORDER

    /**
     * Parameter order must match the parser's call. The adjacent String parameters and int
     * parameters can be swapped without a compiler error, for example nombrecampo with
     * descripcioncampo.
     */
    public CampoPersonalizado(long idCampoDinamico, long idevento, String nombrecampo, String descripcioncampo, String nombreTipoCampo, String tipoCampo, int idTipoCampo, int cantidadCaracteres, String informacionAdicional, boolean obligatorio, int orden) {
        this.idCampoDinamico = idCampoDinamico;
        this.idevento = idevento;
        this.nombrecampo = nombrecampo;
        this.descripcioncampo = descripcioncampo;
        this.nombreTipoCampo = nombreTipoCampo;
        this.tipoCampo = tipoCampo;
        this.idTipoCampo = idTipoCampo;
        this.cantidadCaracteres = cantidadCaracteres;
        this.informacionAdicional = informacionAdicional;
        this.obligatorio = obligatorio;
        this.orden = orden;
    }

    /**
     * Leaves every field at its Java default: zero for ids and counts, null for strings and false
     * for obligatorio, until the setters run.
     */
    public CampoPersonalizado() {
        super();
    }

    public long getIdCampoDinamico() {
        return idCampoDinamico;
    }

    public void setIdCampoDinamico(long idCampoDinamico) {
        this.idCampoDinamico = idCampoDinamico;
    }

    public long getIdevento() {
        return idevento;
    }

    public void setIdevento(long idevento) {
        this.idevento = idevento;
    }

    public String getNombrecampo() {
        return nombrecampo;
    }

    public void setNombrecampo(String nombrecampo) {
        this.nombrecampo = nombrecampo;
    }

    public String getDescripcioncampo() {
        return descripcioncampo;
    }

    public void setDescripcioncampo(String descripcioncampo) {
        this.descripcioncampo = descripcioncampo;
    }

    public String getNombreTipoCampo() {
        return nombreTipoCampo;
    }

    public void setNombreTipoCampo(String nombreTipoCampo) {
        this.nombreTipoCampo = nombreTipoCampo;
    }

    public String getTipoCampo() {
        return tipoCampo;
    }

    public void setTipoCampo(String tipoCampo) {
        this.tipoCampo = tipoCampo;
    }

    public int getIdTipoCampo() {
        return idTipoCampo;
    }

    public void setIdTipoCampo(int idTipoCampo) {
        this.idTipoCampo = idTipoCampo;
    }

    public int getCantidadCaracteres() {
        return cantidadCaracteres;
    }

    public void setCantidadCaracteres(int cantidadCaracteres) {
        this.cantidadCaracteres = cantidadCaracteres;
    }

    public String getInformacionAdicional() {
        return informacionAdicional;
    }

    public void setInformacionAdicional(String informacionAdicional) {
        this.informacionAdicional = informacionAdicional;
    }

    public boolean isObligatorio() {
        return obligatorio;
    }

    public void setObligatorio(boolean obligatorio) {
        this.obligatorio = obligatorio;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    /**
     * Quotes each string field so its start and end show in logs, and prints numbers and the
     * boolean bare.
     */
    @Override
    public String toString() {
        return "CampoPersonalizado{" +
                "idCampoDinamico=" + idCampoDinamico +
                ", idevento=" + idevento +
                ", nombrecampo='" + nombrecampo + '\'' +
                ", descripcioncampo='" + descripcioncampo + '\'' +
                ", nombreTipoCampo='" + nombreTipoCampo + '\'' +
                ", tipoCampo='" + tipoCampo + '\'' +
                ", idTipoCampo=" + idTipoCampo +
                ", cantidadCaracteres=" + cantidadCaracteres +
                ", informacionAdicional='" + informacionAdicional + '\'' +
                ", obligatorio=" + obligatorio +
                ", orden=" + orden +
                '}';
    }

}
