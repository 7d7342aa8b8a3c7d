/*
 * Wraps a single OkHttp client that talks to action endpoints under BASE. Each request method
 * builds a URL carrying an action query parameter, encodes its body as query, JSON, form or
 * multipart data, and hands the call to execWith or to an inline callback. Cookies flow through
 * the shared PrefsCookieJar, so a session set by one response is sent with later requests,
 * including those from the upload clients derived from the same client. init must run before get()
 * returns a usable instance. Asynchronous results are posted back to the main looper, while
 * postFormSync blocks and returns directly.
 */
package com.jalvenia.app.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jalvenia.app.MaktoubApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Thin HTTP client for the backend.
 * - OkHttp with a persistent CookieJar.
 * - Returns parsed JSON objects.
 * - All callbacks are delivered on the main thread.
 */
public final class Api {

    /**
     * Must end with "/": absolute() and actionUrl() append paths straight onto it. The system
     * property maktoub.base, read once, points it at another server (the stand-in on this machine).
     */
    public static final String BASE = System.getProperty("maktoub.base", "https://site.example/");
    /**
     * Endpoint paths are relative to BASE and carry no leading slash, because actionUrl
     * concatenates them directly.
     */
    public static final String MAIN_API = "backend/api.php";
    public static final String SOCIAL_API = "backend/social-api.php";
    /**
     * JsonCallback gets either parsed data with a null error, or null data with a French message
     * for the user; TextCallback follows the same pattern, and BytesCallback receives null for any
     * failure.
     */
    public interface JsonCallback { void done(JsonObject data, String error); }
    public interface TextCallback { void done(final String html, final String error); }
    public interface BytesCallback { void done(final byte[] bytes); }

    /**
     * Set by init and read by get(); it stays null until init runs, so get() must not be called
     * earlier.
     */
    private static Api instance;
    private final OkHttpClient http;
    private final PrefsCookieJar cookies;
    /**
     * Bound to the main looper so that results from OkHttp's background callbacks can be posted
     * onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Uses the application context so the cookie jar holds no reference to an Activity.
     */
    private Api(Context ctx) {
        cookies = new PrefsCookieJar(ctx.getApplicationContext());
        // The interceptor runs on every call, so the foreground flag is read for each request
        // rather than once here.
        http = new OkHttpClient.Builder()
                .cookieJar(cookies)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(
                // Browser-like headers added to every request.
                chain.request().newBuilder()
                        .header("User-Agent", "SiteAndroid/2.0")
                        .header("Accept", "application/json")
                        .header("Origin", "https://site.example")
                        .header("Referer", "https://site.example/")
                        .header("X-Requested-With", "XMLHttpRequest")
                        // Tells the server whether the app is in the foreground.
                        .header("X-Maktoub-App", MaktoubApp.isForeground() ? "fg" : "bg")
                        .build()))
                .build();
    }

    /**
     * Calling init again replaces the instance with a new client and a new cookie jar, which
     * reloads its cookies from preferences.
     */
    public static void init(Context ctx) { instance = new Api(ctx); }
    public static Api get() { return instance; }

    // ── URL helpers ──
    public static String absolute(String url) {
        // Turns a possibly relative link into a full URL. Null or blank input gives null, and
        // absolute http(s) links pass through unchanged. Anything else is appended to BASE with
        // one leading slash stripped, e.g. "/img/a.png" becomes BASE + "img/a.png".
        if (url == null || url.trim().isEmpty()) return null;
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return BASE + (url.startsWith("/") ? url.substring(1) : url);
    }

    private HttpUrl actionUrl(String action, Map<String, String> q) {
        return actionUrl(MAIN_API, action, q);
    }

    /**
     * Builds BASE + endpoint with action as the first query parameter, then appends the extra
     * entries in the map's iteration order. Entries with a null value are left out entirely,
     * whereas the form builders send them as empty strings. For example, action "list" with
     * {"page":"2"} gives backend/api.php?action=list&page=2.
     */
    private HttpUrl actionUrl(String endpoint, String action, Map<String, String> q) {
        HttpUrl.Builder b = HttpUrl.get(BASE + endpoint).newBuilder()
                .addQueryParameter("action", action);
        if (q != null) {
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (e.getValue() != null) b.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        return b.build();
    }

    public void get(String action, Map<String, String> query, final JsonCallback cb) {
        exec(new Request.Builder().url(actionUrl(action, query)).get().build(), cb);
    }

    /**
     * Serializes the whole map with Gson as the POST body; action stays in the query string and no
     * other query parameters are sent.
     */
    public void postJson(String action, Map<String, ?> body, final JsonCallback cb) {
        RequestBody rb = RequestBody.create(gson.toJson(body), JSON);
        exec(new Request.Builder().url(actionUrl(action, null)).post(rb).build(), cb);
    }

    /**
     * fields must not be null. A null value is sent as an empty field, so the key still reaches
     * the server.
     */
    public void postForm(String action, Map<String, String> fields, final JsonCallback cb) {
        FormBody.Builder b = new FormBody.Builder();
        for (Map.Entry<String, String> e : fields.entrySet()) b.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        exec(new Request.Builder().url(actionUrl(action, null)).post(b.build()).build(), cb);
    }

    /**
     * Same as get and postFormAt but against any endpoint path, such as SOCIAL_API instead of
     * MAIN_API.
     */
    public void getAt(String endpoint, String action, Map<String, String> query, final JsonCallback cb) {
        exec(new Request.Builder().url(actionUrl(endpoint, action, query)).get().build(), cb);
    }

    public void postFormAt(String endpoint, String action, Map<String, String> fields, final JsonCallback cb) {
        FormBody.Builder b = new FormBody.Builder();
        for (Map.Entry<String, String> e : fields.entrySet()) b.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        exec(new Request.Builder().url(actionUrl(endpoint, action, null)).post(b.build()).build(), cb);
    }

    public void postMultipart(String action, Map<String, String> fields, String fileField,
                              byte[] fileBytes, String filename, String mime, final JsonCallback cb) {
        postMultipartAt(MAIN_API, action, fields, fileField, fileBytes, filename, mime, cb);
    }

    /**
     * A file part is added only when both fileField and fileBytes are set. The filename defaults
     * to "photo.jpg" and the content type to image/jpeg.
     */
    public void postMultipartAt(String endpoint, String action, Map<String, String> fields, String fileField,
                                byte[] fileBytes, String filename, String mime, final JsonCallback cb) {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : fields.entrySet()) b.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
        if (fileField != null && fileBytes != null) {
            b.addFormDataPart(fileField, filename == null ? "photo.jpg" : filename,
                    RequestBody.create(fileBytes, MediaType.parse(mime == null ? "image/jpeg" : mime)));
        }
        Request req = new Request.Builder().url(actionUrl(endpoint, action, null)).post(b.build()).build();
        // The derived client keeps the cookie jar and header interceptor of http but allows 120 s
        // for writing and reading, instead of the 25 s read timeout set in the constructor.
        OkHttpClient upload = http.newBuilder()
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        execWith(upload, req, cb);
    }

    /** GET a backend path and return the raw text (HTML pages). */
    public void getText(String path, final TextCallback cb) {
        // path is appended to BASE as is, so it should not start with a slash.
        Request req = new Request.Builder().url(BASE + path).header("Accept", "text/html").get().build();
        http.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                main.post(() -> cb.done(null, "Erreur réseau. Vérifiez votre connexion."));
            }
            @Override public void onResponse(Call call, Response resp) {
                String html = null;
                try (ResponseBody body = resp.body()) {
                    // A non-2xx status, a missing body or a read error leaves html null, and the
                    // callback then reports the page as unavailable.
                    if (resp.isSuccessful() && body != null) html = body.string();
                } catch (IOException ignored) { }
                final String out = html;
                main.post(() -> cb.done(out, out == null ? "Page indisponible." : null));
            }
        });
    }

    /** Upload several JPEG images under the same field. */
    public void postMultipartMany(String action, Map<String, String> fields, String field, List<byte[]> jpegs, final JsonCallback cb) {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : fields.entrySet()) b.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
        // Every part shares the same field name and is numbered by position, e.g. three images
        // become photo0.jpg, photo1.jpg and photo2.jpg. An empty list sends the fields alone.
        int i = 0; for (byte[] data : jpegs) b.addFormDataPart(field, "photo" + (i++) + ".jpg", RequestBody.create(data, MediaType.parse("image/jpeg")));
        Request req = new Request.Builder().url(actionUrl(action, null)).post(b.build()).build();
        OkHttpClient upload = http.newBuilder().writeTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build();
        execWith(upload, req, cb);
    }

    /** Upload several named JPEG files, each under its own field; null entries are skipped. */
    public void postMultipartFiles(String endpoint, String action, Map<String, String> fields, Map<String, byte[]> files, final JsonCallback cb) {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : fields.entrySet()) b.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            if (e.getValue() == null) continue;
            // The map key is both the field name and the filename stem, e.g. key "avatar" uploads
            // avatar.jpg.
            b.addFormDataPart(e.getKey(), e.getKey() + ".jpg", RequestBody.create(e.getValue(), MediaType.parse("image/jpeg")));
        }
        Request req = new Request.Builder().url(actionUrl(endpoint, action, null)).post(b.build()).build();
        OkHttpClient upload = http.newBuilder().writeTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build();
        execWith(upload, req, cb);
    }

    /** GET a backend path and return raw bytes. */
    public void getPathBytes(String pathAndQuery, final BytesCallback cb) {
        // Unlike getBytes, this bypasses actionUrl, so pathAndQuery carries its own query string
        // and is relative to BASE without a leading slash.
        Request req = new Request.Builder().url(BASE + pathAndQuery).get().build();
        http.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                main.post(() -> cb.done(null));
            }
            @Override public void onResponse(Call call, Response resp) {
                byte[] out = null;
                try (ResponseBody body = resp.body()) {
                    // The callback gets null both for network failures and for non-2xx replies, so
                    // callers cannot tell the two apart.
                    if (resp.isSuccessful() && body != null) out = body.bytes();
                } catch (IOException ignored) { }
                final byte[] o = out;
                main.post(() -> cb.done(o));
            }
        });
    }

    /** GET an action of the main API and return raw bytes. */
    public void getBytes(String action, Map<String, String> query, final BytesCallback cb) {
        // Same null-on-any-failure contract as getPathBytes, but the URL comes from actionUrl on
        // the main API.
        Request req = new Request.Builder().url(actionUrl(action, query)).get().build();
        http.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                main.post(() -> cb.done(null));
            }
            @Override public void onResponse(Call call, Response resp) {
                byte[] out = null;
                try (ResponseBody body = resp.body()) {
                    if (resp.isSuccessful() && body != null) out = body.bytes();
                } catch (IOException ignored) { }
                final byte[] o = out;
                main.post(() -> cb.done(o));
            }
        });
    }

    /**
     * SYNCHRONOUS form post that returns the parsed JSON object, or null on a
     * network or parse failure. Must not be called on the main thread.
     */
    public JsonObject postFormSync(String action, Map<String, String> fields) {
        FormBody.Builder b = new FormBody.Builder();
        for (Map.Entry<String, String> e : fields.entrySet()) b.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        Request req = new Request.Builder()
                .url(actionUrl(action, null)).post(b.build()).build();
        // execute() blocks the calling thread until a reply arrives or a timeout fires. The body
        // is parsed whatever the status code, so a JSON error envelope sent with a 4xx still comes
        // back as an object.
        try (Response resp = http.newCall(req).execute(); ResponseBody body = resp.body()) {
            if (body == null) return null;
            JsonElement root = JsonParser.parseString(body.string());
            return (root != null && root.isJsonObject()) ? root.getAsJsonObject() : null;
        } catch (Exception e) {
            // Network, read and JSON syntax errors all collapse to null.
            return null;
        }
    }

    /** Cookies currently stored for the site, as strings. */
    public List<String> cookieStrings() {
        List<String> out = new ArrayList<>();
        // Goes through loadForRequest, so only cookies matching BASE are listed and expired ones
        // are pruned from the jar along the way. Each string is in Set-Cookie form.
        for (Cookie c : cookies.loadForRequest(HttpUrl.get(BASE))) out.add(c.toString());
        return out;
    }

    /** Import a "name=value; name2=value2" Cookie header. */
    public void importCookies(String cookieHeader) {
        if (cookieHeader == null || cookieHeader.isEmpty()) return;
        HttpUrl base = HttpUrl.get(BASE);
        List<Cookie> in = new ArrayList<>();
        // Each name=value pair is parsed as if BASE had set it with Path=/, which makes it a
        // host-only cookie for that host. Pairs that do not parse, such as the empty piece after a
        // trailing semicolon, are dropped.
        for (String part : cookieHeader.split(";")) {
            String p = part.trim();
            Cookie c = Cookie.parse(base, p + "; Path=/");
            if (c != null) in.add(c);
        }
        // All imported cookies are saved in one batch, so the jar persists once.
        cookies.saveFromResponse(base, in);
    }

    /** Drop all cookies. */
    public void clearCookies() { cookies.clear(); }

    // ── Execution ──
    private void exec(Request req, final JsonCallback cb) {
        execWith(http, req, cb);
    }

    /**
     * Both callbacks run on an OkHttp background thread, so the result is moved to the main thread
     * with main.post before cb runs.
     */
    private void execWith(OkHttpClient client, Request req, final JsonCallback cb) {
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                main.post(() -> cb.done(null, "Erreur réseau. Vérifiez votre connexion."));
            }
            @Override public void onResponse(Call call, Response resp) {
                JsonObject obj = null;
                try (ResponseBody body = resp.body()) {
                    String raw = body != null ? body.string() : "";
                    // The body is parsed whatever the status code. A 400 reply carrying a JSON
                    // object is delivered as data with a null error, so callers must inspect it
                    // with ok() and error().
                    JsonElement root = JsonParser.parseString(raw);
                    obj = (root != null && root.isJsonObject()) ? root.getAsJsonObject() : null;
                } catch (Exception ignored) { }
                final JsonObject out = obj;
                final int code = resp.code();
                main.post(() -> {
                    // Reached by a malformed or empty body, or by JSON that is not an object. The
                    // status code goes into the message, e.g. an HTML error page with status 500
                    // gives "(code 500)".
                    if (out == null) cb.done(null, "Réponse inattendue du serveur (code " + code + "). Réessayez.");
                    else cb.done(out, null);
                });
            }
        });
    }

    /** True when the JSON envelope reports success. */
    public static boolean ok(JsonObject o) {
        // Accepts true, any non-zero number, or the strings "true" (in any case) and "1". A
        // missing, null or non-primitive success is false, and so is the string "yes". Numbers are
        // truncated by getAsInt, so 0.5 counts as false.
        if (o == null || !o.has("success") || !o.get("success").isJsonPrimitive()) return false;
        JsonPrimitive s = o.getAsJsonPrimitive("success");
        if (s.isBoolean()) return s.getAsBoolean();
        if (s.isNumber()) return s.getAsInt() != 0;
        return "true".equalsIgnoreCase(s.getAsString()) || "1".equals(s.getAsString());
    }

    /** Human-readable error from an envelope (handles {"error":"login..."}). */
    public static String error(JsonObject o, String fallback) {
        // An error starting with "login" (e.g. "login_required") and the exact value "max" become
        // fixed French messages, and other non-empty strings pass through. A missing, JSON-null or
        // empty error yields fallback.
        if (o != null && o.has("error") && !o.get("error").isJsonNull()) {
            String e = o.get("error").getAsString();
            if (!e.isEmpty()) {
                if (e.startsWith("login")) return "Connectez-vous pour faire cette action.";
                if (e.equals("max")) return "Liste de favoris pleine.";
                return e;
            }
        }
        return fallback;
    }
}
