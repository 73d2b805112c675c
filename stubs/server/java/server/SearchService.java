/*
 * Stand-in for the Algolia search service (not part of the app). It answers the served client
 * algoliasearch-android over HTTPS on this machine, as https://{appId}-dsn.algolia.net and the
 * client's other hosts: stubs/server/hosts maps those names here (-Djdk.net.hosts.file) and
 * stubs/server/make-cert.sh makes the certificate, whose store is also the tests' trust store
 * (-Djavax.net.ssl.trustStore). Every index holds the backend's published events (Store "events",
 * read at each search) as search records: query text, filters, aroundLatLng / aroundRadius,
 * paging, attributesToRetrieve, highlights and ranking info. Settings calls are accepted and
 * change nothing.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SearchService {
    /** Row fields the app reads as booleans in search records (the backend may give 1/0). */
    private static final String[] BOOLEANS = {"EventoDestacado", "Habilitado", "Finalizado", "Es_Gratis", "Cancelado", "EventoPrivado", "VentaExterna"};
    /** Attributes the query text is matched against (and highlighted in, by default). */
    private static final List<String> SEARCHABLE = Arrays.asList("Nombre", "Descripcion", "Categoria", "SubCategoria");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}\\p{N}]+");
    private static HttpsServer https;

    /** Serves on port 443 with the key in the trust store's file. Starting again does nothing. */
    public static synchronized void start() throws IOException {
        if (https != null) return;
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null) throw new IOException("search stand-in: -Djavax.net.ssl.trustStore (made by make-cert.sh) is not set");
        try (InputStream in = new FileInputStream(store)) {
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        https.createContext("/1/indexes/", SearchService::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "search-stand-in");
            t.setDaemon(true);
            return t;
        }));
        https.start();
    }

    /** /1/indexes/{name}/query (POST {"params": ...}), /1/indexes/{name} (GET), /1/indexes/{name}/settings (PUT). */
    private static void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String op = path.length > 4 ? path[4] : "", method = ex.getRequestMethod();
        int code = 200;
        String body;
        try {
            if (op.equals("settings") && method.equals("PUT")) {
                // The task ID is always 1 and the settings are dropped, whereas Algolia stores the
                // settings and returns a new task ID for each indexing task, which a client can
                // wait on.
                body = "{\"updatedAt\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).format(new java.util.Date()) + "\",\"taskID\":1}";
            } else if (op.equals("query") && method.equals("POST")) {
                String json = new String(Backend.read(ex.getRequestBody()), StandardCharsets.UTF_8);
                body = search(new JSONObject(json).optString("params")).toString();
            } else if (op.isEmpty() && path.length == 4 && method.equals("GET")) {
                body = search(ex.getRequestURI().getRawQuery()).toString();
            } else {
                code = 404;
                body = "{\"message\":\"Not found\",\"status\":404}";
            }
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            body = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + ",\"status\":400}";
        }
        Backend.send(ex, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject search(String params) throws JSONException, IOException {
        Map<String, String> p = Backend.form(params);
        String text = p.getOrDefault("query", "");
        List<String> words = new ArrayList<>();
        // Every query word may match as a word prefix, with no typo tolerance. Algolia's defaults
        // differ: only the last query word is matched as a prefix, and small typos still match.
        for (Matcher m = WORD.matcher(text); m.find(); ) words.add(norm(m.group()));
        String filters = p.getOrDefault("filters", "").trim();
        Predicate<JSONObject> filter = filters.isEmpty() ? r -> true : new Filters(filters).parse();
        double[] center = null;
        if (p.containsKey("aroundLatLng")) {
            String[] ll = p.get("aroundLatLng").split(",");
            center = new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        }
        // Without aroundRadius this stub uses no distance limit at all. Algolia, given
        // aroundLatLng and no radius, picks a radius automatically from how dense the records are
        // around the point.
        String radius = p.getOrDefault("aroundRadius", "all");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : records()) {
            if (!filter.test(r) || matched(r, SEARCHABLE, words) < words.size()) continue;
            if (center != null) {
                JSONObject geo = r.optJSONObject("_geoloc");
                if (geo == null) continue;
                long d = Math.round(distance(center[0], center[1], geo.getDouble("lat"), geo.getDouble("lng")));
                if (!radius.equals("all") && d > Double.parseDouble(radius)) continue;
                r.put("_rankingInfo", new JSONObject().put("geoDistance", d).put("matchedGeoLocation",
                        new JSONObject().put("lat", geo.get("lat")).put("lng", geo.get("lng")).put("distance", d)));
            }
            found.add(r);
        }
        // Names matching more of the words first, then the nearest.
        found.sort(Comparator.comparingInt((JSONObject r) -> -matched(r, SEARCHABLE.subList(0, 1), words))
                .thenComparingLong(r -> r.has("_rankingInfo") ? r.optJSONObject("_rankingInfo").optLong("geoDistance") : 0));

        int page = Integer.parseInt(p.getOrDefault("page", "0")), perPage = Integer.parseInt(p.getOrDefault("hitsPerPage", "20"));
        List<String> retrieve = list(p.get("attributesToRetrieve")), highlight = list(p.get("attributesToHighlight"));
        boolean ranking = "true".equals(p.get("getRankingInfo"));
        JSONArray hits = new JSONArray();
        for (int i = page * perPage; i < Math.min(found.size(), (page + 1) * perPage); i++) {
            JSONObject r = found.get(i), hit = new JSONObject(), hl = new JSONObject();
            for (String k : keys(r)) {
                if (k.equals("objectID") || (!k.equals("_rankingInfo") && (retrieve == null || retrieve.contains("*") || retrieve.contains(k)))) hit.put(k, r.get(k));
            }
            for (String a : highlight != null ? highlight : SEARCHABLE) {
                if (r.opt(a) instanceof String && (highlight != null || hit.has(a))) hl.put(a, highlight(r.getString(a), words));
            }
            hit.put("_highlightResult", hl);
            if (ranking) hit.put("_rankingInfo", r.has("_rankingInfo") ? r.get("_rankingInfo") : new JSONObject());
            hits.put(hit);
        }
        JSONObject answer = new JSONObject().put("hits", hits).put("nbHits", found.size()).put("page", page)
                .put("nbPages", (found.size() + perPage - 1) / perPage).put("hitsPerPage", perPage)
                .put("exhaustiveNbHits", true).put("processingTimeMS", 1).put("query", text).put("params", params == null ? "" : params);
        if (center != null) answer.put("aroundLatLng", p.get("aroundLatLng"));
        return answer;
    }

    /** The backend's event rows (EventoJsonParser.parse(JSONObject)'s shape) as search records. */
    private static List<JSONObject> records() throws JSONException {
        List<JSONObject> records = new ArrayList<>();
        synchronized (Store.class) {
            JSONArray rows = Store.table("events");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i), r = new JSONObject(row.toString());
                r.put("objectID", row.optString("Id_Evento"));
                for (String k : new String[]{"Fecha_Inicio", "Fecha_Fin", "Fecha_Registro"}) {
                    if (row.opt(k) instanceof String) r.put(k, seconds(row.getString(k)));
                }
                for (String k : BOOLEANS) {
                    if (row.opt(k) instanceof Number) r.put(k, row.getInt(k) != 0);
                }
                if (!row.has("Tipo_Experiencia")) r.put("Tipo_Experiencia", row.optString("Detalles").isEmpty() ? 1 : 2);
                if (!row.has("Id_Creador_Evento")) r.put("Id_Creador_Evento", row.optLong("Id_Usuario_Creador") > 0 ? row.optLong("Id_Usuario_Creador") : row.optLong("Id_Usuario"));
                if (row.has("Latitud") && row.has("Longitud")) r.put("_geoloc", new JSONObject().put("lat", row.getDouble("Latitud")).put("lng", row.getDouble("Longitud")));
                // The index holds the published events only.
                if (!r.optBoolean("Finalizado") && !r.optBoolean("Cancelado") && !r.optBoolean("EventoPrivado") && r.optBoolean("Habilitado", true)) records.add(r);
            }
        }
        return records;
    }

    /** Local "yyyy-MM-dd'T'HH:mm:ss" as epoch seconds (0 when unreadable), as the app reads it. */
    private static long seconds(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).parse(date).getTime() / 1000;
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /** How many query words begin some word of the attributes, case and accents aside. */
    private static int matched(JSONObject r, List<String> attributes, List<String> words) {
        StringBuilder all = new StringBuilder();
        for (String a : attributes) {
            if (r.opt(a) instanceof String) all.append(' ').append(r.optString(a));
        }
        List<String> have = new ArrayList<>();
        for (Matcher m = WORD.matcher(all); m.find(); ) have.add(norm(m.group()));
        int n = 0;
        for (String w : words) {
            for (String h : have) {
                if (h.startsWith(w)) { n++; break; }
            }
        }
        return n;
    }

    /** {"value": text with the matched beginnings of its words in <em></em>, "matchLevel", "matchedWords"}. */
    private static JSONObject highlight(String text, List<String> words) throws JSONException {
        StringBuilder out = new StringBuilder();
        List<String> found = new ArrayList<>();
        int last = 0;
        for (Matcher m = WORD.matcher(text); m.find(); ) {
            String word = m.group(), n = norm(word), best = "";
            for (String w : words) {
                if (!n.startsWith(w)) continue;
                if (!found.contains(w)) found.add(w);
                if (w.length() > best.length()) best = w;
            }
            if (best.isEmpty()) continue;
            int end = 0;
            for (int got = 0; got < best.length() && end < word.length(); end++) got += norm(word.substring(end, end + 1)).length();
            out.append(text, last, m.start()).append("<em>").append(word, 0, end).append("</em>");
            last = m.start() + end;
        }
        out.append(text.substring(last));
        String level = found.isEmpty() ? "none" : found.size() == new java.util.HashSet<>(words).size() ? "full" : "partial";
        return new JSONObject().put("value", out.toString()).put("matchLevel", level).put("matchedWords", new JSONArray(found));
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** An attribute list parameter: a JSON array or comma separated names; null when absent. */
    private static List<String> list(String value) throws JSONException {
        if (value == null) return null;
        List<String> names = new ArrayList<>();
        if (value.trim().startsWith("[")) {
            JSONArray a = new JSONArray(value);
            for (int i = 0; i < a.length(); i++) names.add(a.getString(i));
        } else {
            for (String s : value.split(",")) names.add(s.trim());
        }
        return names;
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    /**
     * The filters grammar: or := and (OR and)*; and := not (AND not)*; not := NOT not | ( or ) | cond;
     * cond := attr op number (op one of <= >= != < > =) | attr:value (true/false, a number, a word
     * or 'quoted'/"quoted" text). AND binds tighter than OR, as in the service.
     */
    private static class Filters {
        private final String s;
        private int i;

        Filters(String s) { this.s = s; }

        Predicate<JSONObject> parse() {
            Predicate<JSONObject> f = or();
            skip();
            if (i < s.length()) throw bad();
            return f;
        }

        private Predicate<JSONObject> or() {
            Predicate<JSONObject> f = and();
            while (word("OR")) f = f.or(and());
            return f;
        }

        private Predicate<JSONObject> and() {
            Predicate<JSONObject> f = not();
            while (word("AND")) f = f.and(not());
            return f;
        }

        private Predicate<JSONObject> not() {
            if (word("NOT")) return not().negate();
            if (eat('(')) {
                Predicate<JSONObject> f = or();
                if (!eat(')')) throw bad();
                return f;
            }
            String attr = token();
            if (eat(':')) {
                skip();
                String v;
                char q = i < s.length() ? s.charAt(i) : 0;
                if (q == '\'' || q == '"') {
                    int end = s.indexOf(q, i + 1);
                    if (end < 0) throw bad();
                    v = s.substring(i + 1, end);
                    i = end + 1;
                } else {
                    v = token();
                }
                return r -> facet(r.opt(attr), v);
            }
            for (String op : new String[]{"<=", ">=", "!=", "<", ">", "="}) {
                if (s.startsWith(op, i)) {
                    i += op.length();
                    double n = Double.parseDouble(token());
                    return r -> compare(r.opt(attr), op, n);
                }
            }
            throw bad();
        }

        private static boolean facet(Object value, String v) {
            if (value instanceof JSONArray) {
                for (int k = 0; k < ((JSONArray) value).length(); k++) if (facet(((JSONArray) value).opt(k), v)) return true;
                return false;
            }
            if (value instanceof Number) return compare(value, "=", Double.parseDouble(v.matches("-?[0-9.]+") ? v : "NaN"));
            return value != null && value != JSONObject.NULL && String.valueOf(value).equalsIgnoreCase(v);
        }

        private static boolean compare(Object value, String op, double n) {
            double x;
            if (value instanceof Number) x = ((Number) value).doubleValue();
            else if (value instanceof Boolean) x = (Boolean) value ? 1 : 0;
            else return false;
            switch (op) {
                case "<=": return x <= n;
                case ">=": return x >= n;
                case "<": return x < n;
                case ">": return x > n;
                case "!=": return x != n;
                default: return x == n;
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        /** An operator word, followed by a space, a parenthesis or the end. */
        private boolean word(String w) {
            skip();
            int end = i + w.length();
            if (!s.startsWith(w, i) || (end < s.length() && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != '(')) return false;
            i = end;
            return true;
        }

        /** An attribute name, a number or a bare value. */
        private String token() {
            skip();
            int start = i;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "():<>=!'\"".indexOf(s.charAt(i)) < 0) i++;
            if (i == start) throw bad();
            return s.substring(start, i);
        }

        private IllegalArgumentException bad() {
            return new IllegalArgumentException("filters: cannot read \"" + s + "\" at position " + i);
        }
    }
}
