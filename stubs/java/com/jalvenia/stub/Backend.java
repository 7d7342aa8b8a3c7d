package com.jalvenia.stub;

// Stand-in for the site's backend (the real server cannot be had here): an HTTP server on
// 127.0.0.1 that answers the app's calls from one in-memory store seeded from stubs/seed.json.
// Runnable on its own (main) or started in-process by the tests and the launcher.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** The server: routes "backend/<endpoint>.php?action=<name>" to an {@link Action}, other paths to a {@link Page}. */
public final class Backend {

    /** One backend action; it reads the call and answers a JSON object. */
    public interface Action { JsonObject run(Call c) throws Exception; }

    /** A plain page or file: answers the body, or null for 404. */
    public interface Page { Reply run(Call c) throws Exception; }

    /** A raw answer. */
    public static final class Reply {
        final byte[] body; final String type;
        public Reply(byte[] body, String type) { this.body = body; this.type = type; }
        public static Reply html(String s) { return new Reply(s.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"); }
    }

    /** Thrown by an action to answer {"success":false,"error":code}. */
    public static final class Fail extends RuntimeException {
        public Fail(String code) { super(code); }
    }

    public static final String COOKIE = "MKSESSID";

    public final Store store;
    private final HttpServer server;
    /** "api.php/name" → action. */
    private final Map<String, Action> actions = new HashMap<>();
    /** Path prefix → page, tried longest first. */
    private final Map<String, Page> pages = new LinkedHashMap<>();
    /** Session cookie → user id. */
    final Map<String, Integer> sessions = new ConcurrentHashMap<>();

    private Backend(int port, Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        Members.register(this);
        Lists.register(this);
        Tools.register(this);
        Community.register(this);
        Chat.register(this);
        Features.register(this);
    }

    /** Starts a stand-in on the port (0 picks a free one), seeded from the data file. */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend(port, Store.seeded());
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The base URL the app must use, ending with "/". */
    public String base() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { server.stop(0); }

    public void on(String endpoint, String name, Action a) { actions.put(endpoint + "/" + name, a); }

    public void page(String pathPrefix, Page p) { pages.put(pathPrefix, p); }

    /** Opens a session for the user and returns its cookie value. */
    String login(int uid) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, uid);
        return sid;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Call c = new Call(this, ex);
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("backend/")) {
                String endpoint = path.substring("backend/".length());
                Action a = actions.get(endpoint + "/" + c.action);
                Page raw = pages.get(endpoint + "/" + c.action);
                if (raw != null) { send(ex, c, raw.run(c)); return; }
                JsonObject out;
                if (a == null) out = Store.fail("unknown_action");
                else {
                    try {
                        synchronized (store) { out = a.run(c); }
                    } catch (Fail f) { out = Store.fail(f.getMessage()); }
                }
                send(ex, c, new Reply(out.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"));
                return;
            }
            Page best = null; int bestLen = -1;
            for (Map.Entry<String, Page> e : pages.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > bestLen) { best = e.getValue(); bestLen = e.getKey().length(); }
            }
            Reply r;
            synchronized (store) { r = best == null ? null : best.run(c); }
            send(ex, c, r);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] b = ("{\"success\":false,\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        }
    }

    private void send(HttpExchange ex, Call c, Reply r) throws IOException {
        for (String h : c.setCookies) ex.getResponseHeaders().add("Set-Cookie", h);
        if (r == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(200, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
    }

    /** One request: its action, parameters (query, form, multipart or JSON body), files and member. */
    public static final class Call {
        public final Backend backend;
        public final Store store;
        /** From the URL query only: a form field may also be called "action". */
        public final String action;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> form = new HashMap<>();
        /** Multipart files by field name; a field sent several times keeps every file. */
        public final Map<String, List<byte[]>> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public JsonObject json;
        public final String path;
        final List<String> setCookies = new ArrayList<>();
        private final String sid;

        Call(Backend b, HttpExchange ex) throws IOException {
            backend = b; store = b.store;
            path = ex.getRequestURI().getPath().substring(1);
            parse(ex.getRequestURI().getRawQuery(), query);
            action = query.getOrDefault("action", "");
            String sidFound = null;
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String part : h.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE)) sidFound = kv[1];
                }
            }
            sid = sidFound;
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || body.length == 0) return;
            if (type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8), form);
            else if (type.startsWith("application/json")) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    json = e.getAsJsonObject();
                    for (Map.Entry<String, JsonElement> f : json.entrySet())
                        if (f.getValue().isJsonPrimitive()) form.put(f.getKey(), f.getValue().getAsString());
                }
            } else if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9));
        }

        /** A parameter from the body, else from the query; "" when absent. */
        public String str(String name) {
            String v = form.get(name);
            if (v == null && !name.equals("action")) v = query.get(name);
            return v == null ? "" : v.trim();
        }

        public int num(String name) {
            try { return (int) Double.parseDouble(str(name)); } catch (NumberFormatException e) { return 0; }
        }

        public boolean has(String name) { return form.containsKey(name) || query.containsKey(name); }

        public byte[] file(String name) {
            List<byte[]> l = files.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        /** The signed-in user's id, 0 for a guest. */
        public int uid() {
            Integer u = sid == null ? null : backend.sessions.get(sid);
            return u == null || store.user(u) == null ? 0 : u;
        }

        /** The signed-in user (seen now), or a "login" failure. */
        public JsonObject me() {
            int u = uid();
            if (u == 0) throw new Fail("login");
            JsonObject me = store.user(u);
            me.addProperty("last_seen", Store.now());
            return me;
        }

        /** Signs this client in as the user (Set-Cookie). */
        public void signIn(int uid) {
            setCookies.add(COOKIE + "=" + backend.login(uid) + "; Path=/; HttpOnly");
        }

        /** Signs this client out (the cookie arrives already expired). */
        public void signOut() {
            if (sid != null) backend.sessions.remove(sid);
            setCookies.add(COOKIE + "=deleted; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
                start += 2; // CRLF
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name"), filename = attr(head, "filename");
                if (filename == null) form.put(name, new String(data, StandardCharsets.UTF_8));
                else {
                    files.computeIfAbsent(name, k -> new ArrayList<>()).add(data);
                    fileNames.put(name, filename);
                }
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        private static void parse(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String part : s.split("&")) {
                String[] kv = part.split("=", 2);
                into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        in.transferTo(o);
        return o.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend on " + b.base());
    }
}
