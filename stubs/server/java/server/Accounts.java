/*
 * Part of the stand-in backend (see Backend): accounts and profile. Users live in the "users"
 * table (their Password and Facebook_Id are never answered); mails the server would send go to
 * the "outbox" table instead; uploaded photos to Backend.files. Tickets are read from "tickets",
 * which purchases fill (see Buying).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Accounts {

    static void register(Map<String, Backend.Handler> r) {
        r.put("login", p -> {
            JSONObject u = porEmail(p.get("email"));
            boolean ok = u != null && !u.optString("Password").isEmpty() && u.optString("Password").equals(p.get("password"));
            return (ok ? publico(u) : new JSONObject()).put("Existe", ok).toString();
        });
        r.put("emailLogin", p -> {
            JSONObject u = porEmail(p.get("email"));
            if (u == null) throw new Backend.ClientError("no such user");
            return publico(u).toString();
        });
        r.put("existEmail", p -> value(porEmail(p.get("email")) != null));
        r.put("existUser", p -> value(porUsuario(p.get("user")) != null));
        r.put("lostPassword", p -> {
            JSONObject u = porEmail(p.get("email"));
            if (u != null) correo(u.optString("Email_Primario"), "Recupera tu contraseña de Yapp",
                    "Hola " + u.optString("Nombre_Completo") + ", entra en " + Backend.base() + "/reset?token=" + UUID.randomUUID() + " para elegir una nueva contraseña.", null);
            return value(u != null);
        });
        r.put("signUp", p -> {
            String email = p.getOrDefault("email", "").trim(), user = p.getOrDefault("user", "").trim();
            if (email.isEmpty() || user.isEmpty() || p.getOrDefault("password", "").isEmpty()
                    || porEmail(email) != null || porUsuario(user) != null) return creado(null);
            return creado(nuevo(p.getOrDefault("name", "").trim(), "", user, email, p.get("password"), "", 0, ""));
        });
        r.put("signUpWithFB", p -> {
            JSONObject fb = new JSONObject(p.getOrDefault("fbProfile", "{}"));
            String id = fb.optString("id"), email = fb.optString("email");
            if (id.isEmpty()) return creado(null);
            JSONObject u = Store.find("users", "Facebook_Id", id);
            if (u == null && !email.isEmpty()) u = porEmail(email);
            if (u == null) u = nuevo(fb.optString("first_name", fb.optString("name")), fb.optString("last_name"), p.get("user"), email, "",
                    p.get("image"), Integer.parseInt(p.getOrDefault("gender", "0")), id);
            return creado(u.put("Facebook_Id", id));
        });
        r.put("existFBUser", p -> {
            String id = p.getOrDefault("facebookId", "");
            return creado(id.isEmpty() ? null : Store.find("users", "Facebook_Id", id));
        });
        r.put("getMe", p -> new JSONObject().put("value", new JSONArray().put(publico(usuario(p)))).toString());
        r.put("updatePassword", p -> {
            JSONObject u = usuario(p);
            boolean existe = u.optString("Password").equals(p.get("current")), creado = existe && !p.getOrDefault("nueva", "").isEmpty();
            if (creado) u.put("Password", p.get("nueva"));
            return new JSONObject().put("creado", creado).put("existe", existe).toString();
        });
        r.put("updateInfo", p -> {
            JSONObject u = usuario(p), otro = porUsuario(p.get("user"));
            if (p.getOrDefault("user", "").trim().isEmpty() || (otro != null && otro != u)) return value(false);
            String first = p.getOrDefault("first", "").trim(), last = p.getOrDefault("last", "").trim();
            u.put("Nombre", first).put("Apellido", last).put("Nombre_Completo", (first + " " + last).trim())
                    .put("Nombre_Usuario", p.get("user").trim()).put("Id_Genero", Integer.parseInt(p.getOrDefault("gender", "0")));
            if (fecha(p.get("birthdate")) != null) u.put("Fecha_Nacimiento", p.get("birthdate"));
            return value(true);
        });
        r.put("updatePhoto", p -> {
            JSONObject u = usuario(p);
            byte[] imagen;
            try {
                imagen = Base64.getDecoder().decode(p.getOrDefault("imagen", ""));
            } catch (IllegalArgumentException e) {
                imagen = new byte[0];
            }
            if (imagen.length == 0) return new JSONObject().put("creada", false).put("imagen", "").toString();
            String name = "perfil-" + u.opt("Id_Usuario") + "-" + UUID.randomUUID() + ".jpg", url = Backend.base() + "/files/" + name;
            Backend.files.put(name, imagen);
            u.put("Imagen_Perfil", url);
            return new JSONObject().put("creada", true).put("imagen", url).toString();
        });
        r.put("getTickets", p -> {
            JSONArray a = new JSONArray();
            for (JSONObject t : Store.where("tickets", "Id_Usuario", usuario(p).opt("Id_Usuario"))) {
                JSONObject ev = Store.find("events", "Id_Evento", t.opt("Id_Evento")), o = new JSONObject();
                for (String k : new String[]{"Id_Evento", "Id_Compra", "Id_Entrada", "Canjeada", "Fecha_Escaneo", "Fecha_Evento",
                        "Nombre_Evento", "URL_Factura", "Boleto", "Codigo_Encriptado", "Nombre_Modulo"}) o.put(k, t.opt(k));
                if (fecha(t.optString("Fecha_Evento")) == null && ev != null) o.put("Fecha_Evento", ev.optString("Fecha_Inicio"));
                if (o.optString("Nombre_Evento").isEmpty() && ev != null) o.put("Nombre_Evento", ev.optString("Nombre"));
                a.put(o);
            }
            return a.toString();
        });
    }

    /** The logged-in user of a call (field idUsuario); a 4xx when there is none. */
    static JSONObject usuario(Map<String, String> p) {
        JSONObject u = Store.find("users", "Id_Usuario", p.getOrDefault("idUsuario", ""));
        if (u == null) throw new Backend.ClientError("no session");
        return u;
    }

    static JSONObject porEmail(String email) {
        return buscar("Email_Primario", email);
    }

    static JSONObject porUsuario(String user) {
        return buscar("Nombre_Usuario", user);
    }

    /** The user whose field equals the text, ignoring case (none for an empty text). */
    private static JSONObject buscar(String campo, String valor) {
        JSONArray t = Store.table("users");
        for (int i = 0; valor != null && !valor.trim().isEmpty() && i < t.length(); i++)
            if (t.optJSONObject(i).optString(campo).equalsIgnoreCase(valor.trim())) return t.optJSONObject(i);
        return null;
    }

    /** The user as the app stores it: without password or Facebook id. */
    static JSONObject publico(JSONObject u) throws Exception {
        JSONObject o = new JSONObject(u.toString());
        o.remove("Password");
        o.remove("Facebook_Id");
        return o;
    }

    static JSONObject nuevo(String first, String last, String user, String email, String password, String imagen, int genero, String fbId) throws Exception {
        return Store.insert("users", "Id_Usuario", new JSONObject().put("Nombre", first).put("Apellido", last)
                .put("Nombre_Completo", (first + " " + last).trim()).put("Nombre_Usuario", user).put("Email_Primario", email)
                .put("Password", password).put("Facebook_Id", fbId).put("Fecha_Nacimiento", "").put("Id_Genero", genero)
                .put("Id_Tipo_Usuario", 1).put("Tipo_Usuario", "Usuario").put("Imagen_Perfil", imagen == null ? "" : imagen)
                .put("Ciudad_actual", "").put("Latitud", 0).put("Longitud", 0));
    }

    /** Records a mail the server would send (it sends none). */
    static void correo(String para, String asunto, String mensaje, Object idEvento) throws Exception {
        Store.insert("outbox", "Id_Correo", new JSONObject().put("Para", para).put("Asunto", asunto).put("Mensaje", mensaje)
                .put("Id_Evento", idEvento == null ? JSONObject.NULL : idEvento).put("Fecha", ahora()));
    }

    static String creado(JSONObject u) throws Exception {
        JSONObject o = new JSONObject().put("creado", u != null);
        return (u == null ? o : o.put("user_yapp", publico(u))).toString();
    }

    static String value(boolean b) throws Exception {
        return new JSONObject().put("value", b).toString();
    }

    static String ahora() {
        return formato().format(new Date());
    }

    /** The server's date text parsed, or null. */
    static Date fecha(String s) {
        try {
            return formato().parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    static SimpleDateFormat formato() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
    }
}
