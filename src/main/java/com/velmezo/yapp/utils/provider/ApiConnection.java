/*
 * Wraps each server call as a form POST and supplies the JSON readers that callers apply to the
 * answers. Each call method builds a flat name/value list, many of them adding the logged-in
 * user's id, and passes it to post. post returns the body as a String and leaves parsing to the
 * caller. The readers give null, empty or zero instead of throwing. post does blocking network
 * I/O, so it has to run off the main thread.
 */
package com.velmezo.yapp.utils.provider;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.AccessToken;
import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.velmezo.yapp.R;
import com.velmezo.yapp.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's client of its server: one static method per server call, each a POST of form fields
 * to the base address (R.string.server_url) plus the call's name, returning the answer's body.
 * A 4xx answer comes out as Spring's HttpClientErrorException. Calls that take no user id act for
 * the logged-in user (field idUsuario). Also the JSON helpers the callers read answers with.
 */
public class ApiConnection {

    /** Posts the fields (name, value, name, value...) to the call and returns the answer's body. */
    public static String post(String call, String... keyValues) {
        // LinkedMultiValueMap keeps insertion order, so the fields are encoded in the order they
        // are given.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
        // Pairs are read two at a time, and a trailing name with no value is dropped:
        // ("a","1","b") sends only a=1. A null value is sent as an empty field.
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            form.add(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        RestTemplate restTemplate = new RestTemplate();
        // Only the form converter (to write the request) and the String converter (to read the
        // answer) are installed, which is why every call returns the raw body text.
        restTemplate.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(new FormHttpMessageConverter(), new StringHttpMessageConverter()));
        // The call name is concatenated as is, with no separator added, so server_url has to carry
        // any trailing slash itself.
        String url = AndroidPlatformModule.getApplicationContext().getString(R.string.server_url) + call;
        // 5xx answers and connection failures also throw out of here, and post catches nothing, so
        // callers wrap it in try/catch as DataAccess does.
        return restTemplate.postForObject(url, form, String.class);
    }

    /**
     * Reads the id at call time, so calls made after a login or a logout send the current user's
     * id.
     */
    private static String me() {
        return String.valueOf(User.getInstance().getId_Usuario());
    }

    // Accounts
    public static String login(String email, String password) { return post("login", "email", email, "password", password); }
    public static String emailLogin(String email) { return post("emailLogin", "email", email); }
    public static String existEmail(String email) { return post("existEmail", "email", email); }
    public static String existUser(String user) { return post("existUser", "user", user); }
    public static String lostPassword(String email) { return post("lostPassword", "email", email); }
    public static String signUp(String name, String email, String user, String password) { return post("signUp", "name", name, "email", email, "user", user, "password", password); }
    /**
     * String.valueOf turns a null profile into the text "null" rather than an empty field.
     */
    public static String signUpWithFB(String user, String image, int gender, JSONObject fbProfile) { return post("signUpWithFB", "user", user, "image", image, "gender", String.valueOf(gender), "fbProfile", String.valueOf(fbProfile)); }
    public static String existFBUser() {
        // With no current access token, facebookId is sent empty instead of failing on the null
        // token.
        AccessToken token = AccessToken.getCurrentAccessToken();
        return post("existFBUser", "facebookId", token == null ? "" : token.getUserId());
    }

    // Profile
    public static String getMe() { return post("getMe", "idUsuario", me()); }
    public static String updatePassword(String current, String nueva) { return post("updatePassword", "idUsuario", me(), "current", current, "nueva", nueva); }
    public static String updatePhoto(byte[] photo) { return post("updatePhoto", "idUsuario", me(), "imagen", Base64.encodeToString(photo, Base64.NO_WRAP)); }
    public static String updateInfo(String first, String last, String user, int gender, String birthdate) { return post("updateInfo", "idUsuario", me(), "first", first, "last", last, "user", user, "gender", String.valueOf(gender), "birthdate", birthdate); }
    public static String getTickets(int tipo) { return post("getTickets", "idUsuario", me(), "tipo", String.valueOf(tipo)); }
    public static String getEventosConVisitas() { return post("getEventosConVisitas", "idUsuario", me()); }
    public static String getEventosPasadosConVisitas() { return post("getEventosPasadosConVisitas", "idUsuario", me()); }

    // Home
    public static String getPremium() { return post("getPremium", "idUsuario", me()); }
    public static String getRecommended() { return post("getRecommended", "idUsuario", me()); }

    // Event
    public static String filtrarEvento(String idUsuario, String idEvento) { return post("filtrarEvento", "idUsuario", idUsuario, "idEvento", idEvento); }
    /**
     * Like filtrarEvento, the like and attendance calls take the user id from the caller instead
     * of me(), so they act for whatever id is passed.
     */
    public static String agregarGustaEvento(String idUsuario, String idEvento) { return post("agregarGustaEvento", "idUsuario", idUsuario, "idEvento", idEvento); }
    public static String eliminarGustaEvento(String idUsuario, String idEvento) { return post("eliminarGustaEvento", "idUsuario", idUsuario, "idEvento", idEvento); }
    public static String compartirEvento(String idEvento, String idUsuario) { return post("compartirEvento", "idEvento", idEvento, "idUsuario", idUsuario); }
    public static String insertarVisitaEvento(String idEvento) { return post("insertarVisitaEvento", "idUsuario", me(), "idEvento", idEvento); }
    public static String reportarEventoFalso(String idEvento) { return post("reportarEventoFalso", "idUsuario", me(), "idEvento", idEvento); }
    public static String agregarAsistirEvento(String idUsuario, String idEvento, String fechaAsistencia) { return post("agregarAsistirEvento", "idUsuario", idUsuario, "idEvento", idEvento, "fechaAsistencia", fechaAsistencia); }
    public static String eliminarAsistirEvento(String idUsuario, String idEvento) { return post("eliminarAsistirEvento", "idUsuario", idUsuario, "idEvento", idEvento); }
    public static String contadorImpresiones(JSONObject eventos) { return post("contadorImpresiones", "idUsuario", me(), "eventos", String.valueOf(eventos)); }
    public static String enviarEmailParticipantes(String urlPersonalizada, String asunto, String msj) { return post("enviarEmailParticipantes", "idUsuario", me(), "urlPersonalizada", urlPersonalizada, "asunto", asunto, "msj", msj); }

    // Buying
    public static String tieneModulosEntradas(String idEvento) { return post("tieneModulosEntradas", "idUsuario", me(), "idEvento", idEvento); }
    public static String tieneCamposPersonalizados(String idEvento) { return post("tieneCamposPersonalizados", "idUsuario", me(), "idEvento", idEvento); }
    public static String filtrarModulosPorEventoBac(String idEvento) { return post("filtrarModulosPorEventoBac", "idUsuario", me(), "idEvento", idEvento); }
    public static String camposPersonalizadosDisponibles(String idEvento) { return post("camposPersonalizadosDisponibles", "idUsuario", me(), "idEvento", idEvento); }
    public static String guardarTransaccion(String idEvento, String detalles) { return post("guardarTransaccion", "idUsuario", me(), "idEvento", idEvento, "detalles", detalles); }
    public static String guardarTransaccionBac(String idEvento, String detalles) { return post("guardarTransaccionBac", "idUsuario", me(), "idEvento", idEvento, "detalles", detalles); }
    public static String eliminarTransaccion(String idEvento) { return post("eliminarTransaccion", "idUsuario", me(), "idEvento", idEvento); }
    public static String eliminarCarrito(String idCarrito) { return post("eliminarCarrito", "idUsuario", me(), "idCarrito", idCarrito); }
    public static String filtrarCarrito(String idEvento) { return post("filtrarCarrito", "idUsuario", me(), "idEvento", idEvento); }
    public static String realizarCompra(String monto, String cedula, String idCarrito) { return post("realizarCompra", "idUsuario", me(), "monto", monto, "cedula", cedula, "idCarrito", idCarrito); }
    /**
     * Card fields are forwarded unchanged as form values, so ccnumber and ccexp must already be in
     * the format the server reads.
     */
    public static String hacerPago(String idEvento, String moneda, String idCarrito, String ccnumber, String ccexp, String cvv, String cedula) { return post("hacerPago", "idUsuario", me(), "idEvento", idEvento, "moneda", moneda, "idCarrito", idCarrito, "ccnumber", ccnumber, "ccexp", ccexp, "cvv", cvv, "cedula", cedula); }
    public static String hacerPagoDestacado(String idEvento, String moneda, String idCarrito, String ccnumber, String ccexp, String cvv, String cedula, String plan, String total) { return post("hacerPagoDestacado", "idUsuario", me(), "idEvento", idEvento, "moneda", moneda, "idCarrito", idCarrito, "ccnumber", ccnumber, "ccexp", ccexp, "cvv", cvv, "cedula", cedula, "plan", plan, "total", total); }
    public static String verificarCodigo(String idEvento, String codigo) { return post("verificarCodigo", "idUsuario", me(), "idEvento", idEvento, "codigo", codigo); }
    public static String obtenerCodigo(String idEvento, String codigo) { return post("obtenerCodigo", "idUsuario", me(), "idEvento", idEvento, "codigo", codigo); }
    public static String obtenerEntradasCodigo(String idEvento, String codigo, String idCarrito) { return post("obtenerEntradasCodigo", "idUsuario", me(), "idEvento", idEvento, "codigo", codigo, "idCarrito", idCarrito); }
    public static String aplicarCodigoPromocional(String codigo, String idCarrito) { return post("aplicarCodigoPromocional", "idUsuario", me(), "codigo", codigo, "idCarrito", idCarrito); }

    // Helpers

    /** Whether a network is connected (no network I/O: safe on the main thread). */
    public static boolean isOnline(Context context) {
        // A missing service and no active network both count as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The text as a JSON object, or null when it is not one. */
    public static JSONObject getJsonResponse(String json) {
        try {
            // Null input and text that is not a JSON object (such as an HTML error page or a
            // top-level array) both give null, so callers test one value instead of catching.
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The text as a JSON array, or null when it is not one. */
    public static JSONArray getJsonArrayResponse(String json) {
        try {
            return json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * These three accessors pass a null container on as null, and a missing key or a value of
     * another type also gives null. That lets calls chain on a failed answer, as DataAccess does
     * with consultar's null.
     */
    public static JSONArray getJsonArrayFromObject(String key, JSONObject object) {
        return object == null ? null : object.optJSONArray(key);
    }

    public static JSONObject getJsonObjectFromArray(int index, JSONArray array) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static JSONObject getJsonObjectFromObject(String key, JSONObject object) {
        return object == null ? null : object.optJSONObject(key);
    }

    /** Never null: "" when missing or JSON null; an object or array as its JSON text. */
    public static String getString(String key, JSONObject object) {
        // opt returns JSONObject.NULL, not Java null, for an explicit JSON null, which is why both
        // are checked; for {"a":12}, key "a" gives "12".
        Object value = object == null ? null : object.opt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public static boolean getBoolean(String key, JSONObject object) {
        Object value = object == null ? null : object.opt(key);
        // Numbers are true when non-zero after truncation to int, so 1 and 2 are true while 0 and
        // 0.5 are false. Other values go to optBoolean, which accepts booleans and the strings
        // "true"/"false" and gives false for anything else or a null object.
        return value instanceof Number ? ((Number) value).intValue() != 0 : object != null && object.optBoolean(key);
    }

    public static int getInt(String key, JSONObject object) {
        // optInt coerces numeric text and truncates, so "7" and 7.9 both give 7; a missing key,
        // non-numeric text or a null object gives 0.
        return object == null ? 0 : object.optInt(key);
    }

    public static double getDouble(String key, JSONObject object) {
        // optDouble gives NaN for a missing or non-numeric value, and that is mapped to 0 so
        // callers never see NaN; "3.5" as text gives 3.5.
        double value = object == null ? 0 : object.optDouble(key);
        return Double.isNaN(value) ? 0 : value;
    }

    /** The server's date (yyyy-MM-dd'T'HH:mm:ss), or null when missing or unparsable. */
    public static Date getDate(String key, JSONObject object) {
        try {
            // A formatter is made per call because SimpleDateFormat is not thread-safe. A missing
            // value reaches parse as "", which throws and yields null. parse stops after the
            // pattern, so trailing text such as fractional seconds is ignored. Locale.US keeps the
            // digits ASCII, and the time is read in the device's default zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(getString(key, object));
        } catch (ParseException e) {
            return null;
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // getCurrentFocus is null when nothing has focus, and then nothing is hidden, because the
        // window token comes from the focused view.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
