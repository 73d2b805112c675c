/*
 * Stand-in for Yapp's backend server (not part of the app): a small HTTP server over a plain
 * data file (stubs/server/data.json) that does the real work of accounts, events, carts,
 * purchases, tickets and the organiser's figures. Each call of the app's ApiConnection and
 * DataAccess is a POST of form fields to /api/<call name>; the answer is the JSON text the
 * app's parsers read. Payments go to Gateway, the billing stand-in.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {
    public static final int PORT = 8089;

    /** A call: the form fields in, the answer's JSON text out. */
    public interface Handler {
        String handle(Map<String, String> p) throws Exception;
    }

    /** A 4xx answer (the app sees Spring's HttpClientErrorException). */
    public static class ClientError extends RuntimeException {
        public ClientError(String msg) { super(msg); }
    }

    static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** Files the server keeps (uploaded photos), served under /files/. */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer http;

    public static synchronized void start() throws IOException {
        Store.reset();
        files.clear();
        if (http != null) return;
        Accounts.register(routes);
        Events.register(routes);
        Buying.register(routes);
        Organiser.register(routes);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/api/", Backend::api);
        http.createContext("/files/", Backend::file);
        http.createContext("/boleto", ex -> page(ex, "codigo", "Codigo_Encriptado", "Entrada"));
        http.createContext("/factura", ex -> page(ex, "compra", "Id_Compra", "Factura"));
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        SearchService.start();
    }

    public static String base() {
        return "http://localhost:" + PORT;
    }

    private static void api(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/".length());
        Handler h = routes.get(name);
        int code = 200;
        String body;
        try {
            if (h == null) throw new ClientError("no such call: " + name);
            Map<String, String> p = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
            p.putAll(form(ex.getRequestURI().getRawQuery()));
            synchronized (Store.class) {
                body = h.handle(p);
            }
        } catch (ClientError e) {
            code = 400;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":\"" + e + "\"}";
        }
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex) throws IOException {
        byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "image/jpeg", data);
    }

    /** A ticket's page (its code) or a purchase's invoice (its tickets and total), as HTML. */
    private static void page(HttpExchange ex, String param, String field, String title) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>" + title + "</h1>");
        double total = 0;
        synchronized (Store.class) {
            for (org.json.JSONObject t : Store.where("tickets", field, form(ex.getRequestURI().getRawQuery()).get(param))) {
                html.append("<p>").append(t.optString("Nombre_Evento")).append(" - ").append(t.optString("Nombre_Modulo"))
                        .append(" #").append(t.optLong("Id_Entrada")).append(" ").append(t.optDouble("Precio", 0)).append("</p>");
                total += t.optDouble("Precio", 0);
            }
        }
        html.append("<p>Total: ").append(total).append("</p></body></html>");
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(data);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> form(String text) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (text == null || text.isEmpty()) return p;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    /** Where the data file lies: the project's stubs/server folder. */
    static String dataFile() {
        String dir = System.getProperty("yapp.server.dir", "stubs/server");
        return Paths.get(dir, "data.json").toString();
    }

    static String readDataFile() throws IOException {
        return new String(Files.readAllBytes(Paths.get(dataFile())), StandardCharsets.UTF_8);
    }
}
