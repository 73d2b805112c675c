package com.velmezo.yapp.utils;

import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.Influencer;
import com.velmezo.yapp.models.TipoTiquete;
import com.velmezo.yapp.models.Tiquete;
import com.velmezo.yapp.utils.provider.ApiConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The organiser's own client of the server: the event administration figures, pausing sales, the
 * influencers and the door scanner's calls. Every method calls the server synchronously on the
 * calling (worker) thread and then hands the answer to the callback on that same thread, so it
 * must not run on the main thread.
 */
public class DataAccess {

    public void getInfoEventoSales(long idEvento, OnLoadInfoEvento listener) {
        JSONObject o = consultar("getInfoEventoSales", idEvento);
        listener.onLoadEvento(o == null ? null : new EventoAdmin(o.optLong("Id_Evento", idEvento),
                ApiConnection.getString("Moneda", o), ApiConnection.getBoolean("Gratis", o),
                o.optInt("Ventas_Hoy"), o.optInt("Ventas_Semana"), o.optInt("Ventas_Mes"), o.optInt("Ventas_Total"),
                ApiConnection.getDouble("Dinero_Hoy", o), ApiConnection.getDouble("Dinero_Semana", o),
                ApiConnection.getDouble("Dinero_Mes", o), ApiConnection.getDouble("Dinero_Total", o),
                o.optInt("Cantidad_Tiquetes"), o.optInt("Cantidad_Referidos")));
    }

    /** The event's ticket types; an empty list when the server cannot be reached. */
    public void getTipoTiquetesEvento(long idEvento, OnLoadInfoEvento listener) {
        ArrayList<TipoTiquete> tipos = new ArrayList<>();
        JSONArray array = ApiConnection.getJsonArrayFromObject("value", consultar("getTipoTiquetesEvento", idEvento));
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject t = array.optJSONObject(i);
            tipos.add(new TipoTiquete(t.optInt("Id_Modulo_Entradas_Evento"), ApiConnection.getString("Nombre", t),
                    t.optInt("Vendidos"), t.optInt("Escaneados"), t.optInt("Cortesia_Vendidos"), t.optInt("Cortesia_Escaneados"),
                    ApiConnection.getDouble("Dinero_Subtotal", t), t.optInt("Cantidad_Entradas_Disponibles"),
                    ApiConnection.getString("Mensaje_Entradas_Agotadas", t)));
        }
        listener.getTipoTiquetesEventoCallback(tipos);
    }

    /** {impresiones, clicks, likes}; zeros when the server cannot be reached. */
    public void getLikesClicksImpresionesEvento(long idEvento, OnLoadInfoEvento listener) {
        JSONObject o = consultar("getLikesClicksImpresionesEvento", idEvento);
        listener.getLikesClicksImpresionesEventoCallback(new int[]{ApiConnection.getInt("Impresiones", o),
                ApiConnection.getInt("Clicks", o), ApiConnection.getInt("Likes", o)});
    }

    /** Never null: empty when there are none or the server cannot be reached. */
    public ArrayList<Influencer> getInfluencersEvento(long idEvento) {
        ArrayList<Influencer> influencers = new ArrayList<>();
        JSONArray array = ApiConnection.getJsonArrayFromObject("value", consultar("getInfluencersEvento", idEvento));
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            influencers.add(new Influencer(ApiConnection.getString("Nombre", o), ApiConnection.getString("Correo", o), o.optInt("Cantidad")));
        }
        return influencers;
    }

    /** Saves each ticket type's available count and sold-out message; false when not saved. */
    public boolean setTiquetesDisponibles(int idEvento, ArrayList<TipoTiquete> tipoTiquetes) {
        try {
            JSONArray tipos = new JSONArray();
            for (TipoTiquete t : tipoTiquetes) {
                if (t.isCortecia()) continue;
                tipos.put(new JSONObject().put("Id_Modulo_Entradas_Evento", t.getIdModuloEntradasEvento()).put("Nombre", t.getNombre())
                        .put("Cantidad_Entradas_Disponibles", t.getTiquetesDisponibles()).put("Mensaje_Entradas_Agotadas", t.getMensaje()));
            }
            return ApiConnection.getBoolean("value", ApiConnection.getJsonResponse(ApiConnection.post("setTiquetesDisponibles",
                    "idEvento", String.valueOf(idEvento), "tipos", tipos.toString())));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The event's tickets for the door scanner; an empty list when the server cannot be reached. */
    public void getTiquetesEvento(long idEvento, OnLoadInfoEvento listener) {
        ArrayList<Tiquete> tiquetes = new ArrayList<>();
        JSONArray array = ApiConnection.getJsonArrayFromObject("value", consultar("getTiquetesEvento", idEvento));
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            tiquetes.add(new Tiquete(o.optInt("Id_Entrada"), ApiConnection.getString("Codigo_Encriptado", o), ApiConnection.getBoolean("Canjeada", o)));
        }
        listener.getTiquetesEventoCallback(tiquetes);
    }

    /**
     * Marks the ticket with this code (its Codigo_Encriptado, or the address its QR carries)
     * scanned at the event. The server's verdict: 1 scanned now, -1 already scanned, -2 a ticket
     * of another event, -3 unknown code; 0 when the server cannot be reached.
     */
    public int escanearTiquete(long idEvento, String codigo) {
        try {
            JSONObject o = ApiConnection.getJsonResponse(ApiConnection.post("escanearTiquete",
                    "idEvento", String.valueOf(idEvento), "codigo", codigo));
            return ApiConnection.getInt("0", ApiConnection.getJsonObjectFromObject("resultado", o));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Rounds to two decimals (half up), as the figures are shown. */
    public static double roundDouble(double valor) {
        return Math.round(valor * 100) / 100.0;
    }

    /** The call's answer for the event, or null when the server cannot be reached. */
    private JSONObject consultar(String call, long idEvento) {
        try {
            return ApiConnection.getJsonResponse(ApiConnection.post(call, "idEvento", String.valueOf(idEvento)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
