/*
 * Creates the usuarios.db SQLite file with one table of id, name and cedula columns, using the
 * column-name constants from UsuarioBuscar.
 */
package com.velmezo.yapp.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velmezo.yapp.models.UsuarioBuscar;

/**
 * Holds the local UsuarioBuscar table that UsuarioRepo reads and fills; its rows are addressed by
 * SQLite's rowid.
 */
public class DBHelperUsers extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "usuarios.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelperUsers(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is a plain INTEGER, not a primary key, so duplicate ids can be stored.
        db.execSQL("CREATE TABLE " + UsuarioBuscar.TABLE + " (" + UsuarioBuscar.KEY_ID + " INTEGER, "
                + UsuarioBuscar.KEY_name + " TEXT, " + UsuarioBuscar.KEY_cedula + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version bump discards every stored row before the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + UsuarioBuscar.TABLE);
        onCreate(db);
    }
}
