/*
 * Keeps the signed-in user's profile as one shared instance, loaded from stored JSON the first
 * time it is requested. getInstance creates the object lazily. The constructor takes the
 * application context from the push library, opens the YappPref preferences and calls setAll.
 * setAll reads the JSON stored under the key named by the userData string resource and copies each
 * field through ApiConnection helpers. Other helpers then derive display values: first and last
 * name, the coordinates as text, and formatted dates.
 */
package com.velmezo.yapp.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmezo.yapp.R;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class User {
    /**
     * -1 marks that no user is loaded. It stays -1 when no JSON is stored, because setAll then
     * changes nothing.
     */
    private int Id_Usuario = -1;
    private String Email_Primario;
    private Date Fecha_Nacimiento;
    private int Id_Genero;
    private int Id_Tipo_Usuario;
    private String Imagen_Perfil;
    private String Ciudad_actual;
    private double Latitud;
    private double Longitud;
    private String Nombre_Completo;
    private String Nombre_Usuario;
    private String Tipo_Usuario;

    /**
     * Shared instance made by getInstance. Nothing here resets it, so values stored in preferences
     * later reach it only when setAll is called again.
     */
    private static User instance;
    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Protected so that other code goes through getInstance. The application context must already
     * be available, because preferences are read right away.
     */
    protected User(){
        context = AndroidPlatformModule.getApplicationContext();
        sharedPreferences = AndroidPlatformModule.getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        setAll();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static User getInstance(){
        if (instance == null)
            instance = new User();
        return instance;
    }
    public String getEmail_Primario() { return Email_Primario; }
    public void setEmail_Primario(String email_Primario) {
        Email_Primario = email_Primario;
    }
    public Date getFecha_Nacimiento() {
        return Fecha_Nacimiento;
    }
    public void setFecha_Nacimiento(Date fecha_Nacimiento) {
        Fecha_Nacimiento = fecha_Nacimiento;
    }
    public int getId_Genero() {
        return Id_Genero;
    }
    public void setId_Genero(int id_Genero) {
        Id_Genero = id_Genero;
    }
    public int getId_Tipo_Usuario() {
        return Id_Tipo_Usuario;
    }
    public void setId_Tipo_Usuario(int id_Tipo_Usuario) {
        Id_Tipo_Usuario = id_Tipo_Usuario;
    }
    public int getId_Usuario() {
        return Id_Usuario;
    }
    public void setId_Usuario(int id_Usuario) {
        Id_Usuario = id_Usuario;
    }
    public String getImagen_Perfil() {
        return Imagen_Perfil;
    }
    public void setImagen_Perfil(String imagen_Perfil) {
        Imagen_Perfil = imagen_Perfil;
    }
    public String getCiudad_actual() {
        return Ciudad_actual;
    }
    public void setCiudad_actual(String ciudad_actual) {
        Ciudad_actual = ciudad_actual;
    }
    public double getLatitud() {
        return Latitud;
    }
    public void setLatitud(double latitud) {
        Latitud = latitud;
    }
    public double getLongitud() {
        return Longitud;
    }
    public void setLongitud(double longitud) {
        Longitud = longitud;
    }
    public String getNombre_Completo() {
        return Nombre_Completo;
    }
    public void setNombre_Completo(String nombre_Completo) {
        Nombre_Completo = nombre_Completo;
    }
    public String getNombre_Usuario() {
        return Nombre_Usuario;
    }
    public void setNombre_Usuario(String nombre_Usuario) {
        Nombre_Usuario = nombre_Usuario;
    }
    public String getTipo_Usuario() {
        return Tipo_Usuario;
    }
    public void setTipo_Usuario(String tipo_Usuario) {
        Tipo_Usuario = tipo_Usuario;
    }

    /**
     * Latitude and longitude joined by one space; for example, 9.93 and -84.08 give "9.93 -84.08".
     */
    public String getOrigen() {
        return Latitud + " " + Longitud;
    }

    /**
     * First token of the trimmed full name, split on single spaces. A name with no space is
     * returned whole, and a null full name throws.
     */
    public String getFirtsName(){
        return getNombre_Completo().trim().split(" ")[0];
    }

    /**
     * Removes the first-name text from the trimmed full name, so "First Middle Last" gives "
     * Middle Last" with the leading space kept. replace removes every occurrence of that text, not
     * just the first.
     */
    public String getLastName(){
        return getNombre_Completo().trim().replace(getFirtsName(), "");
    }

    /**
     * Birth date formatted as dd/MM/yyyy; it needs a non-null birth date.
     */
    public String getDateString() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(getFecha_Nacimiento());
    }

    /**
     * Uses the same pattern that Ticket.getDate parses, so a formatted value can be parsed back to
     * a Date.
     */
    public String getDateToSaveString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(date);
    }

    public String getDateString(Calendar calendar) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * Does nothing when no JSON is stored under the key, so earlier values stay. Otherwise it
     * overwrites every profile field with whatever ApiConnection returns for that field's key.
     */
    public void setAll(){

        // The preference key is looked up from a string resource, so changing that resource's
        // value changes which stored entry is read.
        String userDataKey = context.getResources().getString(R.string.userData);
        String jsonUserData = sharedPreferences.getString(userDataKey, null);
        if (jsonUserData != null){

            JSONObject object =  ApiConnection.getJsonResponse(jsonUserData);

            setEmail_Primario(ApiConnection.getString("Email_Primario",object));
            setFecha_Nacimiento(ApiConnection.getDate("Fecha_Nacimiento",object));
            setId_Genero(ApiConnection.getInt("Id_Genero",object));
            setId_Tipo_Usuario(ApiConnection.getInt("Id_Tipo_Usuario",object));
            setId_Usuario(ApiConnection.getInt("Id_Usuario",object));
            setImagen_Perfil(ApiConnection.getString("Imagen_Perfil",object));
            setCiudad_actual(ApiConnection.getString("Ciudad_actual",object));
            setLatitud(ApiConnection.getDouble("Latitud",object));
            setLongitud(ApiConnection.getDouble("Longitud",object));
            setNombre_Completo(ApiConnection.getString("Nombre_Completo",object));
            setNombre_Usuario(ApiConnection.getString("Nombre_Usuario",object));
            setTipo_Usuario(ApiConnection.getString("Tipo_Usuario",object));
        }
    }
}
