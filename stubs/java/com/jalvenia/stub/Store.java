package com.jalvenia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's in-memory store: one JSON object of tables (arrays of objects with an "id"),
 * seeded from stubs/seed.json (system property maktoub.seed to use another file). Every action
 * reads and writes it; nothing is saved to disk. Uploaded media live in {@link #media}.
 */
public final class Store {

    public final JsonObject db;
    /** Media bytes by path ("uploads/..."). */
    public final Map<String, byte[]> media = new HashMap<>();

    Store(JsonObject db) { this.db = db; }

    static Store seeded() throws IOException {
        String file = System.getProperty("maktoub.seed", "stubs/seed.json");
        return new Store(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)),
                StandardCharsets.UTF_8)).getAsJsonObject());
    }

    // ── Tables ──

    /** The table, created empty when the seed has none. */
    public JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    /** The next free id of a table. */
    public int nextId(String table) {
        int max = 0;
        for (JsonElement e : table(table)) max = Math.max(max, num(e.getAsJsonObject(), "id"));
        return max + 1;
    }

    /** Adds the row with the table's next id and returns it. */
    public JsonObject insert(String table, JsonObject row) {
        row.addProperty("id", nextId(table));
        table(table).add(row);
        return row;
    }

    /** The first row whose field equals the value, or null. */
    public JsonObject find(String table, String field, Object value) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    public JsonObject byId(String table, int id) { return find(table, "id", id); }

    /** Removes the rows whose field equals the value. */
    public void delete(String table, String field, Object value) {
        JsonArray t = table(table);
        for (int i = t.size() - 1; i >= 0; i--) {
            JsonObject o = t.get(i).getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(String.valueOf(value))) t.remove(i);
        }
    }

    // ── Members: a user (account, uid) owns at most one profile (profile id) ──

    public JsonObject user(int uid) { return byId("users", uid); }

    public JsonObject profile(int pid) { return byId("profiles", pid); }

    /** The user's profile, or null when none was created. */
    public JsonObject profileOf(int uid) { return find("profiles", "user_id", uid); }

    /** The uid owning a profile, 0 when unknown. */
    public int userOfProfile(int pid) {
        JsonObject p = profile(pid);
        return p == null ? 0 : num(p, "user_id");
    }

    /** Did either member block the other? */
    public boolean blocked(int uidA, int uidB) {
        for (JsonElement e : table("blocks")) {
            JsonObject b = e.getAsJsonObject();
            int by = num(b, "by_user"), who = num(b, "user_id");
            if ((by == uidA && who == uidB) || (by == uidB && who == uidA)) return true;
        }
        return false;
    }

    /** Every member stays on the free plan: the site's payment is not rebuilt. */
    public boolean premium(int uid) { return false; }

    /** A notification for a member; the notification poll and the bell list read them. */
    public JsonObject notify(int uid, String title, String text, String link) {
        JsonObject n = new JsonObject();
        n.addProperty("user_id", uid);
        n.addProperty("title", title);
        n.addProperty("text", text);
        n.addProperty("link", link);
        n.addProperty("created_at", now());
        n.addProperty("read", 0);
        return insert("notifications", n);
    }

    /** Keeps uploaded bytes and returns their relative path, e.g. "uploads/photos/3.jpg". */
    public String saveMedia(String dir, String ext, byte[] bytes) {
        String path = "uploads/" + dir + "/" + (media.size() + 1) + "." + ext;
        media.put(path, bytes);
        return path;
    }

    // ── Values ──

    public static String now() { return at(System.currentTimeMillis()); }

    /** A date as the app reads them: yyyy-MM-dd HH:mm:ss in this machine's time zone. */
    public static String at(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static long millis(String date) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime(); }
        catch (Exception e) { return 0; }
    }

    public static int num(JsonObject o, String k) {
        try { return (int) Double.parseDouble(str(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    public static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || !o.get(k).isJsonPrimitive()) return "";
        return o.get(k).getAsString();
    }

    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    public static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        return o;
    }
}
