/*
 * Creates and upgrades the local ORMLite database and hands out one DAO per stored class. onCreate
 * builds the three tables from the classes' annotations. onUpgrade drops all three and calls
 * onCreate again. The getters return DAOs through getDao, which ORMLite caches per class.
 */
package com.velmezo.yapp.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.ItemCompra;

import java.sql.SQLException;

/**
 * The app's local database: the cart rows, the user's events and the organiser's figures. Callers
 * get it through OpenHelperManager.getHelper(context, DataBaseHelper.class).
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "yapp.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which wipes all three tables.
     */
    private static final int DATABASE_VERSION = 1;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ItemCompra.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, EventoAdmin.class);
        } catch (SQLException e) {
            // A failed table creation is rethrown unchecked, so opening the database fails instead
            // of going on without that table.
            throw new RuntimeException(e);
        }
    }

    /**
     * The tables only hold copies of the server's data, so an upgrade drops and recreates them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true argument ignores errors, so a table that is already missing does not stop
            // the rest of the drops.
            TableUtils.dropTable(connectionSource, ItemCompra.class, true);
            TableUtils.dropTable(connectionSource, Event.class, true);
            TableUtils.dropTable(connectionSource, EventoAdmin.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Must follow the drops; without it the upgraded database would have no tables at all.
        onCreate(database, connectionSource);
    }

    public Dao<ItemCompra, Integer> getItemCompraDao() throws SQLException {
        return getDao(ItemCompra.class);
    }

    public Dao<Event, Integer> getEventsDAO() throws SQLException {
        return getDao(Event.class);
    }

    public Dao<EventoAdmin, Integer> getEventoAdminDao() throws SQLException {
        return getDao(EventoAdmin.class);
    }
}
