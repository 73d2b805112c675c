/*
 * Stores and queries user rows (ID, name, cedula) in a local SQLite table reached through
 * DBHelperUsers. insert writes one row and closes the database. The two query methods return an
 * open Cursor positioned on its first row, or null when nothing matches, and leave closing that
 * cursor to the caller.
 */
package com.velmezo.yapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velmezo.yapp.models.UsuarioBuscar;

public class UsuarioRepo {
    private DBHelperUsers dbHelperUsers;

    public UsuarioRepo(Context context){
        dbHelperUsers = new DBHelperUsers(context);
    }
    /**
     * Returns the new rowid, or -1 when SQLiteDatabase.insert fails; the int cast drops the high
     * bits of rowids above Integer.MAX_VALUE.
     */
    public int insert(UsuarioBuscar usuarioBuscar)
    {
        //open connection to write data
        SQLiteDatabase db = dbHelperUsers.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(UsuarioBuscar.KEY_ID, usuarioBuscar.usuario_ID);
        values.put(UsuarioBuscar.KEY_name, usuarioBuscar.name);
        values.put(UsuarioBuscar.KEY_cedula, usuarioBuscar.cedula);

        // insert row
        long rowId = db.insert(UsuarioBuscar.TABLE, null, values);

        //close
        db.close();

        return (int) rowId;
    }

    /*
     * get list of users
     */
    public Cursor getUsuarioList(){
        String sql = "SELECT  rowid as " + UsuarioBuscar.KEY_ROWID + ","+
                UsuarioBuscar.KEY_ID+","
                +UsuarioBuscar.KEY_name+","
                +UsuarioBuscar.KEY_cedula+
                " FROM " + UsuarioBuscar.TABLE;
        SQLiteDatabase db =  dbHelperUsers.getReadableDatabase();

        // The database is not closed here because the returned cursor still reads from it.
        Cursor cursor = db.rawQuery(sql, null);
        // A null cursor and an empty result both give null; an empty cursor is closed before
        // returning.
        if(cursor == null){
            return null;
        }
        else if(!cursor.moveToFirst()){
            cursor.close();
            return null;
        }
        return cursor;
    }

    /*
     * Get users by keyword
     */
    public Cursor getUsuarioListByKeyword(String keyword){
        String sql = "SELECT  rowid as " + UsuarioBuscar.KEY_ROWID + ","+
                UsuarioBuscar.KEY_ID+","
                +UsuarioBuscar.KEY_name+","
                +UsuarioBuscar.KEY_cedula+
                " FROM " +
                UsuarioBuscar.TABLE +
                " WHERE " +
                UsuarioBuscar.KEY_name +
                " " + " LIKE " + " " +
                " ? ";

        SQLiteDatabase db =  dbHelperUsers.getReadableDatabase();

        // The keyword is bound as a parameter and wrapped in % for a substring match, so "an"
        // matches "Ana"; an empty keyword matches every non-null name, and a null one becomes the
        // text "%null%".
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + keyword + "%"});
        if(cursor == null){
            return null;
        }
        else if(!cursor.moveToFirst()){
            cursor.close();
            return null;
        }
        return cursor;
    }

}
