package com.jalvenia.stub;

// Stand-in for the site's backend (not the real server): the account lists (HostActivity.openList),
// packs and testimonials, computed from the store. Billing is the site's and not rebuilt: every
// member stays on the free plan; "choose" only hands out the site's payment page address.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** api.php getList, respondIntention, getPacks, getTestimonials, sendTestimonial. */
final class Lists {
    private Lists() {}

    static void register(Backend b) {
        // GET type → {success, items:[{title, subtitle, time, photo, emoji, badge, profile_id,
        // request_id, link, actions:[{label, primary, action, params{}}]}]}
        b.on("api.php", "getList", c -> {
            int uid = Store.num(c.me(), "id");
            JsonObject out = Store.ok();
            out.add("items", list(c.store, uid, c.str("type")));
            return out;
        });
        // POST id, decision accept|refuse: answers an intention received.
        b.on("api.php", "respondIntention", c -> {
            int uid = Store.num(c.me(), "id");
            JsonObject mine = c.store.profileOf(uid), it = c.store.byId("intentions", c.num("id"));
            if (mine == null || it == null || Store.num(it, "to_profile") != Store.num(mine, "id"))
                throw new Backend.Fail("invalid");
            boolean yes = "accept".equals(c.str("decision"));
            it.addProperty("status", yes ? "accepted" : "refused");
            c.store.notify(Store.num(it, "from_user"), yes ? "💍 Intention acceptée" : "Intention déclinée",
                    Store.str(mine, "prenom") + " a répondu à votre intention.", "profil.php?id=" + Store.num(mine, "id"));
            return Store.ok();
        });
        // GET → {success, premium, packs:[{id, title, description, price, duration, features[], ribbon, url}]}
        b.on("api.php", "getPacks", c -> {
            JsonObject out = Store.ok();
            out.addProperty("premium", c.uid() > 0 && c.store.premium(c.uid()));
            JsonArray packs = new JsonArray();
            for (JsonElement e : c.store.table("packs")) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.addProperty("url", "paiement.php?pack=" + Store.num(p, "id"));
                packs.add(p);
            }
            out.add("packs", packs);
            return out;
        });
        // GET → {success, items:[{id, prenom, ville, text, created_at}]}, newest first.
        b.on("api.php", "getTestimonials", c -> {
            List<JsonObject> t = rows(c.store.table("testimonials"));
            t.sort(Comparator.comparing((JsonObject o) -> Store.str(o, "created_at")).reversed());
            JsonObject out = Store.ok();
            out.add("items", array(t));
            return out;
        });
        // POST text: published at once.
        b.on("api.php", "sendTestimonial", c -> {
            int uid = Store.num(c.me(), "id");
            if (c.str("text").isEmpty()) throw new Backend.Fail("");
            JsonObject p = c.store.profileOf(uid), t = new JsonObject();
            t.addProperty("user_id", uid);
            t.addProperty("prenom", p == null ? "Membre" : Store.str(p, "prenom"));
            t.addProperty("ville", p == null ? "" : Store.str(p, "ville"));
            t.addProperty("text", c.str("text"));
            t.addProperty("created_at", Store.now());
            c.store.insert("testimonials", t);
            return Store.ok();
        });
    }

    /** The rows of one list for the member. */
    static JsonArray list(Store s, int uid, String type) {
        JsonObject me = s.profileOf(uid);
        int pid = me == null ? 0 : Store.num(me, "id");
        JsonArray out = new JsonArray();
        switch (type) {
            case "likes":
            case "visitors": {
                boolean likes = type.equals("likes");
                Set<Integer> seen = new HashSet<>();
                for (JsonObject l : newest(s.table(likes ? "likes" : "visits"))) {
                    int from = Store.num(l, "from_user");
                    if (Store.num(l, "to_profile") != pid || !seen.add(from)) continue;
                    add(out, person(s, uid, s.profileOf(from), likes ? "💚 a aimé votre profil" : "👁️ a visité votre profil",
                            Store.str(l, "created_at")));
                }
                break;
            }
            case "intentions":
                for (JsonObject i : newest(s.table("intentions"))) {
                    String st = Store.str(i, "status"), msg = Store.str(i, "message");
                    if (Store.num(i, "to_profile") == pid) {
                        JsonObject r = person(s, uid, s.profileOf(Store.num(i, "from_user")),
                                "accepted".equals(st) ? "✅ Intention acceptée" : "refused".equals(st) ? "Intention déclinée"
                                        : "💍 " + (msg.isEmpty() ? "Intention sérieuse de mariage" : msg), Store.str(i, "created_at"));
                        if (r != null && !"accepted".equals(st) && !"refused".equals(st)) {
                            action(r, "Accepter", true, "respondIntention", Store.num(i, "id"), "accept");
                            action(r, "Refuser", false, "respondIntention", Store.num(i, "id"), "refuse");
                        }
                        add(out, r);
                    } else if (Store.num(i, "from_user") == uid) {
                        add(out, person(s, uid, s.profile(Store.num(i, "to_profile")), "Envoyée — "
                                + ("accepted".equals(st) ? "acceptée ✅" : "refused".equals(st) ? "déclinée" : "en attente de réponse"),
                                Store.str(i, "created_at")));
                    }
                }
                break;
            case "crushes":
                for (JsonObject k : newest(s.table("crushes"))) {
                    if (Store.num(k, "from_user") != uid) continue;
                    int other = Store.num(k, "to_profile");
                    add(out, person(s, uid, s.profile(other), mutual(s, "crushes", uid, pid, other)
                            ? "💘 C'est un match !" : "💘 Crush envoyé en secret", Store.str(k, "created_at")));
                }
                break;
            case "matches": {
                Set<Integer> seen = new HashSet<>();
                for (String t : new String[]{"likes", "crushes"})
                    for (JsonObject l : newest(s.table(t))) {
                        int other = Store.num(l, "to_profile");
                        if (Store.num(l, "from_user") != uid || !mutual(s, t, uid, pid, other) || !seen.add(other)) continue;
                        add(out, person(s, uid, s.profile(other), t.equals("likes")
                                ? "💚 Vous vous plaisez mutuellement" : "💘 Crush réciproque", Store.str(l, "created_at")));
                    }
                break;
            }
            case "todo":
                for (JsonObject q : newest(s.table("requests"))) {
                    String st = Store.str(q, "status");
                    if (Store.num(q, "to_user") == uid && "pending".equals(st)) {
                        JsonObject r = person(s, uid, s.profileOf(Store.num(q, "from_user")),
                                "💌 " + (Store.str(q, "note").isEmpty() ? "Demande de contact" : Store.str(q, "note")), Store.str(q, "created_at"));
                        if (r != null) {
                            action(r, "Accepter", true, "respondContactRequest", Store.num(q, "id"), "accept");
                            action(r, "Refuser", false, "respondContactRequest", Store.num(q, "id"), "refuse");
                        }
                        add(out, r);
                    } else if (Store.num(q, "from_user") == uid) {
                        JsonObject r = person(s, uid, s.profileOf(Store.num(q, "to_user")), "accepted".equals(st)
                                ? "✅ Demande acceptée" : "refused".equals(st) ? "Demande refusée" : "⏳ En attente de réponse",
                                Store.str(q, "created_at"));
                        if (r != null && "accepted".equals(st)) r.addProperty("request_id", Store.num(q, "id"));
                        add(out, r);
                    }
                }
                break;
            case "news":
            case "alerts":
            case "leaderboard": {
                List<JsonObject> ps = new ArrayList<>();
                for (JsonObject p : rows(s.table("profiles"))) {
                    // Alerts: new members of the other gender in my city.
                    if (type.equals("alerts") && (me == null || !Store.str(p, "ville").equals(Store.str(me, "ville"))
                            || Store.str(p, "genre").equals(Store.str(me, "genre")))) continue;
                    if (Members.listed(s, p, uid)) ps.add(p);
                }
                if (type.equals("leaderboard")) {
                    ps.sort(Comparator.comparingInt((JsonObject p) -> count(s, "likes", "to_profile", Store.num(p, "id")))
                            .thenComparingInt(p -> Store.num(p, "visits")).reversed());
                } else ps = newest(array(ps));
                int rank = 0;
                for (JsonObject p : ps) {
                    if (rank >= (type.equals("leaderboard") ? 10 : 20)) break;
                    JsonObject r = type.equals("leaderboard")
                            ? person(s, uid, p, "💚 " + count(s, "likes", "to_profile", Store.num(p, "id")) + " j'aime · 👁️ "
                                    + Store.num(p, "visits") + " visites", "")
                            : person(s, uid, p, (type.equals("news") ? "🆕 Nouveau membre" : "🔔 Nouveau profil près de chez vous"),
                                    Store.str(p, "created_at"));
                    if (r == null) continue;
                    rank++;
                    if (type.equals("leaderboard")) r.addProperty("title", rank + ". " + Store.str(r, "title"));
                    out.add(r);
                }
                break;
            }
            case "stats": {
                int received = 0, favs = 0;
                for (JsonObject q : rows(s.table("requests"))) if (Store.num(q, "to_user") == uid) received++;
                for (JsonObject u : rows(s.table("users")))
                    if (u.has("favorites") && u.get("favorites").isJsonArray())
                        for (JsonElement f : u.getAsJsonArray("favorites")) if (f.getAsInt() == pid && pid > 0) favs++;
                out.add(info("👁️", "Visites de mon profil", String.valueOf(count(s, "visits", "to_profile", pid)), ""));
                out.add(info("💚", "J'aime reçus", String.valueOf(count(s, "likes", "to_profile", pid)), ""));
                out.add(info("❤️", "Ajouté en favori", String.valueOf(favs), ""));
                out.add(info("💌", "Demandes de contact reçues", String.valueOf(received), ""));
                out.add(info("💍", "Intentions reçues", String.valueOf(count(s, "intentions", "to_profile", pid)), ""));
                break;
            }
            case "referral": {
                String code = "MK" + uid;
                int n = count(s, "users", "ref", code);
                out.add(info("🎁", "Votre code de parrainage : " + code,
                        n + " membre(s) inscrit(s) avec votre code", ""));
                break;
            }
            case "subscription":
                out.add(info("🎫", "Compte gratuit", "Découvrez nos packs pour aller plus loin", "packs.php"));
                break;
            case "events":
                for (JsonObject e : rows(s.table("events")))
                    out.add(info("🗓️", Store.str(e, "title"), "📅 " + Store.str(e, "starts_at")
                            + " · " + Store.str(e, "place"), "evenements.php?id=" + Store.num(e, "id")));
                break;
            default:
                throw new Backend.Fail("invalid");
        }
        return out;
    }

    /** A row about another member, or null when the profile is gone or one blocked the other. */
    private static JsonObject person(Store s, int uid, JsonObject p, String subtitle, String time) {
        if (p == null || s.blocked(uid, Store.num(p, "user_id"))) return null;
        JsonObject r = new JsonObject();
        r.addProperty("title", Store.str(p, "prenom"));
        String age = Store.num(p, "age") > 0 ? Store.num(p, "age") + " ans" : "";
        String where = Store.str(p, "ville");
        r.addProperty("subtitle", subtitle + (age.isEmpty() && where.isEmpty() ? ""
                : " · " + (age.isEmpty() || where.isEmpty() ? age + where : age + ", " + where)));
        r.addProperty("time", time);
        r.addProperty("photo", Store.str(p, "photo"));
        r.addProperty("profile_id", Store.num(p, "id"));
        return r;
    }

    private static JsonObject info(String emoji, String title, String subtitle, String link) {
        JsonObject r = new JsonObject();
        r.addProperty("emoji", emoji);
        r.addProperty("title", title);
        r.addProperty("subtitle", subtitle);
        r.addProperty("link", link);
        return r;
    }

    private static void action(JsonObject row, String label, boolean primary, String action, int id, String decision) {
        if (!row.has("actions")) row.add("actions", new JsonArray());
        JsonObject a = new JsonObject(), p = new JsonObject();
        a.addProperty("label", label);
        a.addProperty("primary", primary);
        a.addProperty("action", action);
        p.addProperty("id", id);
        p.addProperty("decision", decision);
        a.add("params", p);
        row.getAsJsonArray("actions").add(a);
    }

    private static void add(JsonArray out, JsonObject row) { if (row != null) out.add(row); }

    /** Did the member of profile {@code other} send the same (like, crush) to me? */
    private static boolean mutual(Store s, String table, int uid, int pid, int other) {
        int ou = s.userOfProfile(other);
        for (JsonObject o : rows(s.table(table)))
            if (Store.num(o, "from_user") == ou && Store.num(o, "to_profile") == pid && pid > 0) return true;
        return false;
    }

    private static int count(Store s, String table, String field, Object value) {
        int n = 0;
        for (JsonObject o : rows(s.table(table))) if (Store.str(o, field).equals(String.valueOf(value))) n++;
        return n;
    }

    private static List<JsonObject> rows(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    /** Newest first (by created_at, then id). */
    private static List<JsonObject> newest(JsonArray a) {
        List<JsonObject> l = rows(a);
        l.sort(Comparator.comparing((JsonObject o) -> Store.str(o, "created_at"))
                .thenComparingInt(o -> Store.num(o, "id")).reversed());
        return l;
    }

    private static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }
}
