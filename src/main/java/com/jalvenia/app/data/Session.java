/*
 * Keeps login state and a favorites cache in one process-wide object, stored in the "mk_session"
 * preferences. init must run before get, which returns null until then. Favorites are kept twice:
 * favIds holds the ids that count, and favProfiles holds cached Profile objects for display. Every
 * favorites change passes through saveFavs, which writes both to preferences and then notifies the
 * registered listeners.
 */
package com.jalvenia.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalvenia.app.model.Profile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds login state and a local favorites cache shared across screens. */
public final class Session {

    public interface Listener { void onFavoritesChanged(); }

    private static Session instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    /**
     * Ids are stored as strings, so int ids are compared through String.valueOf. This set alone
     * decides isFavorite.
     */
    private final Set<String> favIds = new HashSet<>();
    /**
     * Insertion order is kept, so favorites() lists profiles in the order they were added, and
     * reloading from JSON keeps that order.
     */
    private final Map<String, Profile> favProfiles = new LinkedHashMap<>();

    // Strong references: listeners must call removeListener() to unsubscribe.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private Session(Context ctx) {
        this.prefs = ctx.getSharedPreferences("mk_session", Context.MODE_PRIVATE);
        // Copied into a set of our own, because the set returned by getStringSet must not be
        // modified.
        favIds.addAll(prefs.getStringSet("fav_ids", new HashSet<String>()));
        String cached = prefs.getString("fav_profiles", null);
        if (cached != null) {
            try {
                // If the stored JSON cannot be parsed, the profile cache starts empty while the
                // ids are still loaded.
                Map<String, Profile> m = gson.fromJson(cached, new TypeToken<LinkedHashMap<String, Profile>>(){}.getType());
                if (m != null) favProfiles.putAll(m);
            } catch (Exception ignored) {}
        }
    }

    /**
     * The application context is used so the singleton holds no Activity. Calling init again
     * replaces the instance and drops its listeners.
     */
    public static void init(Context ctx) { instance = new Session(ctx.getApplicationContext()); }
    public static Session get() { return instance; }

    public boolean isLoggedIn() { return prefs.getBoolean("logged", false); }
    public String email() { return prefs.getString("email", ""); }

    public void setLoggedIn(String email) {
        prefs.edit().putBoolean("logged", true).putString("email", email).apply();
    }

    /** Handles {"error":"login"} responses from an authed endpoint with a forced logout.
     *  Returns true if it fired. */
    public static boolean handleAuthError(JsonObject json) {
        // Returns true for a "login" error even when already logged out, so the caller can still
        // react. logout runs only while logged in, which avoids repeated listener calls.
        if (json == null || !json.has("error") || !json.get("error").isJsonPrimitive()) return false;
        if (!"login".equals(json.get("error").getAsString())) return false;
        if (instance != null && instance.isLoggedIn()) instance.logout(); // triggers favoritesChanged
        return true;
    }

    public void logout() {
        prefs.edit().putBoolean("logged", false).remove("email").apply();
        // Both favorites collections are cleared; saveFavs then stores the empty state and
        // notifies listeners.
        favIds.clear();
        favProfiles.clear();
        saveFavs();
    }

    public boolean isFavorite(int profileId) { return favIds.contains(String.valueOf(profileId)); }

    public List<Profile> favorites() {
        List<Profile> out = new ArrayList<>();
        // Only ids that also have a cached profile are returned, so the list can be shorter than
        // favIds.
        for (Map.Entry<String, Profile> e : favProfiles.entrySet()) {
            if (favIds.contains(e.getKey())) out.add(e.getValue());
        }
        return out;
    }

    /** Update cache from server response after a toggle. */
    public void applyServerFavorites(JsonArray ids, Profile toggled) {
        // The server's id list replaces the local one entirely. With ids ["3","7"] and toggled id
        // 7, profile 7 is cached; if the toggled id were 5, it would be removed. retainAll then
        // drops every other cached profile not in the list.
        favIds.clear();
        for (JsonElement e : ids) favIds.add(e.getAsString());
        String key = String.valueOf(toggled.id);
        if (favIds.contains(key)) favProfiles.put(key, toggled);
        else favProfiles.remove(key);
        // drop stale cached profiles
        favProfiles.keySet().retainAll(favIds);
        saveFavs();
    }

    private void saveFavs() {
        // A fresh set is stored rather than the live favIds.
        prefs.edit().putStringSet("fav_ids", new HashSet<>(favIds))
                .putString("fav_profiles", gson.toJson(favProfiles)).apply();
        // Listeners run on the calling thread after the write is queued. The copy-on-write list
        // lets a listener remove itself during this loop.
        for (Listener l : listeners) l.onFavoritesChanged();
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
}
