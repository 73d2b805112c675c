/*
 * Names a UsuarioBuscar table with row-id, id, name and cedula column keys, plus public fields
 * holding one row's values.
 */
package com.velmezo.yapp.models;

public class UsuarioBuscar {
    public static final String TABLE = "UsuarioBuscar";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_ID = "id";
    public static final String KEY_name = "name";
    public static final String KEY_cedula = "cedula";

    public int usuario_ID;
    public String name;
    public String cedula;
}
