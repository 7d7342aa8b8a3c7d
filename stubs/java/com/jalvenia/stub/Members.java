package com.jalvenia.stub;

// Stand-in for the site's member area (part of the stand-in backend, not the real site):
// accounts and sessions, profiles and search, the profile and community pages, the gestures
// between members (like, rose, crush, intention, contact request, block, report), favourites,
// boost, daily question, home screen and notifications. Everything is computed from the store.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import static com.jalvenia.stub.Store.num;
import static com.jalvenia.stub.Store.str;

/** Membres : comptes, profils, recherche, pages du site, gestes entre membres et notifications. */
final class Members {
    private Members() {}

    static final String API = "api.php";
    static final int PAGE = 12, MAX_FAV = 20;
    static final long DAY = 86_400_000L;
    /** Champs comptés pour la complétion du profil. */
    static final String[] FILLED = {"prenom", "age", "genre", "ville", "pays", "situation", "profession",
            "description", "etudes", "religion", "taille", "origine", "enfants", "langues", "photo"};
    /** Champs d'un profil tels que Profile.from les lit. */
    static final String[] CARD = {"id", "prenom", "age", "genre", "ville", "pays", "situation", "profession",
            "description", "etudes", "religion", "taille", "origine", "enfants", "photo", "is_featured", "verified", "visits"};

    static void register(Backend b) {
        pages(b);
        accounts(b);
        search(b);
        gestures(b);
        contacts(b);
        home(b);
        notifications(b);
    }

    // ── Pages ──

    private static void pages(Backend b) {
        b.page("communaute.php", c -> Backend.Reply.html("<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<title>Communauté</title></head><body><div id=\"feed\"></div>\n<script>const SCSRF = \""
                + csrf(c) + "\"; const MYUID = " + c.uid() + ";</script>\n</body></html>"));
        b.page("profil.php", Members::profilePage);
        b.page("", Members::sitePage);
        b.page("uploads/", c -> {
            byte[] bytes = c.store.media.get(c.path);
            Path f = mediaDir().resolve(c.path.substring("uploads/".length())).normalize();
            if (bytes == null && f.startsWith(mediaDir()) && Files.isRegularFile(f)) bytes = Files.readAllBytes(f);
            return bytes == null ? null : new Backend.Reply(bytes, mime(c.path));
        });
    }

    /** Le jeton CSRF de la session (renouvelé à chaque connexion) ; "" pour un visiteur. */
    static String csrf(Backend.Call c) {
        JsonObject u = c.store.user(c.uid());
        if (u == null) return "";
        if (str(u, "csrf").isEmpty()) u.addProperty("csrf", UUID.randomUUID().toString().replace("-", ""));
        return str(u, "csrf");
    }

    /** Page profil.php?id=N : ce que ProfilePage.parse lit ; une visite est enregistrée. */
    private static Backend.Reply profilePage(Backend.Call c) {
        Store s = c.store;
        JsonObject p = s.profile(c.num("id"));
        int uid = c.uid(), owner = num(p, "user_id");
        if (p == null || (owner != uid && (num(p, "validated") == 0 || s.blocked(uid, owner)))) return null;
        if (uid != 0 && uid != owner) visit(s, uid, p);
        JsonArray photos = photos(p);
        if (uid == owner || access(s, num(p, "id"), uid))
            for (JsonElement g : s.table("gallery"))
                if (num(g.getAsJsonObject(), "user_id") == owner) photos.add(str(g.getAsJsonObject(), "path"));
        boolean liked = uid != 0 && like(s, uid, num(p, "id")) != null;
        String video = str(p, "video"), audio = str(p, "audio");
        return Backend.Reply.html("<!doctype html><html><head><meta charset=\"utf-8\">\n"
                + "<meta property=\"og:title\" content=\"" + esc(str(p, "prenom")) + ", " + num(p, "age") + " ans\">\n"
                + "<title>" + esc(str(p, "prenom")) + "</title></head><body>\n<h1>" + esc(str(p, "prenom")) + "</h1>\n"
                + "<div class=\"pf-infos\"><span>📍 " + esc(str(p, "ville")) + "</span> <span>🎂 " + num(p, "age")
                + " ans</span> <span>💍 " + esc(str(p, "situation")) + "</span></div>\n"
                + "<p id=\"pf-bio\">" + esc(str(p, "description")).replace("\n", "<br>") + "</p>\n"
                + "<button id=\"like-btn\"><span id=\"like-txt\">" + (liked ? "Vous aimez" : "J'aime") + "</span></button>\n"
                + (video.isEmpty() ? "" : "<video controls src=\"" + esc(video) + "\"></video>\n")
                + (audio.isEmpty() ? "" : "<audio controls src=\"" + esc(audio) + "\"></audio>\n")
                + "<script>\nconst lbPhotos = " + photos + ";\n"
                + "function contact() { const fd = new FormData(); fd.append('to_user', '" + owner + "'); }\n"
                + "</script>\n</body></html>");
    }

    /**
     * Les autres pages du site (blog, assistant, parcours, reels, soirées, mot de passe oublié…)
     * ne sont pas refaites : une page simple donne son nom et le membre que le cookie connecte.
     * Le paiement (paiement.php, premium.php) non plus : le membre reste à l'offre gratuite.
     */
    private static Backend.Reply sitePage(Backend.Call c) {
        if (!c.path.endsWith(".php")) return null;
        JsonObject u = c.store.user(c.uid()), mine = c.store.profileOf(c.uid());
        String who = u == null ? "Visiteur (non connecté)" : "Connecté : " + (mine != null ? str(mine, "prenom") : str(u, "email"));
        boolean pay = c.path.equals("paiement.php") || c.path.equals("premium.php");
        return Backend.Reply.html("<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<title>" + esc(c.path) + "</title></head><body>\n<h1>" + esc(c.path) + "</h1>\n<p>" + esc(who) + "</p>\n"
                + (pay ? "<p>Le paiement n'est pas refait ici : votre offre reste gratuite.</p>\n" : "") + "</body></html>");
    }

    /** Enregistre la visite (une par jour et par visiteur) et prévient le propriétaire. */
    private static void visit(Store s, int uid, JsonObject p) {
        int pid = num(p, "id");
        for (JsonElement e : s.table("visits")) {
            JsonObject v = e.getAsJsonObject();
            if (num(v, "from_user") == uid && num(v, "to_profile") == pid && today(str(v, "created_at"))) return;
        }
        s.insert("visits", row("from_user", uid, "to_profile", pid, "created_at", Store.now()));
        p.addProperty("visits", num(p, "visits") + 1);
        JsonObject mine = s.profileOf(uid);
        if (mine != null) s.notify(num(p, "user_id"), "👁 Nouvelle visite",
                str(mine, "prenom") + " a visité votre profil.", link(mine));
    }

    // ── Comptes ──

    private static void accounts(Backend b) {
        b.on(API, "userRegister", c -> {
            String email = c.str("email").toLowerCase(), pass = c.form.getOrDefault("password", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Backend.Fail("Adresse e-mail invalide.");
            if (pass.length() < 6) throw new Backend.Fail("Le mot de passe doit contenir au moins 6 caractères.");
            if (!c.str("website").isEmpty()) throw new Backend.Fail("");
            if (c.store.find("users", "email", email) != null)
                throw new Backend.Fail("Un compte existe déjà avec cette adresse e-mail.");
            JsonObject u = c.store.insert("users", row("email", email, "password", pass, "created_at", Store.now(),
                    "last_seen", Store.now(), "ref", c.str("ref")));
            u.add("favorites", new JsonArray());
            return signIn(c, u);
        });
        b.on(API, "userLogin", c -> {
            JsonObject u = c.store.find("users", "email", c.str("email").toLowerCase());
            if (u == null || !str(u, "password").equals(c.form.getOrDefault("password", ""))) throw new Backend.Fail("");
            return signIn(c, u);
        });
        b.on(API, "userLogout", c -> {
            JsonObject u = c.store.user(c.uid());
            if (u != null) u.remove("csrf");
            c.signOut();
            return Store.ok();
        });
        b.on(API, "getUserProfile", c -> {
            JsonObject o = Store.ok(), p = c.store.profileOf(num(me(c), "id"));
            o.add("profile", p == null ? null : p.deepCopy());
            return o;
        });
    }

    /** Ouvre la session (cookie) avec un nouveau jeton CSRF. */
    private static JsonObject signIn(Backend.Call c, JsonObject u) {
        c.signIn(num(u, "id"));
        u.addProperty("csrf", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("last_seen", Store.now());
        JsonObject o = Store.ok();
        o.addProperty("uid", num(u, "id"));
        o.addProperty("has_profile", c.store.profileOf(num(u, "id")) != null);
        return o;
    }

    // ── Recherche ──

    private static void search(Backend b) {
        b.on(API, "searchProfiles", c -> {
            Store s = c.store;
            int uid = c.uid(), amin = c.num("age_min"), amax = c.num("age_max");
            String q = c.str("q").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : s.table("profiles")) {
                JsonObject p = e.getAsJsonObject();
                if (!listed(s, p, uid)) continue;
                if (!q.isEmpty() && !(str(p, "prenom") + " " + str(p, "ville")).toLowerCase().contains(q)) continue;
                boolean ok = true;
                for (String f : new String[]{"ville", "pays", "situation", "genre", "etudes", "religion", "origine", "enfants"})
                    if (!c.str(f).isEmpty() && !c.str(f).equalsIgnoreCase(str(p, f))) ok = false;
                if (!c.str("langue").isEmpty() && !langues(p).contains(new JsonPrimitive(c.str("langue")))) ok = false;
                if ((amin > 0 && num(p, "age") < amin) || (amax > 0 && num(p, "age") > amax)) ok = false;
                JsonObject card = card(s, p);
                if (c.num("online") == 1 && !str(card, "presence").equals("online")) ok = false;
                if (c.num("new") == 1 && num(card, "is_new") == 0) ok = false;
                if (c.num("verified") == 1 && !str(p, "verified").equals("1")) ok = false;
                if (c.num("has_photo") == 1 && str(p, "photo").isEmpty()) ok = false;
                if (ok) found.add(p);
            }
            found.sort(order(s, c.str("sort")));
            int page = Math.max(1, c.num("page")), total = found.size();
            JsonArray out = new JsonArray();
            for (int i = (page - 1) * PAGE; i < Math.min(total, page * PAGE); i++) out.add(card(s, found.get(i)));
            JsonObject o = Store.ok();
            o.add("profiles", out);
            o.addProperty("total", total);
            o.addProperty("page", page);
            o.addProperty("pages", Math.max(1, (total + PAGE - 1) / PAGE));
            return o;
        });
    }

    /** Ordre de recherche ; un profil boosté passe en tête des tris « récents » et « actifs ». */
    private static Comparator<JsonObject> order(Store s, String sort) {
        Comparator<JsonObject> boost = Comparator.comparing(p -> !boosted(p));
        switch (sort) {
            case "oldest": return Comparator.comparing(p -> str(p, "created_at"));
            case "age_asc": return Comparator.comparingInt(p -> num(p, "age"));
            case "age_desc": return Comparator.comparing((JsonObject p) -> num(p, "age")).reversed();
            case "active": return boost.thenComparing(Comparator.comparing(
                    (JsonObject p) -> str(s.user(num(p, "user_id")), "last_seen")).reversed());
            default: return boost.thenComparing(Comparator.comparing((JsonObject p) -> str(p, "created_at")).reversed()
                    .thenComparing(Comparator.comparingInt((JsonObject p) -> num(p, "id")).reversed()));
        }
    }

    /** Un profil que ce membre peut voir dans les listes : validé, visible, ni le sien ni bloqué. */
    static boolean listed(Store s, JsonObject p, int uid) {
        int owner = num(p, "user_id");
        return owner != uid && num(p, "validated") == 1 && num(p, "visible") == 1 && !s.blocked(uid, owner);
    }

    /** Un profil tel que les listes de l'app le lisent (Profile.from), avec présence et nouveauté. */
    static JsonObject card(Store s, JsonObject p) {
        JsonObject o = new JsonObject();
        for (String k : CARD) if (p.has(k)) o.add(k, p.get(k));
        o.addProperty("user_id", num(p, "user_id"));
        o.addProperty("photo_count", photos(p).size());
        o.add("langues", langues(p).deepCopy());
        o.addProperty("presence", presence(s.user(num(p, "user_id"))));
        o.addProperty("is_new", System.currentTimeMillis() - Store.millis(str(p, "created_at")) < 7 * DAY ? 1 : 0);
        return o;
    }

    /** online (5 min), today (24 h), week (7 jours) ou "" d'après la dernière activité. */
    static String presence(JsonObject user) {
        long ago = System.currentTimeMillis() - Store.millis(str(user, "last_seen"));
        return ago < 300_000 ? "online" : ago < DAY ? "today" : ago < 7 * DAY ? "week" : "";
    }

    private static boolean boosted(JsonObject p) {
        return Store.millis(str(p, "boost_until")) > System.currentTimeMillis();
    }

    // ── Gestes envers un profil ──

    private static void gestures(Backend b) {
        b.on(API, "likeProfile", c -> {
            JsonObject mine = mine(c), p = target(c, "id");
            JsonObject o = Store.ok(), l = like(c.store, num(mine, "user_id"), num(p, "id"));
            if (l != null) c.store.delete("likes", "id", num(l, "id"));
            else {
                c.store.insert("likes", row("from_user", num(mine, "user_id"), "to_profile", num(p, "id"), "created_at", Store.now()));
                c.store.notify(num(p, "user_id"), "💚 Nouveau « J'aime »", str(mine, "prenom") + " aime votre profil.", link(mine));
            }
            o.addProperty("liked", l == null);
            return o;
        });
        b.on(API, "sendRose", c -> gesture(c, "roses", 1, "🌹 Nouvelle rose", " vous a envoyé une rose."));
        b.on(API, "crushUser", c -> gesture(c, "crushes", 3, null, null));
        b.on(API, "sendIntention", c -> gesture(c, "intentions", 1, "💍 Intention sérieuse",
                " vous a envoyé une intention sérieuse de mariage."));
        b.on(API, "report", c -> {
            int uid = num(me(c), "id"), pid = c.num("id");
            if (c.store.profile(pid) == null || c.str("reason").isEmpty()) throw new Backend.Fail("invalid");
            JsonObject o = Store.ok();
            for (JsonElement e : c.store.table("reports")) {
                JsonObject r = e.getAsJsonObject();
                if (num(r, "by_user") == uid && num(r, "profile_id") == pid && today(str(r, "created_at"))) {
                    o.addProperty("already", true);
                    return o;
                }
            }
            c.store.insert("reports", row("by_user", uid, "profile_id", pid, "reason", c.str("reason"), "created_at", Store.now()));
            o.addProperty("already", false);
            return o;
        });
        b.on(API, "blockUser", c -> {
            int uid = num(me(c), "id"), who = c.num("to_user");
            if (who == uid || c.store.user(who) == null) throw new Backend.Fail("invalid");
            boolean done = false;
            for (JsonElement e : c.store.table("blocks"))
                done |= num(e.getAsJsonObject(), "by_user") == uid && num(e.getAsJsonObject(), "user_id") == who;
            if (!done) c.store.insert("blocks", row("by_user", uid, "user_id", who));
            return Store.ok();
        });
        b.on(API, "requestPrivateAccess", c -> {
            JsonObject mine = mine(c), p = target(c, "owner_profile");
            int uid = num(mine, "user_id");
            JsonObject o = Store.ok(), a = null;
            for (JsonElement e : c.store.table("access"))
                if (num(e.getAsJsonObject(), "owner_profile") == num(p, "id") && num(e.getAsJsonObject(), "by_user") == uid) a = e.getAsJsonObject();
            if (a != null) o.addProperty("already", str(a, "status"));
            else {
                if (countToday(c.store, "access", uid) >= 3) throw new Backend.Fail("limit");
                a = c.store.insert("access", row("owner_profile", num(p, "id"), "by_user", uid, "status", "pending", "created_at", Store.now()));
                c.store.notify(num(p, "user_id"), "🔐 Photos privées", str(mine, "prenom") + " demande l'accès à vos photos privées.", link(mine));
            }
            o.addProperty("status", str(a, "status"));
            return o;
        });
        b.on(API, "toggleFav", c -> {
            JsonObject u = me(c), o = Store.ok();
            if (!u.has("favorites") || !u.get("favorites").isJsonArray()) u.add("favorites", new JsonArray());
            JsonArray fav = u.getAsJsonArray("favorites");
            int pid = c.num("id"), at = -1;
            for (int i = 0; i < fav.size(); i++) if (fav.get(i).getAsInt() == pid) at = i;
            if (at >= 0) fav.remove(at);
            else if (c.store.profile(pid) == null) o = Store.fail("");
            else if (fav.size() >= MAX_FAV) o = Store.fail("max");
            else fav.add(pid);
            o.add("favorites", fav.deepCopy());
            return o;
        });
        b.on(API, "boostProfile", c -> {
            JsonObject p = mine(c);
            long now = System.currentTimeMillis();
            if (boosted(p) || now - Store.millis(str(p, "boosted_at")) < 7 * DAY) throw new Backend.Fail("cooldown");
            int hours = c.store.premium(num(p, "user_id")) ? 48 : 24;
            p.addProperty("boosted_at", Store.at(now));
            p.addProperty("boost_until", Store.at(now + hours * 3_600_000L));
            JsonObject o = Store.ok();
            o.addProperty("hours", hours);
            o.addProperty("boost_until", str(p, "boost_until"));
            return o;
        });
    }

    /** Rose, crush ou intention : une par profil, un nombre par jour (offre gratuite) ; réciproque = match. */
    private static JsonObject gesture(Backend.Call c, String table, int perDay, String title, String text) {
        Store s = c.store;
        JsonObject mine = mine(c), p = target(c, "to_profile");
        int uid = num(mine, "user_id"), other = num(p, "user_id");
        boolean sent = false, matched = false;
        for (JsonElement e : s.table(table)) {
            JsonObject g = e.getAsJsonObject();
            sent |= num(g, "from_user") == uid && num(g, "to_profile") == num(p, "id");
            matched |= num(g, "from_user") == other && num(g, "to_profile") == num(mine, "id");
        }
        if (!sent) {
            if (!s.premium(uid) && countToday(s, table, uid) >= perDay) throw new Backend.Fail("limit");
            s.insert(table, row("from_user", uid, "to_profile", num(p, "id"), "message", c.str("message"),
                    "status", "pending", "created_at", Store.now()));
            if (matched) {
                s.notify(other, "🔥 C'est un match !", "Vous et " + str(mine, "prenom") + " vous plaisez mutuellement.", link(mine));
                s.notify(uid, "🔥 C'est un match !", "Vous et " + str(p, "prenom") + " vous plaisez mutuellement.", link(p));
            } else if (title != null) {
                String note = c.str("message").isEmpty() ? "" : " « " + c.str("message") + " »";
                s.notify(other, title, str(mine, "prenom") + text + note, link(mine));
            }
        }
        JsonObject o = Store.ok();
        o.addProperty("matched", matched);
        return o;
    }

    // ── Demandes de contact ──

    private static void contacts(Backend b) {
        b.on(API, "sendContactRequest", c -> {
            Store s = c.store;
            JsonObject mine = mine(c);
            int uid = num(mine, "user_id"), to = c.num("to_user");
            JsonObject p = s.profileOf(to);
            if (p == null || to == uid) throw new Backend.Fail("invalid");
            if (s.blocked(uid, to)) throw new Backend.Fail("blocked");
            JsonObject r = request(s, uid, to);
            // an existing request (either way, any status) is answered as is: no second one
            if (r == null) {
                if (num(p, "visible") == 0) throw new Backend.Fail("paused");
                r = s.insert("requests", row("from_user", uid, "to_user", to, "note", c.str("note"),
                        "status", "pending", "created_at", Store.now()));
                s.notify(to, "💌 Demande de contact", str(mine, "prenom") + " souhaite faire votre connaissance.", link(mine));
            }
            JsonObject o = Store.ok();
            o.addProperty("request_id", num(r, "id"));
            return o;
        });
        b.on(API, "respondContactRequest", c -> {
            int uid = num(me(c), "id");
            JsonObject r = c.store.byId("requests", c.num("id"));
            String d = c.str("decision");
            if (r == null || num(r, "to_user") != uid || !str(r, "status").equals("pending")
                    || !(d.equals("accept") || d.equals("refuse"))) throw new Backend.Fail("invalid");
            r.addProperty("status", d.equals("accept") ? "accepted" : "refused");
            JsonObject mine = c.store.profileOf(uid);
            if (d.equals("accept")) c.store.notify(num(r, "from_user"), "✅ Demande acceptée",
                    (mine == null ? "Un membre" : str(mine, "prenom")) + " a accepté votre demande : écrivez-lui !",
                    "messages.php?c=" + num(r, "id"));
            JsonObject o = Store.ok();
            o.addProperty("request_id", num(r, "id"));
            return o;
        });
        b.on(API, "getContactRequests", c -> {
            Store s = c.store;
            int uid = num(me(c), "id");
            List<JsonObject> conv = new ArrayList<>();
            JsonArray received = new JsonArray(), sent = new JsonArray();
            for (JsonElement e : s.table("requests")) {
                JsonObject r = e.getAsJsonObject();
                boolean out = num(r, "from_user") == uid;
                int other = out ? num(r, "to_user") : num(r, "from_user");
                if ((!out && num(r, "to_user") != uid) || s.blocked(uid, other)) continue;
                JsonObject p = s.profileOf(other), o = row("profile_id", num(p, "id"),
                        "prenom", p == null ? "Membre" : str(p, "prenom"), "photo", str(p, "photo"));
                if (str(r, "status").equals("accepted")) {
                    JsonObject last = null;
                    int unread = 0;
                    for (JsonElement x : s.table("messages")) {
                        JsonObject m = x.getAsJsonObject();
                        if (num(m, "request_id") != num(r, "id")) continue;
                        if (last == null || num(m, "id") > num(last, "id")) last = m;
                        if (num(m, "from_user") != uid && num(m, "seen") == 0 && num(m, "deleted") == 0) unread++;
                    }
                    o.addProperty("request_id", num(r, "id"));
                    o.addProperty("last_message", last == null ? "" : num(last, "deleted") != 0 ? "Message supprimé"
                            : !str(last, "image").isEmpty() ? "📷 Photo" : !str(last, "audio").isEmpty() ? "🎤 Message vocal" : str(last, "body"));
                    o.addProperty("last_at", str(last == null ? r : last, "created_at"));
                    o.addProperty("unread", unread);
                    conv.add(o);
                } else if (out) {
                    o.addProperty("id", num(r, "id"));
                    o.addProperty("status", str(r, "status"));
                    o.addProperty("created_at", str(r, "created_at"));
                    sent.add(o);
                } else if (str(r, "status").equals("pending")) {
                    o.addProperty("id", num(r, "id"));
                    o.addProperty("note", str(r, "note"));
                    o.addProperty("created_at", str(r, "created_at"));
                    received.add(o);
                }
            }
            conv.sort(Comparator.comparing((JsonObject o) -> str(o, "last_at")).reversed());
            JsonArray conversations = new JsonArray();
            conv.forEach(conversations::add);
            JsonObject o = Store.ok();
            o.add("conversations", conversations);
            o.add("received", received);
            o.add("sent", sent);
            return o;
        });
    }

    /** La demande entre deux membres, dans un sens ou l'autre (null si aucune). */
    static JsonObject request(Store s, int a, int b) {
        for (JsonElement e : s.table("requests")) {
            JsonObject r = e.getAsJsonObject();
            int f = num(r, "from_user"), t = num(r, "to_user");
            if ((f == a && t == b) || (f == b && t == a)) return r;
        }
        return null;
    }

    // ── Accueil ──

    private static void home(Backend b) {
        b.on("app-api.php", "home", c -> {
            JsonObject u = me(c), p = c.store.profileOf(num(u, "id")), o = Store.ok();
            o.addProperty("prenom", str(p, "prenom"));
            o.addProperty("photo", str(p, "photo"));
            o.addProperty("has_profile", p != null);
            o.addProperty("validated", num(p, "validated"));
            o.addProperty("completion", completion(p));
            o.addProperty("boost_until", str(p, "boost_until"));
            JsonObject q = dailyQuestion(c.store, num(u, "id"));
            if (q != null) o.add("daily_question", q);
            return o;
        });
        b.on("app-api.php", "stats", c -> {
            JsonObject o = Store.ok();
            o.addProperty("completion", completion(c.store.profileOf(num(me(c), "id"))));
            return o;
        });
        b.on(API, "dailyQAnswer", c -> {
            int uid = num(mine(c), "user_id");
            JsonObject q = question(c.store);
            if (q == null || c.str("answer").isEmpty()) throw new Backend.Fail("invalid");
            JsonObject a = answer(c.store, num(q, "id"), uid);
            if (a == null) a = c.store.insert("daily_answers", row("question_id", num(q, "id"), "user_id", uid));
            a.addProperty("answer", c.str("answer"));
            a.addProperty("created_at", Store.now());
            return Store.ok();
        });
        b.on(API, "getDailyCrush", c -> {
            Store s = c.store;
            JsonObject mine = mine(c), best = null;
            int bestScore = -1, day = (int) (System.currentTimeMillis() / DAY);
            for (JsonElement e : s.table("profiles")) {
                JsonObject p = e.getAsJsonObject();
                if (!listed(s, p, num(mine, "user_id")) || str(p, "genre").equals(str(mine, "genre"))) continue;
                // the day's pick rotates among equally compatible profiles
                int sc = score(mine, p) * 100 + (num(p, "id") + day) % 100;
                if (sc > bestScore) { best = p; bestScore = sc; }
            }
            JsonObject o = Store.ok();
            if (best != null) {
                JsonObject crush = card(s, best);
                crush.addProperty("score", bestScore / 100);
                o.add("crush", crush);
            }
            return o;
        });
    }

    /** Pourcentage des champs du profil remplis. */
    static int completion(JsonObject p) {
        if (p == null) return 0;
        int n = 0;
        for (String f : FILLED) n += p.has(f) && !(p.get(f).isJsonArray() ? p.get(f).getAsJsonArray().isEmpty()
                : str(p, f).isEmpty() || str(p, f).equals("0")) ? 1 : 0;
        return n * 100 / FILLED.length;
    }

    /** Compatibilité de deux profils, de 50 à 99 %. */
    static int score(JsonObject a, JsonObject b) {
        int sc = 50, gap = Math.abs(num(a, "age") - num(b, "age"));
        for (String f : new String[]{"ville", "religion", "situation", "etudes", "enfants", "origine"})
            if (!str(a, f).isEmpty() && str(a, f).equals(str(b, f))) sc += 6;
        for (JsonElement l : langues(a)) if (langues(b).contains(l)) sc += 3;
        sc += gap <= 5 ? 10 : gap <= 10 ? 5 : 0;
        return Math.min(99, sc);
    }

    /** La question du jour (elles tournent d'un jour à l'autre) ; null s'il n'y en a pas. */
    static JsonObject question(Store s) {
        JsonArray qs = s.table("daily_question");
        return qs.isEmpty() ? null : qs.get((int) (System.currentTimeMillis() / DAY % qs.size())).getAsJsonObject();
    }

    /** La réponse du jour d'un membre à la question, ou null. */
    private static JsonObject answer(Store s, int qid, int uid) {
        for (JsonElement e : s.table("daily_answers")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "question_id") == qid && num(a, "user_id") == uid && today(str(a, "created_at"))) return a;
        }
        return null;
    }

    /** {q, mine, others, count} : les réponses des autres ne sont montrées qu'après la sienne. */
    private static JsonObject dailyQuestion(Store s, int uid) {
        JsonObject q = question(s);
        if (q == null) return null;
        JsonObject mine = answer(s, num(q, "id"), uid), o = row("q", str(q, "q"), "mine", str(mine, "answer"));
        JsonArray others = new JsonArray();
        int count = 0;
        for (JsonElement e : s.table("daily_answers")) {
            JsonObject a = e.getAsJsonObject(), p = s.profileOf(num(a, "user_id"));
            if (num(a, "question_id") != num(q, "id") || !today(str(a, "created_at"))) continue;
            count++;
            if (mine != null && p != null && num(a, "user_id") != uid && !s.blocked(uid, num(a, "user_id")) && others.size() < 10)
                others.add(row("prenom", str(p, "prenom"), "age", num(p, "age"), "answer", str(a, "answer"), "pid", num(p, "id")));
        }
        o.add("others", others);
        o.addProperty("count", count);
        return o;
    }

    // ── Notifications ──

    private static void notifications(Backend b) {
        b.on(API, "getUnreadCounts", c -> {
            Store s = c.store;
            int uid = num(me(c), "id"), msgs = 0, notifs = 0;
            for (JsonElement e : s.table("messages")) {
                JsonObject m = e.getAsJsonObject(), r = s.byId("requests", num(m, "request_id"));
                if (r != null && str(r, "status").equals("accepted") && (num(r, "from_user") == uid || num(r, "to_user") == uid)
                        && num(m, "from_user") != uid && num(m, "seen") == 0 && num(m, "deleted") == 0) msgs++;
            }
            for (JsonElement e : s.table("notifications"))
                if (num(e.getAsJsonObject(), "user_id") == uid && num(e.getAsJsonObject(), "read") == 0) notifs++;
            JsonObject o = Store.ok();
            o.addProperty("messages", msgs);
            o.addProperty("notifications", notifs);
            return o;
        });
        b.on(API, "pollNotifications", c -> items(c, c.num("since"), false));
        b.on(API, "getNotifications", c -> items(c, 0, true));
        b.on(API, "markNotificationsRead", c -> {
            int uid = num(me(c), "id");
            for (JsonElement e : c.store.table("notifications"))
                if (num(e.getAsJsonObject(), "user_id") == uid) e.getAsJsonObject().addProperty("read", 1);
            return Store.ok();
        });
    }

    /** Mes notifications d'id supérieur à since : les plus anciennes d'abord, ou les plus récentes pour la liste. */
    private static JsonObject items(Backend.Call c, int since, boolean list) {
        int uid = num(me(c), "id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : c.store.table("notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (num(n, "user_id") != uid || num(n, "id") <= since) continue;
            JsonObject it = row("id", num(n, "id"), "title", str(n, "title"), "text", str(n, "text"),
                    "link", str(n, "link"), "created_at", str(n, "created_at"));
            if (list) it.addProperty("read", num(n, "read"));
            out.add(list ? 0 : out.size(), it);
        }
        JsonArray items = new JsonArray();
        out.forEach(items::add);
        JsonObject o = Store.ok();
        o.add("items", items);
        return o;
    }

    // ── Aides ──

    /** Le membre connecté (sinon "login") ; sa dernière activité est mise à jour. */
    static JsonObject me(Backend.Call c) {
        JsonObject u = c.me();
        u.addProperty("last_seen", Store.now());
        return u;
    }

    /** Le profil du membre connecté, sinon "no_profile". */
    static JsonObject mine(Backend.Call c) {
        JsonObject p = c.store.profileOf(num(me(c), "id"));
        if (p == null) throw new Backend.Fail("no_profile");
        return p;
    }

    /** Le profil visé par le paramètre : "invalid" s'il manque ou si c'est le mien, "blocked" si l'un a bloqué l'autre. */
    static JsonObject target(Backend.Call c, String param) {
        JsonObject p = c.store.profile(c.num(param));
        if (p == null || num(p, "user_id") == c.uid()) throw new Backend.Fail("invalid");
        if (c.store.blocked(c.uid(), num(p, "user_id"))) throw new Backend.Fail("blocked");
        return p;
    }

    /** Le « J'aime » d'un membre pour un profil, ou null. */
    static JsonObject like(Store s, int uid, int pid) {
        for (JsonElement e : s.table("likes"))
            if (num(e.getAsJsonObject(), "from_user") == uid && num(e.getAsJsonObject(), "to_profile") == pid) return e.getAsJsonObject();
        return null;
    }

    /** Un accès accordé aux photos privées du profil ? */
    static boolean access(Store s, int pid, int uid) {
        for (JsonElement e : s.table("access")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "owner_profile") == pid && num(a, "by_user") == uid && str(a, "status").equals("granted")) return true;
        }
        return false;
    }

    /** Les photos publiques : la principale puis les autres, sans doublon. */
    static JsonArray photos(JsonObject p) {
        JsonArray out = new JsonArray();
        if (!str(p, "photo").isEmpty()) out.add(str(p, "photo"));
        if (p.has("photos") && p.get("photos").isJsonArray())
            for (JsonElement e : p.getAsJsonArray("photos")) if (!out.contains(e)) out.add(e);
        return out;
    }

    private static JsonArray langues(JsonObject p) {
        return p.has("langues") && p.get("langues").isJsonArray() ? p.getAsJsonArray("langues") : new JsonArray();
    }

    /** Lignes du jour d'un membre dans une table (from_user). */
    private static int countToday(Store s, String table, int uid) {
        int n = 0;
        for (JsonElement e : s.table(table))
            if (num(e.getAsJsonObject(), "from_user") == uid || num(e.getAsJsonObject(), "by_user") == uid)
                n += today(str(e.getAsJsonObject(), "created_at")) ? 1 : 0;
        return n;
    }

    static boolean today(String date) {
        return date.length() >= 10 && date.startsWith(Store.now().substring(0, 10));
    }

    /** Lien relatif vers un profil, pour les notifications. */
    static String link(JsonObject p) { return "profil.php?id=" + num(p, "id"); }

    /** Un objet JSON à partir de paires clé, valeur. */
    static JsonObject row(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Le dossier des fichiers d'exemple, à côté du fichier de données. */
    private static Path mediaDir() {
        Path seed = Paths.get(System.getProperty("maktoub.seed", "stubs/seed.json")).toAbsolutePath();
        return seed.getParent().resolve("media").normalize();
    }

    private static String mime(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "mov": return "video/quicktime";
            case "webm": return "video/webm";
            default: return "application/octet-stream";
        }
    }
}
