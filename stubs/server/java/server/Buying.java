/*
 * Part of the stand-in backend (see Backend): buying. Ticket modules ("modulos"), custom fields
 * ("campos"), carts ("carritos"), discount codes ("codigos"), purchases ("purchases") with the
 * tickets they create ("tickets"), and featured-event payments ("destacados"). Card payments go
 * to Gateway, the billing stand-in, which declines unless a test has set it paid.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Buying {
    static final double[] TOTAL_PLAN = {19, 39, 69};
    static final int[] RADIO_PLAN = {25, 50, 100};

    static void register(Map<String, Backend.Handler> r) {
        r.put("tieneModulosEntradas", p -> new JSONObject().put("0", Store.where("modulos", "Id_Evento", p.get("idEvento")).isEmpty() ? "0" : "1").toString());
        r.put("tieneCamposPersonalizados", p -> new JSONObject().put("0", Store.where("campos", "id_evento", p.get("idEvento")).isEmpty() ? "0" : "1").toString());
        r.put("filtrarModulosPorEventoBac", p -> value(Store.where("modulos", "Id_Evento", p.get("idEvento"))));
        r.put("camposPersonalizadosDisponibles", p -> {
            List<JSONObject> campos = Store.where("campos", "id_evento", p.get("idEvento"));
            campos.sort((a, b) -> a.optInt("orden") - b.optInt("orden"));
            return value(campos);
        });
        r.put("guardarTransaccion", Buying::guardar);
        r.put("guardarTransaccionBac", Buying::guardar);
        r.put("eliminarTransaccion", p -> {
            int n = 0;
            for (JSONObject c : abiertos(p)) { Store.remove("carritos", c); n = 1; }
            return new JSONObject().put("tiene", new JSONObject().put("0", n)).toString();
        });
        r.put("eliminarCarrito", p -> {
            JSONObject c = carrito(p);
            if (c != null) Store.remove("carritos", c);
            return new JSONObject().put("eliminado", new JSONObject().put("0", c == null ? 0 : 1)).toString();
        });
        r.put("filtrarCarrito", p -> value(abiertos(p)));
        r.put("realizarCompra", p -> {
            JSONObject c = carrito(p);
            if (c == null || total(c) > 0) return numero("creado", -25);
            return numero("creado", disponible(c) ? comprar(c, p.get("cedula")) : -6);
        });
        r.put("hacerPago", p -> {
            JSONObject c = carrito(p);
            if (c == null) return pago(-101, "La transacción no existe o ya fue procesada.", "", 0);
            if (!disponible(c)) return pago(-101, "No hay suficientes entradas disponibles.", "", 0);
            // Gateway.cobrar never charges the card here: it answers result -1 unless test code
            // has set Gateway.paid, and the answer then goes back with resultado_compra 0 and no
            // purchase is made, whereas a real card gateway charges the card and approves or
            // declines it on its own.
            JSONObject g = Gateway.cobrar(p.get("ccnumber"), p.get("ccexp"), p.get("cvv"), total(c));
            if (g.getInt("result") != 1) return g.put("resultado_compra", 0).toString();
            return g.put("resultado_compra", comprar(c, p.get("cedula"))).toString();
        });
        r.put("hacerPagoDestacado", p -> {
            int plan = entero(p.get("plan"), -1);
            JSONObject ev = Store.find("events", "Id_Evento", p.get("idEvento"));
            if (ev == null || usuario(p) == null || plan < 0 || plan > 2 || Math.abs(decimal(p.get("total")) - TOTAL_PLAN[plan]) > 0.001)
                return pago(-101, "El plan o el monto no son válidos.", "", 0);
            // As with hacerPago, no card is charged: the plan's price goes to Gateway.cobrar, and
            // nothing is recorded and the event is not marked featured unless test code has set
            // Gateway.paid, unlike a real gateway, which decides on the card itself.
            JSONObject g = Gateway.cobrar(p.get("ccnumber"), p.get("ccexp"), p.get("cvv"), TOTAL_PLAN[plan]);
            if (g.getInt("result") != 1) return g.put("resultado_compra", 0).toString();
            long id = Store.insert("destacados", "Id_Destacado", new JSONObject().put("Id_Evento", ev.opt("Id_Evento"))
                    .put("Id_Usuario", Long.parseLong(p.get("idUsuario"))).put("Plan", plan).put("Monto", TOTAL_PLAN[plan])
                    .put("Fecha", ahora())).getLong("Id_Destacado");
            ev.put("EventoDestacado", ev.opt("EventoDestacado") instanceof Boolean ? (Object) true : 1).put("Radio_Exposicion", RADIO_PLAN[plan]);
            return pago(1, String.valueOf(id), "100", id);
        });
        r.put("verificarCodigo", p -> {
            if (vacio(p.get("codigo"))) return numero("resultado", -1);
            if (vacio(p.get("idEvento")) || usuario(p) == null) return numero("resultado", -2);
            return numero("resultado", validar(codigo(p)));
        });
        r.put("obtenerCodigo", p -> new JSONObject().put("resultado", codigo(p)).toString());
        r.put("obtenerEntradasCodigo", p -> {
            JSONObject cod = codigo(p), c = carrito(p);
            return new JSONObject().put("resultado", new JSONObject().put("value", cod == null || c == null ? new JSONArray() : afectadas(c, cod))).toString();
        });
        r.put("aplicarCodigoPromocional", p -> {
            JSONObject cod = Store.find("codigos", "Id_Codigo_Descuento", p.get("codigo")), c = carrito(p);
            int v = validar(cod);
            if (v <= 0) return numero("resultado", v);
            if (c == null || !c.optString("Id_Evento").equals(cod.optString("Id_Evento"))) return numero("resultado", -8);
            if (c.has("Id_Codigo_Descuento")) return numero("resultado", -9);
            JSONArray es = afectadas(c, cod);
            if (es.length() == 0) return numero("resultado", -10);
            for (int i = 0; i < es.length(); i++) {
                JSONObject e = es.getJSONObject(i);
                e.put("Precio", e.getDouble("Precio") - e.getDouble("Precio") * cod.optDouble("Porcentaje", 0) / 100);
            }
            c.put("Id_Codigo_Descuento", cod.opt("Id_Codigo_Descuento"));
            return numero("resultado", es.length());
        });
    }

    /** guardarTransaccion / guardarTransaccionBac: a cart with one entry per ticket of detalles. */
    static String guardar(Map<String, String> p) throws Exception {
        if (usuario(p) == null) return numero("creado", -25);
        if (!abiertos(p).isEmpty()) return numero("creado", -21);
        JSONObject ev = Store.find("events", "Id_Evento", p.get("idEvento"));
        JSONArray det = new JSONArray(p.get("detalles") == null ? "[]" : p.get("detalles")), entradas = new JSONArray();
        for (int i = 0; i < det.length(); i++) {
            // "idModulo~cantidad~idTipoMoneda~[   ]Campo: valor[   ]Campo: valor..."
            String[] d = det.getString(i).split("~", 4);
            JSONObject m = Store.find("modulos", "Id_Modulo_Entradas_Evento", d[0]);
            if (m == null || !m.optString("Id_Evento").equals(p.get("idEvento"))) return numero("creado", -6);
            for (int k = Math.max(1, entero(d.length > 1 ? d[1] : "1", 1)); k > 0; k--)
                entradas.put(new JSONObject().put("Id_Modulo", m.opt("Id_Modulo_Entradas_Evento")).put("Nombre_Modulo", m.optString("Nombre"))
                        .put("Precio", ev != null && Organiser.si(ev, "Es_Gratis") ? 0 : m.optDouble("Costo_Final", 0))
                        .put("Campos", d.length > 3 ? d[3] : ""));
        }
        JSONObject c = new JSONObject().put("Id_Usuario", Long.parseLong(p.get("idUsuario"))).put("Id_Evento", Long.parseLong(p.get("idEvento")))
                .put("Estado", "abierto").put("Fecha", ahora()).put("Referido", p.containsKey("referido") ? p.get("referido") : "").put("Entradas", entradas);
        if (entradas.length() == 0 || !disponible(c)) return numero("creado", -6);
        return numero("creado", Store.insert("carritos", "Id_Carrito", c).getLong("Id_Carrito"));
    }

    /** Turns the open cart into a purchase with its tickets; returns the purchase id. */
    static long comprar(JSONObject c, String cedula) throws Exception {
        JSONObject ev = Store.find("events", "Id_Evento", c.opt("Id_Evento"));
        String hoy = ahora();
        JSONObject compra = Store.insert("purchases", "Id_Compra", new JSONObject().put("Id_Usuario", c.opt("Id_Usuario"))
                .put("Id_Evento", c.opt("Id_Evento")).put("Id_Carrito", c.opt("Id_Carrito")).put("Monto", total(c))
                .put("Cedula", cedula == null ? "" : cedula).put("Fecha_Compra", hoy).put("Referido", c.optString("Referido")));
        long id = compra.getLong("Id_Compra");
        JSONArray es = c.getJSONArray("Entradas");
        for (int i = 0; i < es.length(); i++) {
            JSONObject e = es.getJSONObject(i), m = Store.find("modulos", "Id_Modulo_Entradas_Evento", e.opt("Id_Modulo"));
            m.put("Cantidad_Entradas_Disponibles", m.optInt("Cantidad_Entradas_Disponibles") - 1);
            String codigo = UUID.randomUUID().toString().replace("-", "");
            Store.insert("tickets", "Id_Entrada", new JSONObject().put("Id_Evento", c.opt("Id_Evento")).put("Id_Compra", id)
                    .put("Id_Usuario", c.opt("Id_Usuario")).put("Id_Modulo", e.opt("Id_Modulo")).put("Canjeada", false).put("Fecha_Escaneo", "")
                    .put("Fecha_Evento", fecha(ev == null ? null : ev.opt("Fecha_Inicio"))).put("Nombre_Evento", ev == null ? "" : ev.optString("Nombre"))
                    .put("Nombre_Modulo", e.optString("Nombre_Modulo")).put("Precio", redondear(e.optDouble("Precio", 0))).put("Cortesia", false)
                    .put("Codigo_Encriptado", codigo).put("Boleto", Backend.base() + "/boleto?codigo=" + codigo)
                    .put("URL_Factura", Backend.base() + "/factura?compra=" + id).put("Referido", c.optString("Referido"))
                    .put("Campos", e.optString("Campos")).put("Fecha_Compra", hoy));
        }
        JSONObject cod = c.has("Id_Codigo_Descuento") ? Store.find("codigos", "Id_Codigo_Descuento", c.opt("Id_Codigo_Descuento")) : null;
        if (cod != null) cod.put("Cantidad_Utilizado", cod.optInt("Cantidad_Utilizado") + 1).put("Utilizado", true);
        c.put("Estado", "comprado").put("Id_Compra", id);
        sincronizar(c.opt("Id_Evento"));
        return id;
    }

    /** Keeps the event row's Entradas_Disponibles and Cantidad_Vendidas in step with its modules and tickets. */
    static void sincronizar(Object idEvento) throws Exception {
        JSONObject ev = Store.find("events", "Id_Evento", idEvento);
        List<JSONObject> modulos = Store.where("modulos", "Id_Evento", idEvento);
        if (ev == null || modulos.isEmpty()) return;
        int n = 0;
        for (JSONObject m : modulos) n += Math.max(0, m.optInt("Cantidad_Entradas_Disponibles"));
        ev.put("Entradas_Disponibles", n).put("Cantidad_Vendidas", Store.where("tickets", "Id_Evento", idEvento).size());
    }

    /** Whether every module of the cart still has the tickets it asks for. */
    static boolean disponible(JSONObject c) throws Exception {
        Map<String, Integer> pedidos = new HashMap<>();
        JSONArray es = c.getJSONArray("Entradas");
        for (int i = 0; i < es.length(); i++) pedidos.merge(es.getJSONObject(i).optString("Id_Modulo"), 1, Integer::sum);
        for (Map.Entry<String, Integer> e : pedidos.entrySet()) {
            JSONObject m = Store.find("modulos", "Id_Modulo_Entradas_Evento", e.getKey());
            if (m == null || m.optInt("Cantidad_Entradas_Disponibles") < e.getValue()) return false;
        }
        return true;
    }

    /** The cart's entries a code discounts: those of its module that still cost something. */
    static JSONArray afectadas(JSONObject c, JSONObject cod) throws Exception {
        JSONArray es = c.getJSONArray("Entradas"), out = new JSONArray();
        for (int i = 0; i < es.length(); i++) {
            JSONObject e = es.getJSONObject(i);
            if (e.optString("Id_Modulo").equals(cod.optString("Id_Modulo_Entradas_Evento")) && e.optDouble("Precio", 0) > 0) out.put(e);
        }
        return out;
    }

    /** A discount code's state: its id when usable, else -3 unknown, -4 inactive, -5 not yet, -6 expired, -7 used up. */
    static int validar(JSONObject cod) {
        if (cod == null) return -3;
        if (!cod.optBoolean("Activo")) return -4;
        String hoy = ahora();
        if (hoy.compareTo(cod.optString("Fecha_Inicio")) < 0) return -5;
        if (!cod.optString("Fecha_Fin").isEmpty() && hoy.compareTo(cod.optString("Fecha_Fin")) > 0) return -6;
        if (cod.optBoolean("Codigo_Unico") && cod.optBoolean("Utilizado")
                || cod.optInt("Cantidad_Maxima") > 0 && cod.optInt("Cantidad_Utilizado") >= cod.optInt("Cantidad_Maxima")) return -7;
        return cod.optInt("Id_Codigo_Descuento");
    }

    /** The event's code with the text of field codigo (case ignored), or null. */
    static JSONObject codigo(Map<String, String> p) {
        for (JSONObject cod : Store.where("codigos", "Id_Evento", p.get("idEvento")))
            if (cod.optString("Codigo").equalsIgnoreCase(String.valueOf(p.get("codigo")).trim())) return cod;
        return null;
    }

    /** The logged-in user of the call (field idUsuario), or null. */
    static JSONObject usuario(Map<String, String> p) {
        return vacio(p.get("idUsuario")) ? null : Store.find("users", "Id_Usuario", p.get("idUsuario"));
    }

    /** The open cart idCarrito of the calling user, or null. */
    static JSONObject carrito(Map<String, String> p) {
        JSONObject c = Store.find("carritos", "Id_Carrito", p.get("idCarrito"));
        return c == null || !c.optString("Id_Usuario").equals(p.get("idUsuario")) || !"abierto".equals(c.optString("Estado")) ? null : c;
    }

    /** The calling user's open carts for event idEvento. */
    static List<JSONObject> abiertos(Map<String, String> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : Store.where("carritos", "Id_Usuario", p.get("idUsuario")))
            if (c.optString("Id_Evento").equals(p.get("idEvento")) && "abierto".equals(c.optString("Estado"))) out.add(c);
        return out;
    }

    static double total(JSONObject c) throws Exception {
        double t = 0;
        JSONArray es = c.getJSONArray("Entradas");
        for (int i = 0; i < es.length(); i++) t += es.getJSONObject(i).optDouble("Precio", 0);
        return redondear(t);
    }

    static String value(List<JSONObject> rows) throws Exception {
        return new JSONObject().put("value", new JSONArray(rows)).toString();
    }

    static String numero(String key, long n) throws Exception {
        return new JSONObject().put(key, new JSONObject().put("0", n)).toString();
    }

    static String pago(int result, String msg1, String msg2, long compra) throws Exception {
        return new JSONObject().put("result", result).put("msg1", msg1).put("msg2", msg2).put("resultado_compra", compra).toString();
    }

    static double redondear(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static boolean vacio(String s) {
        return s == null || s.trim().isEmpty();
    }

    static int entero(String s, int otro) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return otro; }
    }

    static double decimal(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return -1; }
    }

    static SimpleDateFormat formato() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    static String ahora() {
        return formato().format(new Date());
    }

    /** A date of the data file as the server's text: epoch seconds are converted, text kept. */
    static String fecha(Object v) {
        if (v instanceof Number) return formato().format(new Date(((Number) v).longValue() * 1000));
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    /** The server's date text as a Date, or null. */
    static Date parse(String s) {
        try { return formato().parse(s); } catch (Exception e) { return null; }
    }
}
