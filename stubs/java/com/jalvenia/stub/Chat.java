package com.jalvenia.stub;

// Stand-in for the site's chat actions (api.php: conversation, typing, messages, video meetings,
// "Nous nous sommes trouvés") and the compatibility quiz of app-features.php, all read from and
// written to the shared store. No translation service can be had here: translateMessage answers
// the text itself, marked "[non traduit]", instead of a translation.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Discussions : messages, rencontres vidéo, test de compatibilité, « Nous nous sommes trouvés ». */
final class Chat {
    private Chat() {}

    static final String API = "api.php", FEAT = "app-features.php";
    /** Messages a day on the free plan. */
    static final int CAP = 20;
    static final long MIN = 60_000L, DAY = 24 * 60 * MIN;

    static void register(Backend b) {
        Store s = b.store;
        b.on(API, "getConversation", c -> {
            JsonObject r = conv(c, false);
            int me = c.uid(), other = other(r, me), since = c.num("since"), seenUpTo = 0;
            active(c);
            JsonArray out = new JsonArray();
            for (JsonObject m : rows(s, "messages", "request_id", id(r))) {
                if (Store.num(m, "from_user") == other) m.addProperty("seen", 1);
                else if (Store.num(m, "seen") == 1) seenUpTo = Math.max(seenUpTo, id(m));
                if (id(m) > since) out.add(message(m, me));
            }
            JsonObject u = s.user(other), o = Store.ok();
            o.add("messages", out);
            o.addProperty("seen_up_to", seenUpTo);
            o.addProperty("other_typing", System.currentTimeMillis() - typing(s, id(r), other).get("at").getAsLong() < 6000);
            o.addProperty("online", System.currentTimeMillis() - Store.millis(Store.str(u, "last_seen")) < 5 * MIN);
            o.addProperty("last_seen", Store.str(u, "last_seen"));
            return o;
        });
        b.on(API, "chatTyping", c -> {
            typing(s, id(conv(c, true)), c.uid()).addProperty("at", System.currentTimeMillis());
            return Store.ok();
        });
        b.on(API, "sendMessage", c -> {
            JsonObject r = conv(c, true);
            int me = c.uid(), other = other(r, me);
            if (s.blocked(me, other)) throw new Backend.Fail("blocked");
            int today = 0;
            for (JsonElement e : s.table("messages"))
                if (Store.num(e.getAsJsonObject(), "from_user") == me
                        && Store.str(e.getAsJsonObject(), "created_at").startsWith(Store.now().substring(0, 10))) today++;
            if (!s.premium(me) && today >= CAP) { JsonObject f = Store.fail("limit"); f.addProperty("cap", CAP); return f; }
            byte[] img = c.file("image"), audio = c.file("audio");
            String body = c.str("body");
            if (body.isEmpty() && img == null && audio == null) throw new Backend.Fail("empty");
            JsonObject m = new JsonObject();
            m.addProperty("request_id", id(r));
            m.addProperty("from_user", me);
            m.addProperty("body", body);
            m.addProperty("image", img == null ? "" : s.saveMedia("chat", "jpg", img));
            m.addProperty("audio", audio == null ? "" : s.saveMedia("voice", "mp4", audio));
            m.addProperty("deleted", 0);
            m.addProperty("created_at", Store.now());
            m.addProperty("seen", 0);
            s.insert("messages", m);
            typing(s, id(r), me).addProperty("at", 0);
            active(c);
            s.notify(other, "💬 Nouveau message de " + name(s, me),
                    !body.isEmpty() ? body : img != null ? "📷 Photo" : "🎤 Message vocal", "messages.php?c=" + id(r));
            return withId(m);
        });
        b.on(API, "translateMessage", c -> {
            c.me();
            JsonObject o = Store.ok();
            o.addProperty("text", "[non traduit] " + c.str("text"));
            return o;
        });
        b.on(API, "deleteMessage", c -> {
            c.me();
            JsonObject m = s.byId("messages", c.num("id"));
            if (m == null || Store.num(m, "from_user") != c.uid()) throw new Backend.Fail("invalid");
            m.addProperty("deleted", 1);
            return Store.ok();
        });

        // ── Video meetings: {id, request_id, from_user (who proposed the current time), scheduled_at,
        //    duration_min, message, status proposed|rescheduled|accepted|declined|cancelled} ──
        b.on(API, "getMeetings", c -> {
            JsonObject r = conv(c, false);
            JsonArray out = new JsonArray();
            long now = System.currentTimeMillis();
            for (JsonObject m : rows(s, "meetings", "request_id", id(r))) {
                JsonObject o = m.deepCopy();
                long at = Store.millis(Store.str(m, "scheduled_at"));
                o.addProperty("id", String.valueOf(id(m)));
                o.addProperty("mine", Store.num(m, "from_user") == c.uid());
                o.addProperty("can_join", "accepted".equals(Store.str(m, "status"))
                        && now >= at - 10 * MIN && now <= at + Store.num(m, "duration_min") * MIN);
                out.add(o);
            }
            JsonObject o = Store.ok();
            o.add("meetings", out);
            return o;
        });
        b.on(API, "proposeMeeting", c -> {
            JsonObject r = conv(c, true), m = new JsonObject();
            int d = c.num("duration");
            m.addProperty("request_id", id(r));
            m.addProperty("from_user", c.uid());
            m.addProperty("scheduled_at", when(c));
            m.addProperty("duration_min", d == 15 || d == 45 || d == 60 ? d : 30);
            m.addProperty("message", c.str("message"));
            m.addProperty("status", "proposed");
            m.addProperty("created_at", Store.now());
            s.insert("meetings", m);
            s.notify(other(r, c.uid()), "📅 Rencontre vidéo proposée", name(s, c.uid())
                    + " vous propose une rencontre vidéo.", "messages.php?c=" + id(r));
            return withId(m);
        });
        b.on(API, "respondMeeting", c -> {
            JsonObject m = meeting(c);
            String st = Store.str(m, "status"), action = c.form.getOrDefault("action", "");
            if (Store.num(m, "from_user") == c.uid() || !(st.equals("proposed") || st.equals("rescheduled")))
                throw new Backend.Fail("invalid");
            if (action.equals("reschedule")) {
                conv(c, Store.num(m, "request_id"), true);
                m.addProperty("scheduled_at", when(c));
                m.addProperty("from_user", c.uid());
            }
            m.addProperty("status", action.equals("accept") ? "accepted" : action.equals("decline") ? "declined"
                    : action.equals("reschedule") ? "rescheduled" : st);
            JsonObject r = c.store.byId("requests", Store.num(m, "request_id"));
            s.notify(other(r, c.uid()), "🎥 Rencontre vidéo", name(s, c.uid()) + (action.equals("accept") ? " a accepté"
                    : action.equals("decline") ? " a refusé" : " propose un autre horaire pour") + " la rencontre vidéo.",
                    "messages.php?c=" + id(r));
            return Store.ok();
        });
        b.on(API, "cancelMeeting", c -> {
            meeting(c).addProperty("status", "cancelled");
            return Store.ok();
        });

        // ── "Nous nous sommes trouvés": {id, request_id, from_user, status proposed|confirmed|declined|cancelled} ──
        b.on(API, "foundGet", c -> {
            JsonObject r = conv(c, false), o = Store.ok(), f = found(s, id(r));
            if (f != null) {
                JsonObject g = new JsonObject();
                g.addProperty("id", id(f));
                g.addProperty("status", Store.str(f, "status"));
                g.addProperty("mine", Store.num(f, "from_user") == c.uid());
                o.add("found", g);
            }
            return o;
        });
        b.on(API, "foundPropose", c -> {
            JsonObject r = conv(c, true);
            if (found(s, id(r)) != null) return Store.ok();
            JsonObject f = new JsonObject();
            f.addProperty("request_id", id(r));
            f.addProperty("from_user", c.uid());
            f.addProperty("status", "proposed");
            f.addProperty("created_at", Store.now());
            s.insert("found", f);
            s.notify(other(r, c.uid()), "💍 Nous nous sommes trouvés", name(s, c.uid())
                    + " pense que vous vous êtes trouvés.", "messages.php?c=" + id(r));
            return Store.ok();
        });
        b.on(API, "foundRespond", c -> {
            JsonObject f = s.byId("found", c.num("id"));
            if (f == null || Store.num(f, "from_user") == c.uid() || !"proposed".equals(Store.str(f, "status")))
                throw new Backend.Fail("invalid");
            JsonObject r = conv(c, Store.num(f, "request_id"), true);
            boolean yes = "confirm".equals(c.str("decision"));
            f.addProperty("status", yes ? "confirmed" : "declined");
            // Confirmed: both profiles are paused.
            for (int u : new int[]{Store.num(r, "from_user"), Store.num(r, "to_user")})
                if (yes && s.profileOf(u) != null) s.profileOf(u).addProperty("visible", 0);
            s.notify(Store.num(f, "from_user"), "💍 Nous nous sommes trouvés", name(s, c.uid())
                    + (yes ? " a confirmé : félicitations !" : " ne confirme pas pour le moment."), "messages.php?c=" + id(r));
            return Store.ok();
        });
        b.on(API, "foundCancel", c -> {
            JsonObject f = s.byId("found", c.num("id"));
            if (f == null || Store.num(f, "from_user") != c.uid() || !"proposed".equals(Store.str(f, "status")))
                throw new Backend.Fail("invalid");
            f.addProperty("status", "cancelled");
            return Store.ok();
        });

        // ── Compatibility quiz: questions from the seed, answers {user_id, answers:[index...]} ──
        b.on(FEAT, "compatQuestions", c -> {
            c.me();
            JsonObject a = s.find("compat_answers", "user_id", c.uid()), o = Store.ok();
            o.add("questions", s.table("compat_questions"));
            o.add("mine", a == null ? new JsonArray() : a.getAsJsonArray("answers"));
            return o;
        });
        b.on(FEAT, "compatSave", c -> {
            c.me();
            JsonArray qs = s.table("compat_questions"), ans;
            try { ans = JsonParser.parseString(c.str("answers")).getAsJsonArray(); }
            catch (RuntimeException e) { throw new Backend.Fail("invalid"); }
            if (ans.size() != qs.size()) throw new Backend.Fail("invalid");
            for (int i = 0; i < ans.size(); i++) {
                int k = ans.get(i).getAsInt();
                if (k < 0 || k >= qs.get(i).getAsJsonObject().getAsJsonArray("options").size()) throw new Backend.Fail("invalid");
            }
            s.delete("compat_answers", "user_id", c.uid());
            JsonObject a = new JsonObject();
            a.addProperty("user_id", c.uid());
            a.add("answers", ans);
            s.insert("compat_answers", a);
            return Store.ok();
        });
        b.on(FEAT, "compatResult", c -> {
            JsonObject r = conv(c, false), o = Store.ok();
            JsonObject mine = s.find("compat_answers", "user_id", c.uid()),
                    theirs = s.find("compat_answers", "user_id", other(r, c.uid()));
            o.addProperty("me_done", mine != null);
            o.addProperty("other_done", theirs != null);
            if (mine == null || theirs == null) return o;
            JsonArray qs = s.table("compat_questions"), items = new JsonArray();
            int same = 0;
            for (int i = 0; i < qs.size(); i++) {
                JsonObject q = qs.get(i).getAsJsonObject(), it = new JsonObject();
                JsonArray opts = q.getAsJsonArray("options");
                int a = mine.getAsJsonArray("answers").get(i).getAsInt(), t = theirs.getAsJsonArray("answers").get(i).getAsInt();
                if (a == t) same++;
                it.addProperty("q", Store.str(q, "q"));
                it.addProperty("mine", opts.get(a).getAsString());
                it.addProperty("theirs", opts.get(t).getAsString());
                it.addProperty("match", a == t);
                items.add(it);
            }
            o.addProperty("score", qs.size() == 0 ? 0 : Math.round(100f * same / qs.size()));
            o.addProperty("same", same);
            o.addProperty("total", qs.size());
            o.add("items", items);
            return o;
        });
        b.on(FEAT, "compatInvite", c -> {
            JsonObject r = conv(c, true);
            s.notify(other(r, c.uid()), "💞 Test de compatibilité", name(s, c.uid())
                    + " vous invite à répondre au test de compatibilité.", "messages.php?c=" + id(r));
            return Store.ok();
        });
    }

    // ── Helpers ──

    /** The conversation of the "request_id" parameter, when I am one of its two members. */
    static JsonObject conv(Backend.Call c, boolean accepted) { return conv(c, c.num("request_id"), accepted); }

    static JsonObject conv(Backend.Call c, int rid, boolean accepted) {
        c.me();
        JsonObject r = c.store.byId("requests", rid);
        if (r == null || (Store.num(r, "from_user") != c.uid() && Store.num(r, "to_user") != c.uid()))
            throw new Backend.Fail("invalid");
        if (accepted && !"accepted".equals(Store.str(r, "status"))) throw new Backend.Fail("not_contact");
        return r;
    }

    static int id(JsonObject o) { return Store.num(o, "id"); }

    static int other(JsonObject r, int me) {
        return Store.num(r, "from_user") == me ? Store.num(r, "to_user") : Store.num(r, "from_user");
    }

    /** Rows of a table whose field equals the value, in id order. */
    static List<JsonObject> rows(Store s, String table, String field, int value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table(table))
            if (Store.num(e.getAsJsonObject(), field) == value) out.add(e.getAsJsonObject());
        out.sort((x, y) -> id(x) - id(y));
        return out;
    }

    static String name(Store s, int uid) {
        String p = Store.str(s.profileOf(uid), "prenom");
        return p.isEmpty() ? "Un membre" : p;
    }

    /** Marks the member as active now (online / last seen). */
    static void active(Backend.Call c) { c.me().addProperty("last_seen", Store.now()); }

    /** The member's typing mark {request_id, user_id, at (millis)} in a conversation. */
    static JsonObject typing(Store s, int rid, int uid) {
        for (JsonObject t : rows(s, "typing", "request_id", rid)) if (Store.num(t, "user_id") == uid) return t;
        JsonObject t = new JsonObject();
        t.addProperty("request_id", rid);
        t.addProperty("user_id", uid);
        t.addProperty("at", 0);
        return s.insert("typing", t);
    }

    static JsonObject message(JsonObject m, int me) {
        boolean del = Store.num(m, "deleted") != 0;
        JsonObject o = new JsonObject();
        o.addProperty("id", id(m));
        o.addProperty("mine", Store.num(m, "from_user") == me);
        for (String k : new String[]{"body", "image", "audio"}) o.addProperty(k, del ? "" : Store.str(m, k));
        o.addProperty("deleted", del ? 1 : 0);
        o.addProperty("ephemeral", Store.num(m, "ephemeral"));
        o.addProperty("created_at", Store.str(m, "created_at"));
        return o;
    }

    /** The "scheduled_at" parameter, between 5 minutes and 60 days from now, else "when". */
    static String when(Backend.Call c) {
        String v = c.str("scheduled_at");
        if (v.length() == 16) v += ":00";
        long at = Store.millis(v), now = System.currentTimeMillis();
        if (at < now + 5 * MIN || at > now + 60 * DAY) throw new Backend.Fail("when");
        return Store.at(at);
    }

    /** The meeting of the "id" parameter, in one of my conversations. */
    static JsonObject meeting(Backend.Call c) {
        JsonObject m = c.store.byId("meetings", c.num("id"));
        if (m == null) throw new Backend.Fail("invalid");
        conv(c, Store.num(m, "request_id"), false);
        return m;
    }

    /** The conversation's pending or confirmed "found" row, or null. */
    static JsonObject found(Store s, int rid) {
        JsonObject f = null;
        for (JsonObject o : rows(s, "found", "request_id", rid))
            if ("proposed".equals(Store.str(o, "status")) || "confirmed".equals(Store.str(o, "status"))) f = o;
        return f;
    }

    static JsonObject withId(JsonObject row) {
        JsonObject o = Store.ok();
        o.addProperty("id", id(row));
        return o;
    }
}
