package com.jalvenia.stub;

// Stand-in for the site's app-features.php (wedding directory, video evenings, coach requests,
// voice answers, reply badge) and its update page application.php, answered from the shared store
// (seed keys vendor_categories, vendors, soirees, voice_questions, app_versions).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Annuaire, soirées vidéo, conseiller, questions vocales, badge « répond vite », mises à jour. */
final class Features {
    private Features() {}

    static final String FEAT = "app-features.php", TEAM = "equipe@maktoub.ma";
    static final long MIN = 60_000L;

    static void register(Backend b) {
        Store s = b.store;
        // Seeded evenings give their start relative to the server's start.
        for (JsonElement e : s.table("soirees")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("starts_in_min")) o.addProperty("starts_at", Store.at(System.currentTimeMillis() + Store.num(o, "starts_in_min") * MIN));
        }

        b.on(FEAT, "vendorList", c -> {
            String cat = c.str("cat"), city = c.str("city");
            TreeSet<String> cities = new TreeSet<>();
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : s.table("vendors")) {
                JsonObject v = e.getAsJsonObject();
                cities.add(Store.str(v, "city"));
                if ((cat.isEmpty() || cat.equals(Store.str(v, "category"))) && (city.isEmpty() || city.equals(Store.str(v, "city"))))
                    items.add(v);
            }
            items.sort((x, y) -> Store.num(y, "featured") - Store.num(x, "featured"));
            JsonObject o = Store.ok();
            o.add("categories", s.db.has("vendor_categories") ? s.db.get("vendor_categories") : new JsonObject());
            o.add("cities", array(new ArrayList<>(cities)));
            o.add("items", array(items));
            return o;
        });

        // ── Video evenings {id, title, starts_at, duration, capacity, booked (places taken elsewhere),
        //    host, theme, link}; sign-ups in soiree_joins {soiree_id, user_id} ──
        b.on(FEAT, "soireeList", c -> {
            int me = c.uid();
            long now = System.currentTimeMillis();
            JsonArray items = new JsonArray();
            for (JsonElement e : s.table("soirees")) {
                JsonObject v = e.getAsJsonObject(), o = new JsonObject();
                long at = Store.millis(Store.str(v, "starts_at"));
                if (at + Store.num(v, "duration") * MIN < now) continue;
                boolean joined = joined(s, Chat.id(v), me) != null;
                for (String k : new String[]{"id", "title", "starts_at", "duration", "capacity", "host", "theme"}) o.add(k, v.get(k));
                o.addProperty("count", count(s, v));
                o.addProperty("joined", joined);
                // The room's link is handed to those signed up, 10 minutes before the start.
                o.addProperty("url", joined && now >= at - 10 * MIN ? Store.str(v, "link") : "");
                items.add(o);
            }
            JsonObject o = Store.ok();
            o.add("items", items);
            return o;
        });
        b.on(FEAT, "soireeJoin", c -> {
            JsonObject v = soiree(c);
            if (joined(s, Chat.id(v), c.uid()) != null) return Store.ok();
            if (count(s, v) >= Store.num(v, "capacity")) throw new Backend.Fail("full");
            JsonObject j = new JsonObject();
            j.addProperty("soiree_id", Chat.id(v));
            j.addProperty("user_id", c.uid());
            s.insert("soiree_joins", j);
            return Store.ok();
        });
        b.on(FEAT, "soireeLeave", c -> {
            JsonObject j = joined(s, Chat.id(soiree(c)), c.uid());
            if (j != null) s.delete("soiree_joins", "id", Chat.id(j));
            return Store.ok();
        });

        // Opens (or reopens) a conversation with the team account "Maktoub".
        b.on(FEAT, "coachRequest", c -> {
            int me = Chat.id(c.me()), team = team(s);
            JsonObject r = null;
            for (JsonObject q : Chat.rows(s, "requests", "from_user", me))
                if (Store.num(q, "to_user") == team && "accepted".equals(Store.str(q, "status"))) r = q;
            if (r == null) {
                r = new JsonObject();
                r.addProperty("from_user", me);
                r.addProperty("to_user", team);
                r.addProperty("note", c.str("motif"));
                r.addProperty("status", "accepted");
                r.addProperty("created_at", Store.now());
                s.insert("requests", r);
            }
            JsonObject m = new JsonObject();
            m.addProperty("request_id", Chat.id(r));
            m.addProperty("from_user", me);
            m.addProperty("body", "🤝 Demande d'accompagnement\nMotif : " + c.str("motif") + "\nDisponibilités : " + c.str("dispo"));
            m.addProperty("image", "");
            m.addProperty("audio", "");
            m.addProperty("deleted", 0);
            m.addProperty("created_at", Store.now());
            m.addProperty("seen", 0);
            s.insert("messages", m);
            JsonObject o = Store.ok();
            o.addProperty("request_id", Chat.id(r));
            return o;
        });

        // ── Voice answers {id, user_id, key, path, status pending|approved|rejected, created_at};
        //    the team's listening (approval) happens on the site, not here ──
        b.on(FEAT, "voiceMine", c -> {
            int me = Chat.id(c.me());
            JsonArray qs = new JsonArray();
            for (JsonElement e : s.table("voice_questions")) {
                JsonObject q = e.getAsJsonObject().deepCopy(), a = answer(s, me, Store.str(q, "key"));
                if (a != null) {
                    JsonObject x = new JsonObject();
                    x.addProperty("id", Chat.id(a));
                    x.addProperty("status", Store.str(a, "status"));
                    q.add("answer", x);
                }
                qs.add(q);
            }
            JsonObject o = Store.ok();
            o.add("questions", qs);
            return o;
        });
        b.on(FEAT, "voiceUpload", c -> {
            int me = Chat.id(c.me());
            String key = c.str("key");
            byte[] audio = c.file("audio");
            if (question(s, key) == null) throw new Backend.Fail("invalid");
            if (audio == null || audio.length < 2000) throw new Backend.Fail("too_short");
            JsonObject old = answer(s, me, key), a = new JsonObject();
            if (old != null) s.delete("voice_answers", "id", Chat.id(old));
            a.addProperty("user_id", me);
            a.addProperty("key", key);
            a.addProperty("path", s.saveMedia("voice", "m4a", audio));
            a.addProperty("status", "pending");
            a.addProperty("created_at", Store.now());
            return Chat.withId(s.insert("voice_answers", a));
        });
        b.on(FEAT, "voiceDelete", c -> {
            JsonObject a = answer(s, Chat.id(c.me()), c.str("key"));
            if (a != null) s.delete("voice_answers", "id", Chat.id(a));
            return Store.ok();
        });
        b.page(FEAT + "/voiceStream", c -> {
            synchronized (s) {
                JsonObject a = s.byId("voice_answers", c.num("id"));
                if (a == null || c.uid() == 0 || (Store.num(a, "user_id") != c.uid() && !"approved".equals(Store.str(a, "status"))))
                    return null;
                byte[] bytes = s.media.get(Store.str(a, "path"));
                return bytes == null ? null : new Backend.Reply(bytes, "audio/mp4");
            }
        });
        b.on(FEAT, "voiceOf", c -> {
            int uid = s.userOfProfile(c.num("pid"));
            JsonArray items = new JsonArray();
            for (JsonObject a : Chat.rows(s, "voice_answers", "user_id", uid)) {
                if (!"approved".equals(Store.str(a, "status"))) continue;
                JsonObject it = new JsonObject();
                it.addProperty("q", Store.str(question(s, Store.str(a, "key")), "q"));
                it.addProperty("path", Store.str(a, "path"));
                items.add(it);
            }
            JsonObject o = Store.ok();
            o.add("items", items);
            return o;
        });

        // "fast" when most of the member's replies came within the hour (at least 3 replies).
        b.on(FEAT, "replyBadge", c -> {
            int uid = s.userOfProfile(c.num("pid"));
            List<Long> delays = new ArrayList<>();
            for (JsonElement e : s.table("requests")) {
                JsonObject r = e.getAsJsonObject();
                if (Store.num(r, "from_user") != uid && Store.num(r, "to_user") != uid) continue;
                long waiting = 0;
                for (JsonObject m : Chat.rows(s, "messages", "request_id", Chat.id(r))) {
                    long at = Store.millis(Store.str(m, "created_at"));
                    if (Store.num(m, "from_user") != uid) { if (waiting == 0) waiting = at; }
                    else if (waiting != 0) { delays.add(at - waiting); waiting = 0; }
                }
            }
            delays.sort(null);
            JsonObject o = Store.ok();
            o.addProperty("badge", delays.size() >= 3 && delays.get(delays.size() / 2) <= 60 * MIN ? "fast" : "");
            return o;
        });

        // Update check: the newest version of the seed's app_versions {code, version, notes, page}.
        b.page("application.php", c -> {
            JsonObject best = new JsonObject();
            for (JsonElement e : s.table("app_versions"))
                if (Store.num(e.getAsJsonObject(), "code") > Store.num(best, "code")) best = e.getAsJsonObject();
            return new Backend.Reply(best.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        });
    }

    static JsonArray array(List<?> l) {
        JsonArray a = new JsonArray();
        for (Object o : l) { if (o instanceof JsonElement) a.add((JsonElement) o); else a.add(String.valueOf(o)); }
        return a;
    }

    static JsonObject soiree(Backend.Call c) {
        c.me();
        JsonObject v = c.store.byId("soirees", c.num("id"));
        if (v == null) throw new Backend.Fail("invalid");
        return v;
    }

    static JsonObject joined(Store s, int soiree, int uid) {
        for (JsonObject j : Chat.rows(s, "soiree_joins", "soiree_id", soiree)) if (Store.num(j, "user_id") == uid) return j;
        return null;
    }

    static int count(Store s, JsonObject v) {
        return Store.num(v, "booked") + Chat.rows(s, "soiree_joins", "soiree_id", Chat.id(v)).size();
    }

    static JsonObject question(Store s, String key) { return s.find("voice_questions", "key", key); }

    static JsonObject answer(Store s, int uid, String key) {
        for (JsonObject a : Chat.rows(s, "voice_answers", "user_id", uid)) if (key.equals(Store.str(a, "key"))) return a;
        return null;
    }

    /** The team account "Maktoub", created with its profile the first time it is needed. */
    static int team(Store s) {
        JsonObject u = s.find("users", "email", TEAM);
        if (u != null) return Chat.id(u);
        u = new JsonObject();
        u.addProperty("email", TEAM);
        u.addProperty("password", "");
        u.addProperty("created_at", Store.now());
        u.addProperty("last_seen", Store.now());
        u.add("favorites", new JsonArray());
        int uid = Chat.id(s.insert("users", u));
        JsonObject p = new JsonObject();
        p.addProperty("user_id", uid);
        p.addProperty("prenom", "Maktoub");
        p.addProperty("photo", "");
        p.add("photos", new JsonArray());
        p.add("langues", new JsonArray());
        p.addProperty("verified", "1");
        p.addProperty("validated", 1);
        p.addProperty("visible", 0);
        p.addProperty("created_at", Store.now());
        s.insert("profiles", p);
        return uid;
    }
}
