/*
 * Caches one event's organiser statistics as an ORMLite table row. A row is built from the
 * server's figures by the thirteen-argument constructor, and the ticket types and the impressions,
 * clicks and likes are set afterwards. DataBaseHelper's DAO stores the row and reads it back. The
 * event id is the primary key, so the table holds at most one row per event.
 */
package com.velmezo.yapp.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The organiser's figures for one event, keyed by the event's id and kept in the local database
 * so the administration screen can show them offline. Influencers are not stored: they stay null
 * until the influencers dialog loads them.
 */
@DatabaseTable
public class EventoAdmin implements Serializable {
    /**
     * Primary key: one row per event, and the value a lookup by id matches on.
     */
    @DatabaseField(id = true)
    private long idEvento;
    @DatabaseField
    private String moneda;
    @DatabaseField
    private boolean gratis;
    /**
     * Sales fields are ticket counts per period; the matching Money fields hold amounts in the
     * currency named by moneda.
     */
    @DatabaseField
    private int todaySales;
    @DatabaseField
    private int weekSales;
    @DatabaseField
    private int monthSales;
    @DatabaseField
    private int totalSales;
    @DatabaseField
    private double todayMoney;
    @DatabaseField
    private double weekMoney;
    @DatabaseField
    private double monthMoney;
    @DatabaseField
    private double totalMoney;
    @DatabaseField
    private int cantidadTiquetes;
    @DatabaseField
    private int cantidadReferidos;
    /**
     * Stored as one serialized blob column, not as a child table, which is why TipoTiquete must
     * stay Serializable. Changing TipoTiquete's fields can make rows written earlier fail to
     * deserialize.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<TipoTiquete> tipoTiquetes;
    @DatabaseField
    private int impresiones;
    @DatabaseField
    private int clicks;
    @DatabaseField
    private int likes;

    /**
     * Has no DatabaseField, so it is never written, and every row read back from the database has
     * it null.
     */
    private ArrayList<Influencer> influencers;

    /**
     * ORMLite needs a no-argument constructor to build the rows it reads back.
     */
    public EventoAdmin() {}

    /**
     * Leaves tipoTiquetes, impresiones, clicks and likes at their defaults (null and zero) until
     * the setters fill them.
     */
    public EventoAdmin(long idEvento, String moneda, boolean gratis, int todaySales, int weekSales, int monthSales,
                       int totalSales, double todayMoney, double weekMoney, double monthMoney, double totalMoney,
                       int cantidadTiquetes, int cantidadReferidos) {
        this.idEvento = idEvento;
        this.moneda = moneda;
        this.gratis = gratis;
        this.todaySales = todaySales;
        this.weekSales = weekSales;
        this.monthSales = monthSales;
        this.totalSales = totalSales;
        this.todayMoney = todayMoney;
        this.weekMoney = weekMoney;
        this.monthMoney = monthMoney;
        this.totalMoney = totalMoney;
        this.cantidadTiquetes = cantidadTiquetes;
        this.cantidadReferidos = cantidadReferidos;
    }

    public long getIdEvento() {
        return idEvento;
    }

    public String getMoneda() {
        return moneda;
    }

    public boolean isGratis() {
        return gratis;
    }

    public int gettodaySales() {
        return todaySales;
    }

    public int getweekSales() {
        return weekSales;
    }

    public int getmonthSales() {
        return monthSales;
    }

    public int gettotalSales() {
        return totalSales;
    }

    public double getTodayMoney() {
        return todayMoney;
    }

    public double getWeekMoney() {
        return weekMoney;
    }

    public double getMonthMoney() {
        return monthMoney;
    }

    public double getTotalMoney() {
        return totalMoney;
    }

    public int getCantidadTiquetes() {
        return cantidadTiquetes;
    }

    public int getCantidadReferidos() {
        return cantidadReferidos;
    }

    public ArrayList<TipoTiquete> getTipoTiquetes() {
        return tipoTiquetes;
    }

    public void setTipoTiquetes(ArrayList<TipoTiquete> tipoTiquetes) {
        this.tipoTiquetes = tipoTiquetes;
    }

    public int getImpresiones() {
        return impresiones;
    }

    public void setImpresiones(int impresiones) {
        this.impresiones = impresiones;
    }

    public void setClicks(int clicks) {
        this.clicks = clicks;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public ArrayList<Influencer> getInfluencers() {
        return influencers;
    }

    public void setInfluencers(ArrayList<Influencer> influencers) {
        this.influencers = influencers;
    }
}
