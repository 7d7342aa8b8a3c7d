/*
 * Robolectric tests for the screens outside the feed: wedding directory, video evenings, coach
 * requests, voice answers, update checks, web pages and translation. They run against the StandIn
 * backend and use helpers from ChatTest and StandIn (tap, texts, choose, started, dialog, press).
 * Each test builds its activity, reads the decor view's text through screen, acts by tapping views
 * by their text, and checks text, started intents and store rows. videoEvenings and updateCheck
 * undo their store changes at the end. sitePages also fetches pages over java.net.http, sending
 * the app's session cookie.
 */
package com.jalvenia.app;

import static com.jalvenia.app.ChatTest.*;
import static com.jalvenia.app.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.view.View;
import android.webkit.*;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.*;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.ui.*;
import com.jalvenia.stub.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.*;
import java.nio.file.Files;
import java.util.List;

/** Issue 10 : annuaire, soirées, conseiller, questions vocales, mises à jour, pages du site, traduction. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    static final Backend B = StandIn.backend();
    static final String Q = "« Comment se passe un week-end idéal pour vous ? »";

    static View screen(ActivityController<?> c) {
        // Settles before handing back the decor view, so callers read the views after pending work
        // has run.
        StandIn.settle();
        return c.get().getWindow().getDecorView();
    }

    /**
     * The URI of the next started intent, such as a tel: or https link.
     */
    static String url() { return started().getData().toString(); }

    @Test
    public void weddingDirectory() {
        View v = screen(Robolectric.buildActivity(AnnuaireActivity.class).setup());
        // A provider reads as star and name, a newline, then category and city. The featured one
        // is listed first.
        assertTrue(texts(v).contains("⭐ Traiteur Dar Diafa\nTraiteurs · 📍 Rabat"));   // featured first
        tap(v, "Catégorie ▾");
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        choose("Photographes");   // before the first list arrives: only the last one shows
        // indexOf equal to lastIndexOf means "🏪" appears at most once, so the two requests did not
        // both add their lists.
        assertEquals(texts(v).indexOf("🏪"), texts(v).lastIndexOf("🏪"));
        assertTrue(texts(v).contains("Photographes ▾") && !texts(v).contains("Dar Diafa"));
        tap(v, "📞 Appeler");
        assertEquals("tel:+212524000004", url());
        tap(v, "Ville ▾");
        choose("Casablanca");
        // No photographer is listed in that city.
        assertTrue(texts(v).contains("Aucun prestataire pour ces critères pour le moment."));
        tap(v, "Photographes ▾");
        choose("Toutes les catégories");
        // All categories in that city: one provider listed, the other absent.
        assertTrue(texts(v).contains("Négafa Lalla Salma") && !texts(v).contains("Studio Noor"));
        tap(v, "💬 WhatsApp");
        assertEquals("https://wa.me/212600000001", url());
        tap(v, "📷 Instagram");
        assertEquals("https://instagram.com/negafa.salma", url());
        tap(v, "🏪 Vous êtes prestataire ?");
        assertEquals(Api.BASE + "annuaire.php?lang=fr#sub", started().getStringExtra("url"));
    }

    @Test
    public void videoEvenings() {
        StandIn.signIn("youssef@test.ma", "secret123");
        JsonObject first = B.store.byId("soirees", 1);
        // The first evening is moved to start in 30 minutes.
        first.addProperty("starts_at", Store.at(System.currentTimeMillis() + 30 * 60_000));
        ActivityController<SoireesActivity> c = Robolectric.buildActivity(SoireesActivity.class).setup();
        View v = screen(c);
        // The first evening is full at 10 of 10, so it offers no sign-up.
        assertTrue(texts(v).contains("👥 10 / 10 participants · animé par Karim (équipe Maktoub)\nVivre sa foi loin du pays\nComplet"));
        tap(v, "✋ Je m'inscris");
        assertTrue(texts(v).contains("✅ Inscription confirmée"));
        // Signing up raised the second evening's count to 8 of 12.
        assertTrue(texts(v).contains("👥 8 / 12 participants · animé par Samira (équipe Maktoub)\nVos projets de vie\n✅ Vous êtes"));
        tap(v, "Me désinscrire");
        assertTrue(texts(v).contains("👥 7 / 12 participants"));
        tap(v, "✋ Je m'inscris");
        // Five minutes before the start, the join button appears once pause and resume reload the
        // screen.
        first.addProperty("starts_at", Store.at(System.currentTimeMillis() + 5 * 60_000));
        c.pause().resume();
        StandIn.settle();
        tap(v, "🎥 Rejoindre la soirée maintenant");
        assertEquals("https://meet.maktoub.example/soiree-1", url());
        // Removes user 2's sign-ups made here, so the seeded counts hold for other tests.
        B.store.delete("soiree_joins", "user_id", 2);
    }

    @Test
    public void coach() {
        StandIn.signIn("nadia@test.ma", "secret123");
        View v = screen(Robolectric.buildActivity(CoachActivity.class).setup());
        List<EditText> f = all(v, EditText.class);
        f.get(0).setText("Préparer une rencontre");
        f.get(1).setText("Le soir");
        tap(v, "📤 Envoyer ma demande");
        assertTrue(texts(v).contains("✅ Demande envoyée"));
        // After 1.3 s of clock, the reply opens in a ChatActivity that shows the motive and the
        // availability sent.
        later(1300);
        String chat = texts(next(ChatActivity.class).getWindow().getDecorView());
        assertTrue(chat.contains("Maktoub\n") && chat.contains("Motif : Préparer une rencontre\nDisponibilités : Le soir"));
    }

    @Test
    public void voiceAnswers() throws Exception {
        StandIn.signIn("youssef@test.ma", "secret123");
        ActivityController<VoiceAnswersActivity> c = Robolectric.buildActivity(VoiceAnswersActivity.class).setup();
        View v = screen(c);
        Activity a = c.get();
        File rec = new File(a.getCacheDir(), "voice_answer.m4a");
        tap(v, "🎙 Enregistrer ma réponse");   // the mic is asked for first; refused, nothing records
        // -1 is PackageManager.PERMISSION_DENIED.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        StandIn.settle();
        assertTrue(texts(v).contains("Autorisez le micro pour enregistrer."));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The file written between start and stop is what the screen sends: 1500 bytes is under
        // 2000 and rejected as too short, 5000 is accepted.
        for (int size : new int[]{1500, 5000}) {
            tap(v, "🎙 Enregistrer ma réponse");
            Files.write(rec.toPath(), new byte[size]);
            tap(v, "🔴 Enregistrement… touchez pour terminer");
            assertTrue(texts(v).contains(size < 2000 ? "Enregistrement trop court." : "✅ Réponse envoyée"));
        }
        assertTrue(texts(v).contains(Q + "\n⏳ En cours de vérification\n▶️ Écouter\n🎙 Réenregistrer\n🗑 Supprimer"));
        // Gives every data source empty media info, so MediaPlayer can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        tap(v, "▶️ Écouter");
        // Playback writes the downloaded answer to voice.m4a, the same 5000 bytes that were sent.
        assertEquals(5000, new File(a.getCacheDir(), "voice.m4a").length());
        assertTrue(texts(v).contains("⏸ Arrêter"));
        // Once the team approves it, Amina finds it on Youssef's profile.
        B.store.find("voice_answers", "user_id", 2).addProperty("status", "approved");
        StandIn.signIn("amina@test.ma", "secret123");
        View profile = screen(Robolectric.buildActivity(ProfileDetailActivity.class, new Intent(a, ProfileDetailActivity.class)
                .putExtra("profile_id", 2)).setup());
        assertTrue(texts(profile).contains("🎙 Ses réponses vocales\n▶️ " + Q));
        View voice = text(profile, "▶️ " + Q);
        voice.performClick();
        voice.performClick();   // a second tap while it loads stops it: nothing plays
        StandIn.settle();
        assertEquals("▶️ " + Q + "\n", texts(voice));
        // Signs back in as the answer's owner, so the delete on the first screen acts for that
        // account.
        StandIn.signIn("youssef@test.ma", "secret123");
        tap(v, "🗑 Supprimer");
        assertTrue(texts(v).contains(Q + "\n🎙 Enregistrer ma réponse"));
    }

    /** A launch the next day (the automatic check runs once a day). */
    static void nextDayLaunch() {
        // Setting "last" to 0 makes the once-a-day check due at the next launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("mk_update", 0).edit().putLong("last", 0).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.settle();
    }

    @Test
    public void updateCheck() {
        StandIn.signIn("youssef@test.ma", "secret123");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().selectTab(R.id.nav_account);
        View v = screen(c);
        tap(v, "🔄 Rechercher une mise à jour");
        assertTrue(texts(v).contains("✅ Vous avez la dernière version (4.2.0)."));
        // A row with a code above the installed one counts as an update.
        JsonObject next = JsonParser.parseString("{code:17,version:'4.3.0',page:'https://matchapp.example/maj.php'}").getAsJsonObject();
        B.store.table("app_versions").add(next);
        tap(v, "🔄 Rechercher une mise à jour");
        assertTrue(dialogText().contains("🎉 Nouvelle version 4.3.0"));
        press(false);   // "Plus tard": not offered again automatically
        nextDayLaunch();
        // The same code stays dismissed after "Plus tard".
        assertFalse(dialog().isShowing());
        // A higher code is offered again at the next daily check.
        next.addProperty("code", 18);
        nextDayLaunch();
        press(true);
        assertEquals("https://matchapp.example/maj.php", url());
        // Removed again, so other tests see only the seeded versions.
        B.store.table("app_versions").remove(next);
    }

    static boolean opensOutside(WebView web, String url) {
        // The proxy answers only getUrl and returns null for every other method. The result is the
        // WebViewClient's decision, and true means the URL is not loaded in the WebView.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (WebResourceRequest) Proxy.newProxyInstance(FeaturesTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null));
    }

    /** A plain GET of a site page, outside the app (with a cookie when one is given): its text. */
    static String page(String url, String cookie) throws Exception {
        HttpRequest.Builder q = HttpRequest.newBuilder(URI.create(url));
        if (cookie != null) q.header("Cookie", cookie);
        // Each call uses a new HttpClient, so only the cookie passed in is sent.
        HttpResponse<String> r = HttpClient.newHttpClient().send(q.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    @Test
    public void sitePages() throws Exception {
        tap(screen(Robolectric.buildActivity(LoginActivity.class).setup()), "Mot de passe oublié ?");
        String forgot = started().getStringExtra("url");
        assertEquals(Api.BASE + "mot-de-passe-oublie.php?lang=fr", forgot);
        // Without a cookie the page greets a guest.
        assertTrue(page(forgot, null).contains("Visiteur"));

        StandIn.signIn("youssef@test.ma", "secret123");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().selectTab(R.id.nav_account);
        tap(screen(c), "📰 Blog");
        Intent i = started();
        assertEquals(Api.BASE + "blog.php?lang=fr", i.getStringExtra("url"));
        Activity w = Robolectric.buildActivity(WebActivity.class, i).setup().get();
        // Building the WebActivity leaves the app's session cookie in CookieManager for the site.
        String cookie = CookieManager.getInstance().getCookie(Api.BASE);
        assertTrue(cookie.contains(Backend.COOKIE + "="));
        assertTrue(page(i.getStringExtra("url"), cookie).contains("Connecté : Youssef"));
        assertTrue(page(Api.BASE + "paiement.php?pack=1", cookie).contains("votre offre reste gratuite"));
        WebView web = all(w.getWindow().getDecorView(), WebView.class).get(0);
        assertFalse(opensOutside(web, Api.BASE + "reels.php"));
        // A foreign host opens outside the app, and its URL is started as an intent.
        assertTrue(opensOutside(web, "https://evil.example/x"));
        assertEquals("https://evil.example/x", url());

        // The language is set only around the open call, so the page URL carries lang=ar. It is
        // put back to fr for later tests.
        Tr.set(RuntimeEnvironment.getApplication(), "ar");
        WebActivity.open(w, "mon-parcours.php", "Mon parcours");
        Tr.set(RuntimeEnvironment.getApplication(), "fr");
        assertEquals(Api.BASE + "mon-parcours.php?lang=ar", started().getStringExtra("url"));
    }

    @Test
    public void translation() {
        assertEquals("💍 Annuaire mariage   ›", Tr.t("💍 Annuaire mariage   ›"));   // French: as written
        Tr.set(RuntimeEnvironment.getApplication(), "en");
        // Surrounding spaces are trimmed before lookup.
        assertEquals("Cancel", Tr.t("  Annuler "));
        assertEquals("💍 Wedding directory   ›", Tr.t("💍 Annuaire mariage   ›"));
        // Text with no translation comes back unchanged.
        assertEquals("Texte inconnu ›", Tr.t("Texte inconnu ›"));
        // Back to French so later tests see untranslated text.
        Tr.set(RuntimeEnvironment.getApplication(), "fr");
    }
}
