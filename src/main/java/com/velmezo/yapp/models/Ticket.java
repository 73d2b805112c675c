/*
 * Holds one purchased ticket: event, purchase and entry ids, whether it was redeemed and when it
 * was scanned, the event name and date, an invoice link, the ticket text, an encrypted code and
 * the module name. compareTo orders tickets by event date, and getDateString shows that date as
 * day/month/year. The static getDate turns timestamps of the form yyyy-MM-dd'T'HH:mm:ss into Date
 * values that can be passed to the constructor.
 */
package com.velmezo.yapp.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Ticket implements Comparable<Ticket> {
    private int Id_Evento;
    private int Id_Compra;
    private int Id_Entrada;
    private boolean Canjeada;
    private Date Fecha_Escaneo;
    private String Nombre_Evento;
    private Date Fecha_Evento;
    private String URL_Factura;
    private String Boleto;
    private String Codigo_Encriptado;
    private String Nombre_Modulo;

    /**
     * Sets each field through its setter, so any logic added to a setter also runs when a ticket
     * is built.
     */
    public Ticket(int id_Evento, int id_Compra, int id_Entrada, boolean canjeada, Date fecha_Escaneo, String nombre_Evento, Date fecha_Evento, String URL_Factura, String boleto, String codigo_Encriptado, String nombre_Modulo) {
        setId_Evento(id_Evento);
        setId_Compra(id_Compra);
        setId_Entrada(id_Entrada);
        setCanjeada(canjeada);
        setFecha_Escaneo(fecha_Escaneo);
        setNombre_Evento(nombre_Evento);
        setFecha_Evento(fecha_Evento);
        setURL_Factura(URL_Factura);
        setBoleto(boleto);
        setCodigo_Encriptado(codigo_Encriptado);
        setNombre_Modulo(nombre_Modulo);
    }

    public void setNombre_Modulo(String nombre_Modulo) {
        this.Nombre_Modulo = nombre_Modulo;
    }

    public String getNombre_Modulo() {
        return Nombre_Modulo;
    }

    public int getId_Evento() {
        return Id_Evento;
    }

    public void setId_Evento(int id_Evento) {
        this.Id_Evento = id_Evento;
    }

    public int getId_Compra() {
        return Id_Compra;
    }

    public void setId_Compra(int id_Compra) {
        this.Id_Compra = id_Compra;
    }

    public int getId_Entrada() {
        return Id_Entrada;
    }

    public void setId_Entrada(int id_Entrada) {
        this.Id_Entrada = id_Entrada;
    }

    public boolean isCanjeada() {
        return Canjeada;
    }

    public void setCanjeada(boolean canjeada) {
        this.Canjeada = canjeada;
    }

    public Date getFecha_Escaneo() {
        return Fecha_Escaneo;
    }

    public void setFecha_Escaneo(Date fecha_Escaneo) {
        this.Fecha_Escaneo = fecha_Escaneo;
    }

    public String getNombre_Evento() {
        return Nombre_Evento;
    }

    public void setNombre_Evento(String nombre_Evento) {
        this.Nombre_Evento = nombre_Evento;
    }

    public Date getFecha_Evento() {
        return Fecha_Evento;
    }

    public void setFecha_Evento(Date fecha_Evento) {
        this.Fecha_Evento = fecha_Evento;
    }

    public String getURL_Factura() {
        return URL_Factura;
    }

    public void setURL_Factura(String URL_Factura) {
        this.URL_Factura = URL_Factura;
    }

    public String getBoleto() {
        return Boleto;
    }

    public void setBoleto(String boleto) {
        Boleto = boleto;
    }

    public String getCodigo_Encriptado() {
        return Codigo_Encriptado;
    }

    public void setCodigo_Encriptado(String codigo_Encriptado) {
        Codigo_Encriptado = codigo_Encriptado;
    }

    /**
     * Formats the event date as a two-digit day and month and a four-digit year separated by
     * slashes; the event date must not be null.
     */
    public String getDateString() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(getFecha_Evento());
    }

    /**
     * Returns null when the text does not match the pattern, so callers get null instead of an
     * exception; only ParseException is caught. Text after the seconds, such as fractional
     * seconds, is ignored, because DateFormat.parse does not have to consume the whole string.
     */
    public static Date getDate(String d) {
        Date date = null;
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
        try {
            date = format.parse(d);
        } catch (ParseException e) {
            return null;
        }
        return date;
    }

    @Override
    public int compareTo(Ticket o) {
        // Orders by event date ascending, so sorting puts the earliest event first; both tickets
        // need a non-null event date.
        return getFecha_Evento().compareTo(o.getFecha_Evento());
    }

    @Override
    public String toString() {
        // Space-separated values for logging. Fecha_Escaneo is printed and Fecha_Evento is not.
        return Id_Evento + " " + Id_Compra + " " + Id_Entrada
                + " " + Canjeada + " " + Fecha_Escaneo + " "
                + Nombre_Evento + " " + URL_Factura + " " + Boleto + " " + Codigo_Encriptado + " "
                + Nombre_Modulo;
    }
}
