/*
 * Part of the stand-in backend (see Backend): events as the app's home, event and "my events"
 * screens call them. Every like, attendance, share, visit, impression and report is kept as a row
 * (Id_Evento, Id_Usuario, Fecha) of its table ("likes", "attendance", "shares", "visits",
 * "impressions" with Cantidad, "reports"), and the event row carries the counts (Cantidad_Likes,
 * Visitas, Impresiones, Compartidos) and Finalizado. Mails to participants go to "outbox".
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class Events {

    static void register(Map<String, Backend.Handler> r) {
        r.put("getPremium", p -> lista(e -> e.optInt("EventoDestacado") == 1 && !finalizado(e)));
        r.put("getRecommended", p -> lista(e -> !finalizado(e)));
        r.put("getEventosConVisitas", p -> misEventos(p, false));
        r.put("getEventosPasadosConVisitas", p -> misEventos(p, true));
        r.put("filtrarEvento", p -> {
            Accounts.usuario(p);
            JSONObject a = fila("attendance", p);
            return new JSONObject().put("Me_Gusta", fila("likes", p) == null ? 0 : 1).put("Asistir", a == null ? 0 : 1)
                    .put("FechaAsistencia", a == null ? "" : a.optString("Fecha_Asistencia")).toString();
        });
        r.put("agregarGustaEvento", p -> anotar("likes", "Id_Me_Gusta", p, true, true));
        r.put("eliminarGustaEvento", p -> quitar("likes", p));
        r.put("compartirEvento", p -> anotar("shares", "Id_Compartido", p, true, false));
        r.put("insertarVisitaEvento", p -> anotar("visits", "Id_Visita", p, false, false));
        r.put("reportarEventoFalso", p -> anotar("reports", "Id_Reporte", p, false, false));
        r.put("agregarAsistirEvento", p -> {
            String fecha = p.getOrDefault("fechaAsistencia", "") + "T00:00:00";
            if (Accounts.fecha(fecha) == null) return Accounts.value(false);
            String ok = anotar("attendance", "Id_Asistencia", p, true, true);
            JSONObject a = fila("attendance", p);
            if (a != null) a.put("Fecha_Asistencia", fecha);
            return ok;
        });
        r.put("eliminarAsistirEvento", p -> quitar("attendance", p));
        r.put("contadorImpresiones", p -> {
            JSONArray a = new JSONObject(p.getOrDefault("eventos", "{}")).optJSONArray("eventos");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject e = Store.find("events", "URL_Personalizada", a.getJSONObject(i).optString("url"));
                if (e == null) continue;
                Store.insert("impressions", "Id_Impresion", new JSONObject().put("Id_Evento", e.opt("Id_Evento"))
                        .put("URL_Personalizada", e.optString("URL_Personalizada")).put("Cantidad", a.getJSONObject(i).optInt("cantidadImpresiones", 1))
                        .put("Id_Usuario", idUsuario(p)).put("Fecha", Accounts.ahora()));
                contar(e);
            }
            return Accounts.value(a != null);
        });
        r.put("enviarEmailParticipantes", p -> {
            JSONObject e = Store.find("events", "URL_Personalizada", p.getOrDefault("urlPersonalizada", ""));
            String asunto = p.getOrDefault("asunto", "").trim(), msj = p.getOrDefault("msj", "").trim();
            if (e == null || asunto.isEmpty() || msj.isEmpty() || !e.optString("Id_Usuario_Creador").equals(String.valueOf(idUsuario(p))))
                return Accounts.value(false);
            Set<String> para = new LinkedHashSet<>();
            for (JSONObject t : Store.where("tickets", "Id_Evento", e.opt("Id_Evento"))) {
                JSONObject u = Store.find("users", "Id_Usuario", t.opt("Id_Usuario"));
                if (u != null) para.add(u.optString("Email_Primario"));
            }
            for (String email : para) Accounts.correo(email, asunto, msj, e.opt("Id_Evento"));
            return Accounts.value(true);
        });
    }

    /** {"value":[event]} of the events that pass the test. */
    static String lista(Predicate<JSONObject> test) throws Exception {
        JSONArray t = Store.table("events"), a = new JSONArray();
        for (int i = 0; i < t.length(); i++) if (test.test(t.getJSONObject(i))) a.put(contar(t.getJSONObject(i)));
        return new JSONObject().put("value", a).toString();
    }

    /** The user's events (created, attended or with a ticket), current or past. */
    static String misEventos(Map<String, String> p, boolean pasados) throws Exception {
        String id = String.valueOf(Accounts.usuario(p).opt("Id_Usuario"));
        return lista(e -> finalizado(e) == pasados && (e.optString("Id_Usuario_Creador").equals(id)
                || Store.where("attendance", "Id_Evento", e.opt("Id_Evento")).stream().anyMatch(a -> a.optString("Id_Usuario").equals(id))
                || Store.where("tickets", "Id_Evento", e.opt("Id_Evento")).stream().anyMatch(a -> a.optString("Id_Usuario").equals(id))));
    }

    static boolean finalizado(JSONObject e) {
        Date fin = Accounts.fecha(e.optString("Fecha_Fin"));
        return fin != null && fin.before(new Date());
    }

    /** Brings the event row's counts up to date; returns the row. */
    static JSONObject contar(JSONObject e) throws Exception {
        Object id = e.opt("Id_Evento");
        int impresiones = 0;
        for (JSONObject i : Store.where("impressions", "Id_Evento", id)) impresiones += i.optInt("Cantidad");
        return e.put("Cantidad_Likes", Store.where("likes", "Id_Evento", id).size()).put("Visitas", Store.where("visits", "Id_Evento", id).size())
                .put("Impresiones", impresiones).put("Compartidos", Store.where("shares", "Id_Evento", id).size()).put("Finalizado", finalizado(e));
    }

    /** The logged-in user's row of the table for the event, or null. */
    static JSONObject fila(String tabla, Map<String, String> p) {
        for (JSONObject f : Store.where(tabla, "Id_Evento", p.getOrDefault("idEvento", "")))
            if (f.optString("Id_Usuario").equals(p.get("idUsuario"))) return f;
        return null;
    }

    /** Adds a row (once per user when unico); the user must be logged in when conSesion. */
    static String anotar(String tabla, String idCampo, Map<String, String> p, boolean conSesion, boolean unico) throws Exception {
        if (conSesion) Accounts.usuario(p);
        JSONObject e = Store.find("events", "Id_Evento", p.getOrDefault("idEvento", ""));
        if (e == null) return Accounts.value(false);
        if (!unico || fila(tabla, p) == null)
            Store.insert(tabla, idCampo, new JSONObject().put("Id_Evento", e.opt("Id_Evento")).put("Id_Usuario", idUsuario(p)).put("Fecha", Accounts.ahora()));
        contar(e);
        return Accounts.value(true);
    }

    static String quitar(String tabla, Map<String, String> p) throws Exception {
        Accounts.usuario(p);
        for (JSONObject f; (f = fila(tabla, p)) != null; ) Store.remove(tabla, f);
        JSONObject e = Store.find("events", "Id_Evento", p.getOrDefault("idEvento", ""));
        if (e != null) contar(e);
        return Accounts.value(e != null);
    }

    /** The caller's user id, 0 when none is logged in. */
    static long idUsuario(Map<String, String> p) {
        JSONObject u = Store.find("users", "Id_Usuario", p.getOrDefault("idUsuario", ""));
        return u == null ? 0 : u.optLong("Id_Usuario");
    }
}
