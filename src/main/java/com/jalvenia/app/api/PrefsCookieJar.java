/*
 * Keeps cookies in memory keyed by domain, path and name, and writes the whole set into one
 * SharedPreferences string set after every save or clear, so cookies outlive the process. The
 * constructor reloads that set. Jar methods are synchronized because calls can come from OkHttp
 * worker threads and from Api's cookie helpers at the same time.
 */
package com.jalvenia.app.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * CookieJar that persists cookies to SharedPreferences so they survive
 * app restarts. Expired cookies are dropped on load.
 */
public class PrefsCookieJar implements CookieJar {
    private static final String KEY = "all";
    private final SharedPreferences prefs;
    /**
     * Keying by domain|path|name makes a new cookie with the same identity replace the old one
     * instead of duplicating it.
     */
    private final Map<String, Cookie> store = new LinkedHashMap<>();
    private final HttpUrl base = HttpUrl.get(Api.BASE);

    public PrefsCookieJar(Context ctx) {
        prefs = ctx.getSharedPreferences("mk_cookies", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        Set<String> raw = prefs.getStringSet(KEY, new HashSet<>());
        for (String line : raw) {
            // Lines are parsed against BASE, so a stored cookie whose domain does not match that
            // host fails to parse and is lost. Expired cookies are skipped.
            Cookie c = Cookie.parse(base, line);
            if (c != null && c.expiresAt() > now) store.put(key(c), c);
        }
    }

    private static String key(Cookie c) {
        return c.domain() + "|" + c.path() + "|" + c.name();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        long now = System.currentTimeMillis();
        for (Cookie c : cookies) {
            // An already-expired cookie in a response deletes the stored one, which is how a
            // server clears a cookie.
            if (c.expiresAt() <= now) store.remove(key(c));
            else store.put(key(c), c);
        }
        persist();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        long now = System.currentTimeMillis();
        List<Cookie> valid = new ArrayList<>();
        for (Iterator<Cookie> it = store.values().iterator(); it.hasNext(); ) {
            Cookie c = it.next();
            // Expired cookies are pruned from memory here, but preferences keep them until the
            // next persist.
            if (c.expiresAt() <= now) { it.remove(); continue; }
            if (c.matches(url)) valid.add(c);
        }
        return valid;
    }

    public synchronized void clear() { store.clear(); persist(); }

    private void persist() {
        Set<String> lines = new HashSet<>();
        for (Cookie c : store.values()) lines.add(c.toString());
        prefs.edit().putStringSet(KEY, lines).apply();
    }
}
