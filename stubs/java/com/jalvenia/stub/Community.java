package com.jalvenia.stub;

// Stand-in for the site's community backend (social-api.php: feed, posts, reactions, comments,
// polls) and for the stories of api.php. Social POSTs check the session's CSRF token
// (Members.csrf), as the site does. Tables: posts, post_reactions, poll_votes, post_comments,
// post_reports, stories, story_views, story_reactions.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in actions: communauté (social-api.php) et stories (api.php). */
final class Community {
    private Community() {}

    static final String SOCIAL = "social-api.php";
    static final Set<String> CATEGORIES = Set.of("discussion", "question", "conseil", "temoignage", "annonce");
    static final Set<String> REACTIONS = Set.of("like", "love", "wow", "haha", "sad");
    /** Emojis proposés sous une story. */
    static final String[] STORY_REACTIONS = {"❤️", "😍", "😂", "😮", "👏"};
    static final int PAGE = 10;
    static final long DAY = 24L * 3600 * 1000;
    static final int MAX_VIDEO = 26_214_400, MAX_IMAGE = 10 * 1024 * 1024;

    static void register(Backend b) {
        // Seeded stories carry "minutes_ago" so that they are fresh when the stand-in starts.
        for (JsonElement e : b.store.table("stories")) {
            JsonObject s = e.getAsJsonObject();
            if (s.has("minutes_ago")) s.addProperty("created_at",
                    Store.at(System.currentTimeMillis() - Store.num(s, "minutes_ago") * 60_000L));
        }

        b.on(SOCIAL, "feed", Community::feed);
        b.on(SOCIAL, "comments", c -> {
            int uid = c.uid();
            if (uid == 0) throw new Backend.Fail("login");
            JsonObject post = post(c);
            JsonArray out = new JsonArray();
            for (JsonElement e : c.store.table("post_comments")) {
                JsonObject m = e.getAsJsonObject();
                if (Store.num(m, "post_id") != Store.num(post, "id")) continue;
                JsonObject o = author(c.store, Store.num(m, "user_id"));
                o.addProperty("id", Store.num(m, "id"));
                o.addProperty("parent_id", Store.num(m, "parent_id"));
                o.addProperty("content", Store.str(m, "content"));
                o.addProperty("created_at", Store.str(m, "created_at"));
                out.add(o);
            }
            JsonObject r = Store.ok();
            r.add("comments", out);
            return r;
        });
        b.on(SOCIAL, "comment", c -> {
            int uid = member(c);
            JsonObject post = post(c);
            String content = c.str("content");
            if (content.isEmpty()) throw new Backend.Fail("Écrivez votre commentaire.");
            int parent = c.num("parent_id");
            if (parent > 0) {
                JsonObject p = c.store.byId("post_comments", parent);
                if (p == null || Store.num(p, "post_id") != Store.num(post, "id"))
                    throw new Backend.Fail("Commentaire introuvable.");
                // Replies stay one level deep: a reply to a reply joins its thread.
                if (Store.num(p, "parent_id") > 0) parent = Store.num(p, "parent_id");
            }
            JsonObject m = new JsonObject();
            m.addProperty("post_id", Store.num(post, "id"));
            m.addProperty("user_id", uid);
            m.addProperty("parent_id", parent);
            m.addProperty("content", content);
            m.addProperty("created_at", Store.now());
            c.store.insert("post_comments", m);
            int owner = Store.num(post, "user_id");
            if (owner != uid) c.store.notify(owner, "Nouveau commentaire",
                    name(c.store, uid) + " a commenté votre publication.", "communaute.php");
            JsonObject out = new JsonObject();
            out.addProperty("id", Store.num(m, "id"));
            out.addProperty("count", count(c.store, "post_comments", Store.num(post, "id")));
            JsonObject r = Store.ok();
            r.add("comment", out);
            return r;
        });
        b.on(SOCIAL, "react", c -> {
            int uid = member(c);
            JsonObject post = post(c);
            int pid = Store.num(post, "id");
            String type = c.str("type");
            if (!REACTIONS.contains(type)) throw new Backend.Fail("Réaction inconnue.");
            JsonObject mine = mine(c.store, "post_reactions", pid, uid);
            String now;
            // The same reaction again removes it; another one replaces it.
            if (mine != null && Store.str(mine, "type").equals(type)) {
                c.store.table("post_reactions").remove(mine);
                now = "";
            } else {
                if (mine == null) {
                    mine = new JsonObject();
                    mine.addProperty("post_id", pid);
                    mine.addProperty("user_id", uid);
                    c.store.insert("post_reactions", mine);
                }
                mine.addProperty("type", type);
                now = type;
            }
            JsonObject r = Store.ok();
            r.addProperty("count", count(c.store, "post_reactions", pid));
            r.addProperty("reaction", now);
            return r;
        });
        b.on(SOCIAL, "share", c -> {
            member(c);
            JsonObject post = post(c);
            post.addProperty("shares", Store.num(post, "shares") + 1);
            JsonObject r = Store.ok();
            r.addProperty("count", Store.num(post, "shares"));
            return r;
        });
        b.on(SOCIAL, "votePoll", c -> {
            int uid = member(c);
            JsonObject post = post(c);
            int pid = Store.num(post, "id");
            int option = c.num("option");
            if (!post.has("poll") || !c.str("option").matches("\\d+")
                    || option >= post.getAsJsonArray("poll").size()) throw new Backend.Fail("Option inconnue.");
            JsonObject vote = mine(c.store, "poll_votes", pid, uid);
            if (vote == null) {
                vote = new JsonObject();
                vote.addProperty("post_id", pid);
                vote.addProperty("user_id", uid);
                c.store.insert("poll_votes", vote);
            }
            vote.addProperty("option", option);
            JsonObject r = Store.ok();
            r.add("poll", poll(c.store, post, uid));
            return r;
        });
        b.on(SOCIAL, "editPost", c -> {
            JsonObject post = own(c);
            post.addProperty("content", c.str("content"));
            return Store.ok();
        });
        b.on(SOCIAL, "deletePost", c -> {
            int pid = Store.num(own(c), "id");
            c.store.delete("posts", "id", pid);
            for (String t : new String[]{"post_reactions", "poll_votes", "post_comments", "post_reports"})
                c.store.delete(t, "post_id", pid);
            return Store.ok();
        });
        b.on(SOCIAL, "reportPost", c -> {
            int uid = member(c);
            JsonObject post = post(c);
            if (Store.num(post, "user_id") == uid) throw new Backend.Fail("Action impossible.");
            if (mine(c.store, "post_reports", Store.num(post, "id"), uid) == null) {
                JsonObject rep = new JsonObject();
                rep.addProperty("post_id", Store.num(post, "id"));
                rep.addProperty("user_id", uid);
                rep.addProperty("created_at", Store.now());
                c.store.insert("post_reports", rep);
            }
            return Store.ok();
        });
        b.on(SOCIAL, "createPost", Community::createPost);

        b.on("api.php", "getStories", Community::getStories);
        b.on("api.php", "postStory", c -> {
            int uid = Store.num(c.me(), "id");
            byte[] data = c.file("media");
            String file = c.fileNames.getOrDefault("media", "");
            String ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1).toLowerCase() : "";
            boolean video = ext.equals("mp4") || ext.equals("mov") || ext.equals("webm");
            if (data == null || data.length == 0) throw new Backend.Fail("Aucun fichier reçu.");
            if (!video && !ext.matches("jpe?g")) throw new Backend.Fail("format");
            if (data.length > (video ? MAX_VIDEO : MAX_IMAGE)) throw new Backend.Fail("size");
            JsonObject s = new JsonObject();
            s.addProperty("user_id", uid);
            s.addProperty("media", c.store.saveMedia("stories", video ? ext : "jpg", data));
            s.addProperty("media_type", video ? "video" : "image");
            s.addProperty("created_at", Store.now());
            c.store.insert("stories", s);
            return Store.ok();
        });
        b.on("api.php", "viewStory", c -> {
            int uid = Store.num(c.me(), "id");
            JsonObject s = story(c);
            if (mine(c.store, "story_views", Store.num(s, "id"), uid, "story_id") == null) {
                JsonObject v = new JsonObject();
                v.addProperty("story_id", Store.num(s, "id"));
                v.addProperty("user_id", uid);
                c.store.insert("story_views", v);
            }
            return Store.ok();
        });
        b.on("api.php", "reactStory", c -> {
            int uid = Store.num(c.me(), "id");
            JsonObject s = story(c);
            String emoji = c.str("reaction");
            if (emoji.isEmpty()) throw new Backend.Fail("Réaction inconnue.");
            JsonObject r = new JsonObject();
            r.addProperty("story_id", Store.num(s, "id"));
            r.addProperty("user_id", uid);
            r.addProperty("reaction", emoji);
            r.addProperty("created_at", Store.now());
            c.store.insert("story_reactions", r);
            int owner = Store.num(s, "user_id");
            if (owner != uid) c.store.notify(owner, "Réaction à votre story",
                    name(c.store, uid) + " a réagi à votre story " + emoji, "communaute.php");
            return Store.ok();
        });
        b.on("api.php", "deleteStory", c -> {
            int uid = Store.num(c.me(), "id");
            JsonObject s = story(c);
            if (Store.num(s, "user_id") != uid) throw new Backend.Fail("Action impossible.");
            int id = Store.num(s, "id");
            c.store.delete("stories", "id", id);
            c.store.delete("story_views", "story_id", id);
            c.store.delete("story_reactions", "story_id", id);
            return Store.ok();
        });
    }

    // ── Posts ──

    /** Fil : épinglés d'abord puis du plus récent au plus ancien, 10 par page après before_id. */
    private static JsonObject feed(Backend.Call c) {
        int uid = c.uid();
        if (uid == 0) throw new Backend.Fail("login");
        String cat = c.str("category");
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : c.store.table("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (!cat.isEmpty() && !cat.equals(Store.str(p, "category"))) continue;
            if (c.store.blocked(uid, Store.num(p, "user_id"))) continue;
            all.add(p);
        }
        all.sort(Comparator.<JsonObject>comparingInt(p -> -Store.num(p, "pinned")).thenComparingInt(p -> -Store.num(p, "id")));
        int from = 0;
        if (c.has("before_id")) {
            for (int i = 0; i < all.size(); i++) if (Store.num(all.get(i), "id") == c.num("before_id")) from = i + 1;
        }
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) out.add(view(c.store, all.get(i), uid));
        JsonObject r = Store.ok();
        r.add("posts", out);
        r.addProperty("hasMore", from + PAGE < all.size());
        return r;
    }

    /** Nouvelle publication : content, category, poll (tableau JSON d'options), fichier image. */
    private static JsonObject createPost(Backend.Call c) {
        int uid = member(c);
        String content = c.str("content");
        String cat = CATEGORIES.contains(c.str("category")) ? c.str("category") : "discussion";
        JsonArray options = new JsonArray();
        if (!c.str("poll").isEmpty()) {
            try {
                for (JsonElement e : JsonParser.parseString(c.str("poll")).getAsJsonArray())
                    if (!e.getAsString().trim().isEmpty()) options.add(e.getAsString().trim());
            } catch (RuntimeException e) { throw new Backend.Fail("Sondage invalide."); }
            if (options.size() < 2) throw new Backend.Fail("Un sondage demande au moins deux options.");
        }
        byte[] image = c.file("image");
        if (image != null && image.length > MAX_IMAGE) throw new Backend.Fail("size");
        if (content.isEmpty() && image == null && options.size() == 0)
            throw new Backend.Fail("Écrivez quelque chose à partager.");
        JsonObject p = new JsonObject();
        p.addProperty("user_id", uid);
        p.addProperty("category", cat);
        p.addProperty("content", content);
        p.addProperty("image", image == null ? "" : c.store.saveMedia("posts", "jpg", image));
        if (options.size() > 0) p.add("poll", options);
        p.addProperty("pinned", 0);
        p.addProperty("shares", 0);
        p.addProperty("created_at", Store.now());
        c.store.insert("posts", p);
        return Store.ok();
    }

    /** A post as the feed shows it to the member. */
    private static JsonObject view(Store s, JsonObject p, int uid) {
        int pid = Store.num(p, "id");
        JsonObject o = author(s, Store.num(p, "user_id"));
        o.addProperty("id", pid);
        o.addProperty("user_id", Store.num(p, "user_id"));
        o.addProperty("createdAt", Store.str(p, "created_at"));
        o.addProperty("pinned", Store.num(p, "pinned"));
        o.addProperty("category", Store.str(p, "category"));
        o.addProperty("content", Store.str(p, "content"));
        o.addProperty("image", Store.str(p, "image"));
        o.addProperty("reactions", count(s, "post_reactions", pid));
        o.addProperty("comments", count(s, "post_comments", pid));
        o.addProperty("shares", Store.num(p, "shares"));
        JsonObject mine = mine(s, "post_reactions", pid, uid);
        o.addProperty("my_reaction", mine == null ? "" : Store.str(mine, "type"));
        if (p.has("poll")) o.add("poll_data", poll(s, p, uid));
        return o;
    }

    /** {options, votes, total, my_vote} of a post's poll. */
    private static JsonObject poll(Store s, JsonObject p, int uid) {
        JsonArray options = p.getAsJsonArray("poll");
        int[] votes = new int[options.size()];
        int total = 0, my = -1;
        for (JsonElement e : s.table("poll_votes")) {
            JsonObject v = e.getAsJsonObject();
            int opt = Store.num(v, "option");
            if (Store.num(v, "post_id") != Store.num(p, "id") || opt >= votes.length) continue;
            votes[opt]++;
            total++;
            if (Store.num(v, "user_id") == uid) my = opt;
        }
        JsonObject o = new JsonObject();
        o.add("options", options);
        JsonArray va = new JsonArray();
        for (int v : votes) va.add(v);
        o.add("votes", va);
        o.addProperty("total", total);
        if (my >= 0) o.addProperty("my_vote", my); else o.add("my_vote", JsonNull.INSTANCE);
        return o;
    }

    /** author_name, author_photo, author_profile_id of a member. */
    private static JsonObject author(Store s, int uid) {
        JsonObject prof = s.profileOf(uid);
        JsonObject o = new JsonObject();
        o.addProperty("author_name", Store.str(prof, "prenom"));
        o.addProperty("author_photo", Store.str(prof, "photo"));
        o.addProperty("author_profile_id", Store.num(prof, "id"));
        return o;
    }

    private static String name(Store s, int uid) {
        String n = Store.str(s.profileOf(uid), "prenom");
        return n.isEmpty() ? "Un membre" : n;
    }

    /** A signed-in member with a valid CSRF token: its uid. */
    private static int member(Backend.Call c) {
        int uid = c.uid();
        if (uid == 0) throw new Backend.Fail("login");
        if (!c.str("csrf").equals(Members.csrf(c))) throw new Backend.Fail("csrf");
        return uid;
    }

    private static JsonObject post(Backend.Call c) {
        JsonObject p = c.store.byId("posts", c.num("post_id"));
        if (p == null) throw new Backend.Fail("Publication introuvable.");
        return p;
    }

    /** The member's own post, else a failure. */
    private static JsonObject own(Backend.Call c) {
        int uid = member(c);
        JsonObject p = post(c);
        if (Store.num(p, "user_id") != uid) throw new Backend.Fail("Action impossible.");
        return p;
    }

    private static int count(Store s, String table, int postId) {
        int n = 0;
        for (JsonElement e : s.table(table)) if (Store.num(e.getAsJsonObject(), "post_id") == postId) n++;
        return n;
    }

    private static JsonObject mine(Store s, String table, int id, int uid) {
        return mine(s, table, id, uid, "post_id");
    }

    /** The member's row about a post or story, or null. */
    private static JsonObject mine(Store s, String table, int id, int uid, String key) {
        for (JsonElement e : s.table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (Store.num(o, key) == id && Store.num(o, "user_id") == uid) return o;
        }
        return null;
    }

    // ── Stories ──

    private static boolean live(JsonObject s) {
        return System.currentTimeMillis() - Store.millis(Store.str(s, "created_at")) < DAY;
    }

    /** A live story by id, else a failure. */
    private static JsonObject story(Backend.Call c) {
        JsonObject s = c.store.byId("stories", c.num("id"));
        if (s == null || !live(s)) throw new Backend.Fail("Story introuvable.");
        return s;
    }

    /** Stories des dernières 24 h par membre : les miennes d'abord, puis les non vues. */
    private static JsonObject getStories(Backend.Call c) {
        int uid = Store.num(c.me(), "id");
        Map<Integer, JsonObject> groups = new LinkedHashMap<>();
        for (JsonElement e : c.store.table("stories")) {
            JsonObject s = e.getAsJsonObject();
            int owner = Store.num(s, "user_id");
            if (!live(s) || c.store.blocked(uid, owner)) continue;
            JsonObject g = groups.computeIfAbsent(owner, k -> {
                JsonObject prof = c.store.profileOf(k);
                JsonObject o = new JsonObject();
                o.addProperty("is_me", k == uid);
                o.addProperty("photo", Store.str(prof, "photo"));
                o.addProperty("prenom", Store.str(prof, "prenom"));
                o.addProperty("all_seen", true);
                o.add("stories", new JsonArray());
                return o;
            });
            JsonObject st = new JsonObject();
            st.addProperty("id", String.valueOf(Store.num(s, "id")));
            st.addProperty("created_at", Store.str(s, "created_at"));
            st.addProperty("media", Store.str(s, "media"));
            st.addProperty("media_type", Store.str(s, "media_type"));
            g.getAsJsonArray("stories").add(st);
            if (mine(c.store, "story_views", Store.num(s, "id"), uid, "story_id") == null) g.addProperty("all_seen", false);
        }
        List<JsonObject> list = new ArrayList<>(groups.values());
        list.sort(Comparator.<JsonObject>comparingInt(g -> g.get("is_me").getAsBoolean() ? 0 : 1)
                .thenComparingInt(g -> g.get("all_seen").getAsBoolean() ? 1 : 0));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        JsonArray reactions = new JsonArray();
        for (String r : STORY_REACTIONS) reactions.add(r);
        JsonObject r = Store.ok();
        r.add("groups", out);
        r.add("reactions", reactions);
        return r;
    }
}
