// Stand-in for the app maker's HTTP API server (versions, firmware, events, seat/ticket libraries, files),
// which can't be had here. It serves from its data file, the classpath resource standin/api-data.json,
// and the files under standin/files/, doing the lookups for real.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP stand-in for the app's API on 127.0.0.1. Replies are HTTP 200 with a JSON body carrying its own
 * "code"; /files/ answers with the file bytes (or HTTP 404), an unknown path with HTTP 404. Tests may
 * change {@link #data} before a request. main() runs it alone (README).
 */
public class ApiServer {
    public static final int DEFAULT_PORT = 8080;
    private static final String RES = "standin/";

    /** The data served: apps, firmware, events, tickets, file_urls (see standin/api-data.json). */
    public JSONObject data;
    /** The ticket_idx values POSTed to /api/lib-down/&lt;idx&gt;, in order. */
    public final List<Integer> deliveredTickets = new CopyOnWriteArrayList<>();

    private HttpServer server;
    private ExecutorService pool;

    public ApiServer() {
        try {
            byte[] json = resource(RES + "api-data.json");
            if (json == null) {
                throw new IOException("missing resource " + RES + "api-data.json");
            }
            data = new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load " + RES + "api-data.json", e);
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = new ApiServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("ApiServer stand-in listening on 127.0.0.1:" + s.server.getAddress().getPort());
        Thread.currentThread().join();
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/files/")) {
                serveFile(ex, URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply = path.equals("/api/apps/mobile") ? appVersions(q)
                    : path.equals("/api/fw-down") ? firmware(q)
                    : path.equals("/api/events/view") ? events(q)
                    : path.equals("/api/lib-down") ? ticket(q)
                    : path.startsWith("/api/lib-down/") && "POST".equals(ex.getRequestMethod())
                    ? delivered(path.substring(14))
                    : null;
            json(ex, reply == null ? 404 : 200, reply == null ? code(404) : reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json(ex, 500, code(500));
            } catch (IOException | RuntimeException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject appVersions(Map<String, String> q) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject app : list("apps")) {
            if (!app.getString("code").equals(q.get("code")) || !app.getString("os").equals(q.get("os"))) {
                continue;
            }
            JSONArray versions = app.getJSONArray("versions");
            for (int i = 0; i < versions.length(); i++) {
                JSONObject v = versions.getJSONObject(i);
                if (compareVersions(v.getString("version"), q.getOrDefault("version", "")) > 0) {
                    out.put(new JSONObject().put("version", v.getString("version")).put("required", v.optBoolean("required")));
                }
            }
        }
        return code(200).put("data", out);
    }

    private JSONObject firmware(Map<String, String> q) throws JSONException {
        for (JSONObject fw : list("firmware")) {
            if (fw.getString("code").equals(q.get("code"))) {
                return code(200).put("version", fw.getString("version"))
                        .put("path", fileUrl("firmware") + fw.getString("file"));
            }
        }
        return code(404);
    }

    private JSONObject events(Map<String, String> q) throws JSONException {
        LocalDate from = LocalDate.now().minusDays(parseInt(q.get("day"), 0));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject ev : list("events")) {
            if (String.valueOf(ev.getInt("group")).equals(q.get("id")) && !eventDate(ev).isBefore(from)) {
                found.add(ev);
            }
        }
        if (found.isEmpty()) {
            return code(204);
        }
        found.sort((a, b) -> eventDate(b).compareTo(eventDate(a)));
        JSONArray out = new JSONArray();
        String images = fileUrl("images");
        for (JSONObject ev : found) {
            out.put(new JSONObject().put("id", ev.getInt("id")).put("date", eventDate(ev).toString())
                    .put("time", ev.getString("time"))
                    .put("city", ev.getJSONObject("city"))
                    .put("place", ev.getJSONObject("place"))
                    .put("logo_url", images + ev.getString("logo"))
                    .put("tour_image_url", images + ev.getString("tour_image"))
                    .put("qr_ticket", ev.getBoolean("qr_ticket"))
                    .put("seat_options", ev.getJSONObject("seat_options")));
        }
        return code(200).put("data", out);
    }

    private JSONObject ticket(Map<String, String> q) throws JSONException {
        JSONObject ev = null;
        for (JSONObject e : list("events")) {
            if (String.valueOf(e.getInt("id")).equals(q.get("event_id"))) {
                ev = e;
            }
        }
        if (ev == null || !eventDate(ev).toString().equals(q.get("date"))) {
            return code(404);
        }
        boolean byQr = q.containsKey("ticket_id");
        if (!byQr && !"seat".equals(q.get("type"))) {
            return code(404);
        }
        for (JSONObject t : list("tickets")) {
            if (t.getInt("event_id") != ev.getInt("id")) {
                continue;
            }
            boolean match = byQr ? t.optString("ticket_id").equals(q.get("ticket_id"))
                    : t.getString("floor").equals(q.get("floor")) && t.getString("area").equals(q.get("area"))
                    && t.getString("row").equals(q.get("row")) && t.getString("seat").equals(q.get("seat"));
            if (match) {
                JSONObject info = new JSONObject().put("ticket_idx", t.getInt("ticket_idx"))
                        .put("floor", t.getString("floor")).put("area", t.getString("area"))
                        .put("row", t.getString("row")).put("seat", t.getString("seat"));
                return code(200).put("path", fileUrl("library") + ev.getString("library")).put("info", info);
            }
        }
        return code(404);
    }

    private JSONObject delivered(String idxInPath) throws JSONException {
        int idx = parseInt(idxInPath, -1);
        for (JSONObject t : list("tickets")) {
            if (t.getInt("ticket_idx") == idx) {
                deliveredTickets.add(idx);
                return code(201);
            }
        }
        return code(404);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = name.isEmpty() || name.contains("/") || name.contains("..") ? null : resource(RES + "files/" + name);
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static LocalDate eventDate(JSONObject ev) {
        return LocalDate.now().plusDays(ev.optInt("days_from_today"));
    }

    private String fileUrl(String kind) throws JSONException {
        return data.getJSONObject("file_urls").getString(kind);
    }

    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = data.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            out.add(arr.getJSONObject(i));
        }
        return out;
    }

    /** Compares dotted version numbers part by part, numerically; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? leadingInt(x[i]) : 0, i < y.length ? leadingInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int leadingInt(String s) {
        return parseInt(s.replaceFirst("^\\s*(\\d*).*$", "$1"), 0);
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JSONObject code(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
