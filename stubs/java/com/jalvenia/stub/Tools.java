/*
 * Registers handlers for api.php actions that each take the signed-in member from c.me() and read
 * or change that member's rows in the shared in-memory Store, refusing bad input by throwing
 * Backend.Fail with a French message. saveProfile is the only action here that creates the
 * member's profile, so every action that goes through mine fails until it has run once.
 */
package com.jalvenia.stub;

// Stand-in for the site's backend, member-tools part: my profile (save, photos, visibility,
// password, account deletion), profile questions, notification preferences, identity check,
// wali, blocked members and private photos. Written from the app's calls; reads and writes the Store.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

/** Actions of MyProfileActivity and MemberToolsActivity on api.php. */
final class Tools {
    private Tools() {}

    /** Profile fields the editor sends as plain text. */
    static final String[] FIELDS = {"prenom", "age", "genre", "ville", "pays", "situation", "profession",
            "description", "etudes", "religion", "taille", "origine", "enfants", "interets"};

    static void register(Backend b) {
        Store s = b.store;

        // ── My profile ──
        b.on("api.php", "saveProfile", c -> {
            int uid = Store.num(c.me(), "id");
            if (c.str("prenom").isEmpty() || c.str("ville").isEmpty() || c.str("genre").isEmpty()
                    || c.num("age") < 18 || c.num("age") > 99) throw new Backend.Fail("Champs obligatoires manquants.");
            JsonObject p = s.profileOf(uid);
            if (p == null) {
                p = new JsonObject();
                p.addProperty("user_id", uid);
                p.addProperty("photo", "");
                p.add("photos", new JsonArray());
                p.addProperty("verified", "");
                p.addProperty("is_featured", 0);
                p.addProperty("visits", 0);
                p.addProperty("validated", 1);
                p.addProperty("visible", 1);
                p.addProperty("created_at", Store.now());
                p.addProperty("boost_until", "");
                s.insert("profiles", p);
            }
            for (String f : FIELDS) {
                if (f.equals("age")) p.addProperty(f, c.num(f)); else p.addProperty(f, c.str(f));
            }
            JsonArray langs = new JsonArray();
            for (String l : c.str("langues").split(",")) if (!l.trim().isEmpty()) langs.add(l.trim());
            p.add("langues", langs);
            JsonObject o = Store.ok();
            o.addProperty("profile_id", Store.num(p, "id"));
            return o;
        });

        b.on("api.php", "uploadPhotos", c -> {
            JsonObject p = mine(c);
            List<byte[]> in = c.files.get("photos");
            if (in == null || in.isEmpty()) throw new Backend.Fail("Aucune photo reçue.");
            JsonArray photos = p.has("photos") && p.get("photos").isJsonArray() ? p.getAsJsonArray("photos") : new JsonArray();
            boolean main = c.str("main").equals("1");
            for (byte[] bytes : in) {
                String path = s.saveMedia("photos", "jpg", bytes), old = Store.str(p, "photo");
                if (main || old.isEmpty()) {
                    // The former main photo stays among the others.
                    if (!old.isEmpty()) photos.add(old);
                    p.addProperty("photo", path);
                } else photos.add(path);
            }
            p.add("photos", photos);
            JsonObject o = Store.ok();
            o.addProperty("photo", Store.str(p, "photo"));
            o.add("photos", photos);
            return o;
        });

        b.on("api.php", "setVisibility", c -> {
            mine(c).addProperty("visible", c.num("visible") != 0 ? 1 : 0);
            return Store.ok();
        });

        b.on("api.php", "changePassword", c -> {
            JsonObject u = c.me();
            // Passwords are compared and kept exactly as typed, as at registration.
            String pass = c.form.getOrDefault("password", "");
            if (!Store.str(u, "password").equals(c.form.getOrDefault("current", ""))) throw new Backend.Fail("Mot de passe actuel incorrect.");
            if (pass.length() < 6) throw new Backend.Fail("Le mot de passe doit contenir au moins 6 caractères.");
            u.addProperty("password", pass);
            return Store.ok();
        });

        b.on("api.php", "deleteAccount", c -> {
            int uid = Store.num(c.me(), "id");
            JsonObject p = s.profileOf(uid);
            int pid = p == null ? -1 : Store.num(p, "id");
            // The member's rows go with the account, in every table that points at them.
            for (String t : s.db.keySet()) {
                if (!s.db.get(t).isJsonArray()) continue;
                JsonArray rows = s.db.getAsJsonArray(t);
                for (int i = rows.size() - 1; i >= 0; i--) {
                    if (!rows.get(i).isJsonObject()) continue;
                    JsonObject r = rows.get(i).getAsJsonObject();
                    boolean gone = t.equals("users") ? Store.num(r, "id") == uid : t.equals("profiles") && Store.num(r, "id") == pid;
                    for (String f : new String[]{"user_id", "by_user", "from_user", "to_user"}) gone |= Store.num(r, f) == uid;
                    for (String f : new String[]{"to_profile", "owner_profile", "profile_id"}) gone |= Store.num(r, f) == pid;
                    if (gone) rows.remove(i);
                    else if (t.equals("users") && r.has("favorites")) r.getAsJsonArray("favorites").remove(new com.google.gson.JsonPrimitive(pid));
                }
            }
            // Every session of the member ends, on other devices too.
            c.backend.sessions.values().removeIf(u -> u == uid);
            c.signOut();
            return Store.ok();
        });

        // ── Profile questions: seed table "prompt_questions" {id, q}; answers {user_id, question_id, answer} ──
        b.on("api.php", "getPrompts", c -> {
            int uid = Store.num(c.me(), "id");
            JsonArray items = new JsonArray();
            for (JsonElement e : s.table("prompt_questions")) {
                JsonObject q = e.getAsJsonObject(), it = new JsonObject();
                it.addProperty("id", Store.num(q, "id"));
                it.addProperty("q", Store.str(q, "q"));
                JsonObject a = answer(s, uid, Store.num(q, "id"));
                it.addProperty("answer", a == null ? "" : Store.str(a, "answer"));
                items.add(it);
            }
            JsonObject o = Store.ok();
            o.add("items", items);
            return o;
        });

        b.on("api.php", "savePrompts", c -> {
            int uid = Store.num(c.me(), "id");
            for (JsonElement e : s.table("prompt_questions")) {
                int qid = Store.num(e.getAsJsonObject(), "id");
                if (!c.has("q" + qid)) continue;
                JsonObject a = answer(s, uid, qid);
                String text = c.str("q" + qid);
                if (text.isEmpty()) { if (a != null) s.table("prompt_answers").remove(a); continue; }
                if (a == null) {
                    a = new JsonObject();
                    a.addProperty("user_id", uid);
                    a.addProperty("question_id", qid);
                    s.insert("prompt_answers", a);
                }
                a.addProperty("answer", text);
            }
            return Store.ok();
        });

        // ── Notification preferences: one row a member, a 0/1 field a kind ──
        b.on("api.php", "getNotifPrefs", c -> {
            JsonObject prefs = new JsonObject(), row = s.find("notif_prefs", "user_id", Store.num(c.me(), "id"));
            if (row != null) for (String k : row.keySet()) if (!k.equals("id") && !k.equals("user_id")) prefs.add(k, row.get(k));
            JsonObject o = Store.ok();
            o.add("prefs", prefs);
            return o;
        });

        b.on("api.php", "saveNotifPrefs", c -> {
            int uid = Store.num(c.me(), "id");
            JsonObject row = s.find("notif_prefs", "user_id", uid);
            if (row == null) {
                row = new JsonObject();
                row.addProperty("user_id", uid);
                s.insert("notif_prefs", row);
            }
            for (String k : c.form.keySet()) if (!k.equals("id") && !k.equals("user_id")) row.addProperty(k, c.num(k) != 0 ? 1 : 0);
            return Store.ok();
        });

        // ── Identity check: profile "verified" is "" → "pending" (sent) → "1" (checked by the team) ──
        b.on("api.php", "getVerification", c -> {
            JsonObject p = s.profileOf(Store.num(c.me(), "id"));
            JsonObject o = Store.ok();
            o.addProperty("status", p == null ? "" : Store.str(p, "verified"));
            return o;
        });

        b.on("api.php", "submitVerification", c -> {
            JsonObject p = mine(c);
            if (c.file("recto") == null || c.file("selfie") == null) throw new Backend.Fail("Photos manquantes.");
            JsonObject v = new JsonObject();
            v.addProperty("user_id", Store.num(p, "user_id"));
            v.addProperty("doc", c.str("doc"));
            for (String f : new String[]{"recto", "verso", "selfie"}) {
                v.addProperty(f, c.file(f) == null ? "" : s.saveMedia("verif", "jpg", c.file(f)));
            }
            v.addProperty("created_at", Store.now());
            s.insert("verifications", v);
            p.addProperty("verified", "pending");
            JsonObject o = Store.ok();
            o.addProperty("status", "pending");
            return o;
        });

        // ── Wali (guardian) ──
        b.on("api.php", "getWali", c -> {
            JsonObject w = s.find("walis", "user_id", Store.num(c.me(), "id"));
            JsonObject o = Store.ok();
            o.add("wali", w == null ? JsonNull.INSTANCE : w);
            return o;
        });

        b.on("api.php", "saveWali", c -> {
            int uid = Store.num(c.me(), "id");
            if (c.str("name").isEmpty() || c.str("phone").isEmpty()) throw new Backend.Fail("Indiquez le nom et le téléphone du wali.");
            JsonObject w = s.find("walis", "user_id", uid);
            if (w == null) {
                w = new JsonObject();
                w.addProperty("user_id", uid);
                s.insert("walis", w);
            }
            for (String f : new String[]{"name", "relation", "phone"}) w.addProperty(f, c.str(f));
            return Store.ok();
        });

        b.on("api.php", "deleteWali", c -> {
            s.delete("walis", "user_id", Store.num(c.me(), "id"));
            return Store.ok();
        });

        // ── Blocked members (blocks {by_user, user_id}) ──
        b.on("api.php", "getBlocked", c -> {
            int uid = Store.num(c.me(), "id");
            JsonArray items = new JsonArray();
            for (JsonElement e : s.table("blocks")) {
                JsonObject bl = e.getAsJsonObject();
                if (Store.num(bl, "by_user") != uid) continue;
                JsonObject it = card(s.profileOf(Store.num(bl, "user_id")));
                it.addProperty("user_id", Store.num(bl, "user_id"));
                items.add(it);
            }
            JsonObject o = Store.ok();
            o.add("items", items);
            return o;
        });

        b.on("api.php", "unblockUser", c -> {
            int uid = Store.num(c.me(), "id");
            JsonArray t = s.table("blocks");
            for (int i = t.size() - 1; i >= 0; i--) {
                JsonObject bl = t.get(i).getAsJsonObject();
                if (Store.num(bl, "by_user") == uid && Store.num(bl, "user_id") == c.num("user_id")) t.remove(i);
            }
            return Store.ok();
        });

        // ── Private photos (gallery {user_id, path}) and the access requests to them ──
        b.on("api.php", "getGallery", c -> {
            int uid = Store.num(c.me(), "id");
            JsonArray photos = new JsonArray(), requests = new JsonArray();
            for (JsonElement e : s.table("gallery")) {
                JsonObject g = e.getAsJsonObject();
                if (Store.num(g, "user_id") == uid) photos.add(g);
            }
            JsonObject p = s.profileOf(uid);
            for (JsonElement e : s.table("access")) {
                JsonObject a = e.getAsJsonObject();
                if (p == null || Store.num(a, "owner_profile") != Store.num(p, "id")) continue;
                JsonObject it = card(s.profileOf(Store.num(a, "by_user")));
                it.addProperty("id", Store.num(a, "id"));
                it.addProperty("status", Store.str(a, "status"));
                it.addProperty("created_at", Store.str(a, "created_at"));
                requests.add(it);
            }
            JsonObject o = Store.ok();
            o.add("photos", photos);
            o.add("requests", requests);
            return o;
        });

        b.on("api.php", "addGalleryPhotos", c -> {
            int uid = Store.num(c.me(), "id");
            List<byte[]> in = c.files.get("photos");
            if (in == null || in.isEmpty()) throw new Backend.Fail("Aucune photo reçue.");
            for (byte[] bytes : in) {
                JsonObject g = new JsonObject();
                g.addProperty("user_id", uid);
                g.addProperty("path", s.saveMedia("gallery", "jpg", bytes));
                s.insert("gallery", g);
            }
            return Store.ok();
        });

        b.on("api.php", "deleteGalleryPhoto", c -> {
            JsonObject g = s.byId("gallery", c.num("id"));
            if (g != null && Store.num(g, "user_id") == Store.num(c.me(), "id")) s.table("gallery").remove(g);
            return Store.ok();
        });

        b.on("api.php", "grantPrivateAccess", c -> {
            JsonObject p = mine(c), a = s.byId("access", c.num("id"));
            if (a == null || Store.num(a, "owner_profile") != Store.num(p, "id")) throw new Backend.Fail("Demande introuvable.");
            a.addProperty("status", "granted");
            s.notify(Store.num(a, "by_user"), "🔓 Photos privées",
                    Store.str(p, "prenom") + " vous a ouvert ses photos privées.", "profil.php?id=" + Store.num(p, "id"));
            return Store.ok();
        });
    }

    /** My profile, or a failure telling to save the information first. */
    private static JsonObject mine(Backend.Call c) {
        JsonObject p = c.store.profileOf(Store.num(c.me(), "id"));
        if (p == null) throw new Backend.Fail("Enregistrez d'abord vos informations.");
        return p;
    }

    private static JsonObject answer(Store s, int uid, int qid) {
        for (JsonElement e : s.table("prompt_answers")) {
            JsonObject a = e.getAsJsonObject();
            if (Store.num(a, "user_id") == uid && Store.num(a, "question_id") == qid) return a;
        }
        return null;
    }

    /** A member as a list row: profile id, first name, photo. */
    private static JsonObject card(JsonObject p) {
        JsonObject it = new JsonObject();
        it.addProperty("profile_id", Store.num(p, "id"));
        it.addProperty("prenom", p == null ? "Membre" : Store.str(p, "prenom"));
        it.addProperty("photo", Store.str(p, "photo"));
        return it;
    }
}
