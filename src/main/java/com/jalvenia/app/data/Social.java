package com.jalvenia.app.data;

import com.google.gson.JsonObject;
import com.jalvenia.app.api.Api;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Community bridge. communaute.php is a server-rendered page (not JSON): the CSRF token and
 * own uid are read out of it, and actions are POSTed to backend/social-api.php with that token.
 * The token is loaded on demand and re-primed once on a CSRF-like failure.
 */
public final class Social {

    /**
     * Static, so one token and uid are shared by every caller until reset().
     */
    private static String token;   // CSRF token scraped from the page
    private static int myUid;      // own uid scraped from the page

    private Social() {}

    public static int myUid() { return myUid; }

    /** Clear cached token/uid. */
    public static void reset() { token = null; myUid = 0; }

    /** Fetch communaute.php and scrape the CSRF token + uid, then run {@code after}. */
    public static void loadToken(final Runnable after) {
        Api.get().getText("communaute.php", (html, err) -> {
            if (html != null) {
                Matcher tm = Pattern.compile("const SCSRF\\s*=\\s*\"([^\"]+)\"").matcher(html);
                // If no match is found, the previous token is kept, possibly null.
                if (tm.find()) token = tm.group(1);
                Matcher um = Pattern.compile("MYUID\\s*=\\s*(\\d+)").matcher(html);
                if (um.find()) myUid = Integer.parseInt(um.group(1));
            }
            // Runs even when the fetch failed or nothing matched. The send then goes out with an
            // empty csrf.
            after.run();
        });
    }

    /** POST an action to social-api.php with the CSRF token attached (auto-loads/re-primes it).
     *  The token is re-primed only when the server returned a CSRF-like error; a "login"
     *  payload falls straight through to the caller. */
    public static void post(final String path, final Map<String, String> params, final Api.JsonCallback cb) {
        // A token that was just loaded gets no re-prime, so there is at most one page fetch per
        // call.
        if (token == null) loadToken(() -> send(path, params, cb, false));
        else send(path, params, cb, true);
    }

    /** @param primeOnError allow one re-prime+retry on a CSRF-flavored failure (never loops). */
    private static void send(final String path, final Map<String, String> params, final Api.JsonCallback cb,
                             final boolean primeOnError) {
        // Copies params, so the retry starts from the caller's map and picks up the refreshed
        // token.
        final Map<String, String> p = new HashMap<>(params);
        p.put("csrf", token == null ? "" : token);
        Api.get().postFormAt(Api.SOCIAL_API, path, p, (json, err) -> {
            // Re-primes only on an application-level failure. A transport error goes straight to
            // cb.
            if (primeOnError && err == null && !Api.ok(json) && looksLikeCsrf(json)) {
                loadToken(() -> send(path, params, cb, false)); // refresh ONCE, retry ONCE
            } else {
                cb.done(json, err);
            }
        });
    }

    /** Multipart POST with one file part, CSRF token attached. */
    public static void postMultipart(final String path, final Map<String, String> fields, final String partName,
                                     final byte[] bytes, final String filename, final String mime,
                                     final Api.JsonCallback cb) {
        Runnable doSend = () -> {
            Map<String, String> p = new HashMap<>(fields);
            p.put("csrf", token == null ? "" : token);
            Api.get().postMultipartAt(Api.SOCIAL_API, path, p, partName, bytes, filename, mime, cb);
        };
        // No re-prime or retry on a CSRF failure here. The result goes straight to cb.
        if (token == null) loadToken(doSend); else doSend.run();
    }

    /** Heuristic — does this failure look like a stale/missing CSRF token (worth one re-prime)? */
    private static boolean looksLikeCsrf(JsonObject json) {
        // A missing or non-text error counts as CSRF-like and earns one retry.
        if (json == null || !json.has("error") || !json.get("error").isJsonPrimitive()) return true; // unknown → try once
        String s = json.get("error").getAsString().toLowerCase();
        return s.contains("csrf") || s.contains("token") || s.contains("session")
                || s.contains("jeton") || s.contains("expir");
    }
}
