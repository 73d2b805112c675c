/*
 * Part of the stand-in backend (see Backend): the organiser's calls (the app's DataAccess). The
 * figures are computed from the data held: tickets and purchases, the event's modules, and the
 * "likes", "visits" and "impressions" rows that the event calls record. Also the door scanner's
 * calls: the event's tickets and marking one scanned.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Organiser {

    static void register(Map<String, Backend.Handler> r) {
        r.put("getInfoEventoSales", p -> {
            JSONObject ev = evento(p);
            int[] ventas = new int[4];
            double[] dinero = new double[4];
            int cantidad = 0, referidos = 0;
            // From the start of today, of this week (Monday) and of this month; the last is all.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            long dia = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            long semana = c.getTimeInMillis();
            c.setTimeInMillis(dia); c.set(Calendar.DAY_OF_MONTH, 1);
            long[] desde = {dia, semana, c.getTimeInMillis(), Long.MIN_VALUE};
            for (JSONObject t : Store.where("tickets", "Id_Evento", p.get("idEvento"))) {
                cantidad++;
                if (!Buying.vacio(t.optString("Referido"))) referidos++;
                if (si(t, "Cortesia")) continue;
                Date f = Buying.parse(fechaCompra(t));
                long cuando = f == null ? Long.MIN_VALUE : f.getTime();
                for (int k = 0; k < 4; k++)
                    if (k == 3 || cuando >= desde[k]) { ventas[k]++; dinero[k] += t.optDouble("Precio", 0); }
            }
            return new JSONObject().put("Id_Evento", ev.opt("Id_Evento")).put("Moneda", "1".equals(ev.optString("Id_Tipo_Moneda")) ? "USD" : "CRC")
                    .put("Gratis", si(ev, "Es_Gratis")).put("Ventas_Hoy", ventas[0]).put("Ventas_Semana", ventas[1]).put("Ventas_Mes", ventas[2])
                    .put("Ventas_Total", ventas[3]).put("Dinero_Hoy", Buying.redondear(dinero[0])).put("Dinero_Semana", Buying.redondear(dinero[1]))
                    .put("Dinero_Mes", Buying.redondear(dinero[2])).put("Dinero_Total", Buying.redondear(dinero[3]))
                    .put("Cantidad_Tiquetes", cantidad).put("Cantidad_Referidos", referidos).toString();
        });
        r.put("getTipoTiquetesEvento", p -> {
            evento(p);
            List<JSONObject> tickets = Store.where("tickets", "Id_Evento", p.get("idEvento"));
            JSONArray out = new JSONArray();
            for (JSONObject m : Store.where("modulos", "Id_Evento", p.get("idEvento"))) {
                // Vendidos counts courtesies too; Escaneados and the money only the others.
                int vendidos = 0, escaneados = 0, cortesias = 0, cortesiasEscaneadas = 0;
                double dinero = 0;
                for (JSONObject t : tickets) {
                    if (!t.optString("Id_Modulo").equals(m.optString("Id_Modulo_Entradas_Evento"))) continue;
                    vendidos++;
                    if (si(t, "Cortesia")) { cortesias++; if (si(t, "Canjeada")) cortesiasEscaneadas++; }
                    else { dinero += t.optDouble("Precio", 0); if (si(t, "Canjeada")) escaneados++; }
                }
                out.put(new JSONObject().put("Id_Modulo_Entradas_Evento", m.opt("Id_Modulo_Entradas_Evento")).put("Nombre", m.optString("Nombre"))
                        .put("Vendidos", vendidos).put("Escaneados", escaneados).put("Cortesia_Vendidos", cortesias)
                        .put("Cortesia_Escaneados", cortesiasEscaneadas).put("Dinero_Subtotal", Buying.redondear(dinero))
                        .put("Cantidad_Entradas_Disponibles", m.optInt("Cantidad_Entradas_Disponibles"))
                        .put("Mensaje_Entradas_Agotadas", m.optString("Mensaje_Entradas_Agotadas")));
            }
            return new JSONObject().put("value", out).toString();
        });
        r.put("getLikesClicksImpresionesEvento", p -> {
            evento(p);
            return new JSONObject().put("Impresiones", contar("impressions", p)).put("Clicks", contar("visits", p))
                    .put("Likes", contar("likes", p)).toString();
        });
        r.put("getInfluencersEvento", p -> {
            Map<String, Integer> cuenta = new LinkedHashMap<>();
            for (JSONObject t : Store.where("tickets", "Id_Evento", p.get("idEvento")))
                if (!Buying.vacio(t.optString("Referido"))) cuenta.merge(t.optString("Referido"), 1, Integer::sum);
            List<Map.Entry<String, Integer>> lista = new ArrayList<>(cuenta.entrySet());
            lista.sort((a, b) -> b.getValue() - a.getValue());
            JSONArray out = new JSONArray();
            for (Map.Entry<String, Integer> e : lista) {
                JSONObject u = Store.find("users", "Id_Usuario", e.getKey());
                out.put(new JSONObject().put("Nombre", u == null ? e.getKey() : u.optString("Nombre_Completo"))
                        .put("Correo", u == null ? "" : u.optString("Email_Primario")).put("Cantidad", e.getValue()));
            }
            return new JSONObject().put("value", out).toString();
        });
        r.put("setTiquetesDisponibles", p -> {
            evento(p);
            JSONArray tipos = new JSONArray(p.get("tipos") == null ? "[]" : p.get("tipos"));
            boolean ok = true;
            for (int i = 0; i < tipos.length(); i++) {
                JSONObject t = tipos.getJSONObject(i), m = null;
                for (JSONObject x : Store.where("modulos", "Id_Evento", p.get("idEvento")))
                    if (m == null && (x.optString("Id_Modulo_Entradas_Evento").equals(t.optString("Id_Modulo_Entradas_Evento"))
                            || t.optInt("Id_Modulo_Entradas_Evento") <= 0 && x.optString("Nombre").equals(t.optString("Nombre")))) m = x;
                if (m == null) { ok = false; continue; }
                m.put("Cantidad_Entradas_Disponibles", Math.max(0, t.optInt("Cantidad_Entradas_Disponibles")))
                        .put("Mensaje_Entradas_Agotadas", t.optString("Mensaje_Entradas_Agotadas"));
            }
            Buying.sincronizar(p.get("idEvento"));
            return new JSONObject().put("value", ok).toString();
        });
        r.put("getTiquetesEvento", p -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : Store.where("tickets", "Id_Evento", p.get("idEvento")))
                out.put(new JSONObject().put("Id_Entrada", t.opt("Id_Entrada")).put("Codigo_Encriptado", t.optString("Codigo_Encriptado"))
                        .put("Canjeada", si(t, "Canjeada")));
            return new JSONObject().put("value", out).toString();
        });
        // 1 scanned now, -1 already scanned, -2 a ticket of another event, -3 unknown code.
        r.put("escanearTiquete", p -> {
            String codigo = String.valueOf(p.get("codigo")).trim();
            if (codigo.contains("codigo=")) codigo = codigo.substring(codigo.indexOf("codigo=") + 7);
            JSONObject t = Buying.vacio(codigo) ? null : Store.find("tickets", "Codigo_Encriptado", codigo);
            int n = t == null ? -3 : !t.optString("Id_Evento").equals(p.get("idEvento")) ? -2 : si(t, "Canjeada") ? -1 : 1;
            if (n == 1) {
                t.put("Canjeada", true).put("Fecha_Escaneo", Buying.ahora());
                JSONObject m = Store.find("modulos", "Id_Modulo_Entradas_Evento", t.opt("Id_Modulo"));
                if (m != null) m.put("Cantidad_Entradas_Canjeadas", m.optInt("Cantidad_Entradas_Canjeadas") + 1);
            }
            return Buying.numero("resultado", n);
        });
    }

    static JSONObject evento(Map<String, String> p) {
        JSONObject ev = Store.find("events", "Id_Evento", p.get("idEvento"));
        if (ev == null) throw new Backend.ClientError("no such event: " + p.get("idEvento"));
        return ev;
    }

    /** The rows of a table for the event; a row may carry a count (Cantidad). */
    static int contar(String tabla, Map<String, String> p) {
        int n = 0;
        for (JSONObject row : Store.where(tabla, "Id_Evento", p.get("idEvento"))) n += row.optInt("Cantidad", 1);
        return n;
    }

    /** A ticket's purchase date: its own, else its purchase's. */
    static String fechaCompra(JSONObject t) {
        if (t.has("Fecha_Compra")) return t.optString("Fecha_Compra");
        JSONObject compra = Store.find("purchases", "Id_Compra", t.opt("Id_Compra"));
        return compra == null ? "" : compra.optString("Fecha_Compra");
    }

    /** A flag of the data file, true or 1. */
    static boolean si(JSONObject row, String key) {
        Object v = row.opt(key);
        return v instanceof Number ? ((Number) v).intValue() != 0 : row.optBoolean(key);
    }
}
