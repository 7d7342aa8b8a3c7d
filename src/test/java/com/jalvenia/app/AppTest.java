package com.jalvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.api.PrefsCookieJar;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.model.Profile;
import com.jalvenia.app.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** Démarrage de l'appli sur le backend de remplacement, et les règles de l'API et de la session. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void standIn() { StandIn.backend(); }

    @Test
    public void startsOnTheStandInWithFiveTabs() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.settle();
        Menu tabs = ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).getMenu();
        assertEquals(5, tabs.size());
        String[] titles = {"Accueil", "Profils", "Communauté", "Messages", "Compte"};
        for (int i = 0; i < 5; i++) assertEquals(titles[i], tabs.getItem(i).getTitle().toString());
        // A guest's home lists the stand-in's new profiles.
        assertTrue(texts(a.getWindow().getDecorView()).contains("Amina, 28"));
    }

    @Test
    public void okReadsTheSuccessEnvelope() {
        for (String yes : new String[]{"true", "1", "\"1\"", "\"TRUE\"", "2"}) assertTrue(yes, Api.ok(env("success", yes)));
        for (String no : new String[]{"false", "0", "0.5", "\"yes\"", "null", "{}"}) assertFalse(no, Api.ok(env("success", no)));
        assertFalse(Api.ok(new JsonObject()));
        assertFalse(Api.ok(null));
    }

    @Test
    public void errorMapsCodesAndFallsBack() {
        assertEquals("Connectez-vous pour faire cette action.", Api.error(env("error", "\"login_required\""), "x"));
        assertEquals("Liste de favoris pleine.", Api.error(env("error", "\"max\""), "x"));
        assertEquals("Profil introuvable", Api.error(env("error", "\"Profil introuvable\""), "x"));
        assertEquals("x", Api.error(env("error", "\"\""), "x"));
        assertEquals("x", Api.error(env("error", "null"), "x"));
        assertEquals("x", Api.error(null, "x"));
    }

    @Test
    public void cookieJarPersistsReplacesExpiresAndClears() {
        HttpUrl site = HttpUrl.get(Api.BASE);
        PrefsCookieJar jar = new PrefsCookieJar(app);
        jar.saveFromResponse(site, List.of(Cookie.parse(site, "sid=a; Path=/; Max-Age=3600"),
                Cookie.parse(site, "lang=fr; Path=/; Max-Age=3600")));
        jar.saveFromResponse(site, List.of(Cookie.parse(site, "sid=b; Path=/; Max-Age=3600")));
        // Persisted: a new jar reads the replaced value back.
        assertEquals("[lang=fr, sid=b]", values(new PrefsCookieJar(app).loadForRequest(site)));
        // A cookie that arrives expired deletes the stored one.
        jar.saveFromResponse(site, List.of(Cookie.parse(site, "lang=x; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT")));
        assertEquals("[sid=b]", values(new PrefsCookieJar(app).loadForRequest(site)));
        jar.clear();
        assertTrue(new PrefsCookieJar(app).loadForRequest(site).isEmpty());
    }

    @Test
    public void serverFavoritesReplaceTheLocalOnes() {
        Session s = Session.get();
        int[] changes = {0};
        s.addListener(() -> changes[0]++);
        Profile amina = profile(1, "Amina"), nadia = profile(3, "Nadia");
        s.applyServerFavorites(ids("[1]"), amina);
        s.applyServerFavorites(ids("[\"1\", 3]"), nadia);
        assertEquals(2, s.favorites().size());
        // The server's list wins: 1 is gone although only 3 was toggled.
        s.applyServerFavorites(ids("[3]"), nadia);
        assertFalse(s.isFavorite(1));
        assertEquals("Nadia", s.favorites().get(0).prenom);
        assertEquals(3, changes[0]);
        s.logout();
        assertTrue(s.favorites().isEmpty());
        assertFalse(s.isFavorite(3));
    }

    private static JsonObject env(String key, String json) {
        return JsonParser.parseString("{\"" + key + "\":" + json + "}").getAsJsonObject();
    }

    private static JsonArray ids(String json) { return JsonParser.parseString(json).getAsJsonArray(); }

    private static Profile profile(int id, String prenom) {
        return Profile.from(JsonParser.parseString("{\"id\":" + id + ",\"prenom\":\"" + prenom + "\"}").getAsJsonObject());
    }

    private static String values(List<Cookie> cookies) {
        java.util.TreeSet<String> s = new java.util.TreeSet<>();
        for (Cookie c : cookies) s.add(c.name() + "=" + c.value());
        return s.toString();
    }

    /** Every text shown under a view. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.isShown() && v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
