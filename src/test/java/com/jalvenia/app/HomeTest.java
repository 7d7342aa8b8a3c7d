/*
 * Robolectric tests that drive the home tab and a member's profile screen as a user would, against
 * the backend B. Each test first fills B's store with rows through insert, user and member, then
 * signs in and launches a screen. After every launch, click or pull, StandIn.settle lets the work
 * the screen started finish before anything is checked. Views are found by the text they show, and
 * results are checked both on screen and in the store rows. Emails and names get System.nanoTime
 * suffixes so that rows added by one test never match another test's lookups.
 */
package com.jalvenia.app;

import static com.jalvenia.app.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.model.ProfilePage;
import com.jalvenia.app.ui.*;
import com.jalvenia.stub.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Calendar;

/** L'accueil (invité, membre, question du jour, boost) et la fiche d'un profil avec ses gestes. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Static, so every test in this class reads and writes the same store object through B.store.
     */
    static final Backend B = StandIn.backend();

    /** A row in the stand-in's store; gives its id. */
    static int insert(String table, Object... kv) {
        JsonObject o = new JsonObject();
        // kv is read as alternating key and value pairs, and Gson turns each value into JSON, so
        // int[] and String[] become arrays and ints become numbers. An odd-length kv throws
        // ArrayIndexOutOfBoundsException on its last key.
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        // The insert and the read of the new row's "id" run under the store's monitor, so code
        // locking the same store sees them as one step.
        synchronized (B.store) { return Store.num(B.store.insert(table, o), "id"); }
    }

    /** A new account without a profile; gives the user id. */
    static int user(String name) {
        // The lowercased name plus nanoTime keeps emails distinct even when two tests use the same
        // name, e.g. "Ab" gives "ab" followed by the current nanoTime and "@test.ma". The password
        // has nine characters, above the six-character minimum that registration enforces.
        return insert("users", "email", name.toLowerCase() + System.nanoTime() + "@test.ma", "password", "secret123", "favorites", new int[0]);
    }

    /** A new member whose profile has these fields over the defaults; gives the user id.
     *  Undated, so that only the members a test looks for come first among the new profiles. */
    static int member(String name, Object... kv) {
        int id = user(name), pid = insert("profiles", "user_id", id, "prenom", name, "age", 30, "genre", "Femme",
                "ville", "Rabat", "validated", 1, "visible", 1);
        // Extra pairs are added to the stored profile row itself, so a key already set is
        // replaced. For example, member(x, "age", 27) turns the default 30 into 27 for every later
        // read.
        for (int i = 0; i < kv.length; i += 2) B.store.profile(pid).add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        return id;
    }

    /**
     * Screens and intents keyed by "profile_id" need this value, not the user id.
     */
    static int pid(int uid) { return Store.num(B.store.profileOf(uid), "id"); }

    /**
     * The searched text doubles as the failure message, so a failed check names what was missing.
     */
    static void see(View root, String... texts) { for (String t : texts) assertNotNull(t, text(root, t)); }

    static String str(View v) { return ((TextView) v).getText().toString(); }

    /**
     * Settling after the click lets the work the click started finish, so the next assertion sees
     * its result.
     */
    static void click(View v) { v.performClick(); StandIn.settle(); }

    static void click(View root, String text) { click(text(root, text)); }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Launches the app; gives the home tab. */
    static View home() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.settle();
        // Tabs are fragments tagged "tab" plus their menu id, the same scheme MainTest.tab uses.
        return m.getSupportFragmentManager().findFragmentByTag("tab" + R.id.nav_home).getView();
    }

    static <T extends Activity> T start(Class<T> cls, Intent i) {
        // A null intent, which follow gives when nothing was started, fails here with the expected
        // class's name.
        assertNotNull(cls.getSimpleName(), i);
        T a = Robolectric.buildActivity(cls, i).setup().get();
        StandIn.settle();
        return a;
    }

    /** A member's profile, opened by id as a notification's link does. */
    static ProfileDetailActivity detail(int uid) {
        return start(ProfileDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProfileDetailActivity.class).putExtra("profile_id", pid(uid)));
    }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Taps the positive button of the most recent dialog and settles, so the request it sends has
     * completed.
     */
    static void send() { click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)); }

    /** Pull to refresh: the spinner shows and the layout calls its listener, as on a finger's pull. */
    static void pull(View swipe) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private field is
        // read by reflection. A library that renames it makes this throw NoSuchFieldException.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout) swipe).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        // Setting refreshing first means the later isRefreshing check proves the screen turned the
        // spinner off itself.
        StandIn.settle();
    }

    @Test
    public void homeGuestMemberRefresh() throws Exception {
        // Modulo 100000 keeps the suffix to at most five digits while still varying between runs.
        String nv = "Nv" + System.nanoTime() % 100000;
        View v = home();
        see(v, "Bienvenue sur Maktoub 🌙");
        assertNull(text(v, "🔔"));
        // Dated now, this member ranks among the newest profiles, so a pull must bring it onto the
        // guest's home.
        member(nv, "age", 27, "created_at", Store.now());
        pull(v);
        assertFalse(((SwipeRefreshLayout) v).isRefreshing());
        see(v, nv + ", 27");

        // An account with no profile greets without a name, shows no completeness bar and offers
        // profile creation.
        signIn(user("Ghita"));
        pull(v);
        see(v, "Salam 👋");
        assertNull(text(v, "💯"));
        click((View) text(v, "✨ Créez votre profil").getParent());
        follow(MyProfileActivity.class);

        // validated 0 is what brings up the pending-validation banner below.
        int me = member("Kenza", "validated", 0);
        signIn(me);
        pull(v);
        // prenom, age, genre, ville: 4 of the 15 fields counted.
        see(v, "Salam Kenza 👋", "🔔", "⏳ Profil en attente de validation", "💯 Votre profil est complet à 26 %", nv + ", 27");
        // Four of fifteen fields is 26.7 %, so the expected 26 shows the result is cut down rather
        // than rounded up.
        assertEquals(26, find(v, LinearProgressIndicator.class, null).getProgress());
        // The Ramadan line depends on today's date, so the test checks whichever case holds when
        // it runs.
        int day = Ramadan.dayOfRamadan(Calendar.getInstance());
        TextView ram = text(v, "🌙 Ramadan Moubarak");
        if (day > 0) assertEquals("🌙 Ramadan Moubarak — jour " + day, str(ram));
        else assertNull(ram);
        // The store row is changed directly; only the pull makes the home re-read it and drop the
        // banner.
        B.store.profileOf(me).addProperty("validated", 1);
        pull(v);
        assertNull(text(v, "⏳"));
    }

    @Test
    public void questionOfTheDay() {
        int other = member("Salim", "age", 33), me = member("Hiba");
        signIn(me);
        View v = home();
        ViewGroup box = (ViewGroup) text(v, "❓ Question du jour").getParent();
        // The question on screen is looked up by its text so that another member's answer can be
        // filed under the same question id.
        int q = Store.num(B.store.find("daily_question", "q", str(box.getChildAt(1))), "id");
        insert("daily_answers", "question_id", q, "user_id", other, "answer", "La famille d'abord", "created_at", Store.now());
        click(box, "Répondre et voir");
        // Answering with an empty field must show nothing, not even a snackbar.
        assertNull(find(v.getRootView(), SnackbarContentLayout.class, null));
        // The surrounding spaces must be trimmed in the answer shown afterwards.
        find(box, EditText.class, null).setText("  Le respect ");
        click(box, "Répondre et voir");
        // The box is fetched again because answering rebuilt the card and its views.
        box = (ViewGroup) text(v, "❓ Question du jour").getParent();
        see(box, "Votre réponse : « Le respect »");
        see(box, "2 réponse(s) aujourd'hui"); // only this class answers
        click(box, "💬 Salim, 33 : « La famille d'abord »");
        // Tapping an answer opens its author's profile, passed by profile id.
        assertEquals(pid(other), follow(ProfileDetailActivity.class).getIntent().getIntExtra("profile_id", 0));
    }

    @Test
    public void boost() {
        int me = member("Rania");
        signIn(me);
        View v = home();
        // A first boost succeeds and replaces the button with the boost end taken from the stored
        // boost_until.
        click(v, "Booster maintenant");
        see(v.getRootView(), "🚀 Profil boosté pendant 24 h !");
        String until = Store.str(B.store.profileOf(me), "boost_until");
        // Only the first 16 characters of the stored boost_until appear in the label.
        assertEquals("🚀 Profil boosté jusqu'au " + until.substring(0, 16), str(text(v, "🚀 Profil boosté")));
        assertNull(text(v, "Booster maintenant"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // that message goes away
        // The boost ends early, but the week is not over.
        B.store.profileOf(me).addProperty("boost_until", Store.at(System.currentTimeMillis() - 1000));
        // A fresh home has no boost running, so the button is back, yet the weekly limit still
        // refuses it.
        click(v = home(), "Booster maintenant");
        see(v.getRootView(), "Boost déjà utilisé cette semaine. Réessayez plus tard.");
    }

    @Test
    public void profileDetail() {
        String name = "Dounia" + System.nanoTime() % 10000;
        // Three media entries in all, photo plus the two in photos, which is what the 1 / 3
        // counter below counts.
        int her = member(name, "created_at", Store.now(), "age", 29, "ville", "Fès", "pays", "Maroc", "situation", "Divorcée",
                "religion", "Musulmane", "langues", new String[]{"Arabe", "Anglais"}, "verified", "1",
                "photo", "p1.jpg", "photos", new String[]{"p2.jpg", "p3.jpg"},
                "video", "v.mp4", "audio", "uploads/a.m4a"), other = member("Amine");
        // She replies within the hour, three times.
        int r = insert("requests", "from_user", other, "to_user", her, "status", "accepted", "created_at", Store.now());
        // Even i are from the other member and odd i are her replies, so i = 1, 3 and 5 are her
        // three answers.
        for (int i = 0; i < 6; i++)
            insert("messages", "request_id", r, "from_user", i % 2 == 0 ? other : her, "body", "Salam", "created_at", Store.now());
        insert("voice_answers", "user_id", her, "key", "famille", "path", "v.m4a", "status", "approved");
        // The viewer is a man, so her profile is among those his home lists.
        signIn(member("Walid", "genre", "Homme"));
        click((View) text(home(), name + ", 29").getParent());
        ProfileDetailActivity d = follow(ProfileDetailActivity.class);
        assertEquals(name + ", 29 ans", ((CollapsingToolbarLayout) d.findViewById(R.id.collapsing)).getTitle().toString());
        assertEquals("📍 Fès, Maroc", str(d.findViewById(R.id.location)));
        // Both badges appear on one line: verified from the profile, fast replies from the message
        // history above.
        assertEquals("✅ Profil vérifié   ⚡ Répond vite", str(d.findViewById(R.id.status)));
        assertEquals("Musulmane", str(((ChipGroup) d.findViewById(R.id.chips)).getChildAt(1)));
        View infos = d.findViewById(R.id.infos);
        see(infos, "Arabe, Anglais", "▶️ « Que représente la famille pour vous ? »", "🎙 Sa voix");
        TextView counter = d.findViewById(R.id.photo_counter);
        // The fourth expected value is 1 / 3 again, so a tap on the third photo wraps back to the
        // first.
        for (String s : new String[]{"📷 1 / 3  ›", "📷 2 / 3  ›", "📷 3 / 3  ›", "📷 1 / 3  ›"}) {
            assertEquals(s, str(counter));
            d.findViewById(R.id.photo).performClick();
        }
        click(infos, "🎥 Sa vidéo");
        Intent video = shadowOf(d).getNextStartedActivity();
        // A relative video path is opened against Api.BASE.
        assertEquals(Uri.parse(Api.BASE + "v.mp4"), video.getData());
    }

    @Test
    public void likeRoseCrushIntention() {
        int me = member("Yahya", "genre", "Homme"), her = member("Nisrine", "age", 31);
        // She already sent a crush to his profile, so his crush below is answered as a match.
        insert("crushes", "from_user", her, "to_profile", pid(me), "created_at", Store.now());
        signIn(me);
        ProfileDetailActivity d = detail(her);
        click(d.findViewById(R.id.btn_like));
        see(root(d), "💚 Vous aimez ce profil — il en sera informé");
        // A freshly opened screen must show the like stored by the first one.
        assertEquals("💚 Aimé", str(detail(her).findViewById(R.id.btn_like)));
        click(d.findViewById(R.id.btn_rose));
        see(root(d), "🌹 Rose envoyée !");
        // One rose per profile: the button is disabled once it is sent.
        assertFalse(d.findViewById(R.id.btn_rose).isEnabled());
        click(d.findViewById(R.id.btn_crush));
        see(root(d), "🔥 C'est réciproque : c'est un match !");

        click(d.findViewById(R.id.btn_intent));
        find(dialog(), EditText.class, null).setText("Avec nos familles.");
        send();
        assertEquals("💍 Envoyée", str(d.findViewById(R.id.btn_intent)));
        // The intention is stored against her profile id with the text typed in the dialog.
        assertEquals("Avec nos familles.", Store.str(B.store.find("intentions", "to_profile", pid(her)), "message"));
    }

    @Test
    public void contactRequest() {
        int me = member("Tarik", "genre", "Homme"), her = member("Safae");
        signIn(me);
        ProfileDetailActivity d = detail(her);
        Button b = d.findViewById(R.id.btn_contact);
        click(b);
        find(dialog(), EditText.class, null).setText(" Salam, enchanté ");
        send();
        assertEquals("⏳ Demande envoyée — en attente", str(b));
        see(root(d), "💌 Demande envoyée !");
        JsonObject r = B.store.find("requests", "to_user", her);
        // The surrounding spaces of the typed note are trimmed before storing.
        assertEquals("Salam, enchanté", Store.str(r, "note"));
        // Each reopening reads the request's current status from the store.
        b = detail(her).findViewById(R.id.btn_contact);
        assertEquals("⏳ Demande envoyée — en attente", str(b));
        assertFalse(b.isEnabled());
        // The status is edited in the store row directly; the next detail screen shows it.
        r.addProperty("status", "refused");
        assertEquals("🔒 Demande refusée", str(detail(her).findViewById(R.id.btn_contact)));
        r.addProperty("status", "accepted");
        // Once accepted, the button opens the chat for that request's id.
        click(detail(her).findViewById(R.id.btn_contact), "💬 Écrire à");
        assertEquals(Store.num(r, "id"), follow(ChatActivity.class).getIntent().getIntExtra("request_id", 0));

        // A profile with visible 0 turns the request away, and the button stays enabled so the
        // user may try again.
        d = detail(member("Imane", "visible", 0));
        click(d.findViewById(R.id.btn_contact));
        send();
        see(root(d), "Ce profil est en pause et n'accepte pas de nouvelles demandes.");
        assertTrue(d.findViewById(R.id.btn_contact).isEnabled());
    }

    @Test
    public void reportBlockPrivateAccess() {
        int me = member("Omar", "genre", "Homme"), her = member("Zineb");
        signIn(me);
        ProfileDetailActivity d = detail(her);
        click(d.findViewById(R.id.btn_report));
        // Sending with no reason chosen only shows a message and stores no report.
        send();
        see(root(d), "Veuillez choisir une raison.");
        assertNull(B.store.find("reports", "profile_id", pid(her)));
        // The same reason is sent twice: the first is accepted, the second, on the same day, gets
        // the already-reported message.
        for (String said : new String[]{"Signalement envoyé. Merci.", "Vous avez déjà signalé ce profil aujourd'hui. Merci."}) {
            click(d.findViewById(R.id.btn_report));
            ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Item 1 of the reasons list is the one checked below, Photo inappropriée.
            reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);
            send();
            see(root(d), said);
        }
        assertEquals("Photo inappropriée", Store.str(B.store.find("reports", "profile_id", pid(her)), "reason"));

        click(d.findViewById(R.id.btn_private));
        assertEquals("⏳ Demande envoyée — en attente", str(d.findViewById(R.id.btn_private)));
        assertEquals("pending", Store.str(B.store.find("access", "owner_profile", pid(her)), "status"));

        // Blocking, once confirmed, closes the profile screen and records the block in the store.
        click(d.findViewById(R.id.btn_block));
        send();
        assertEquals("🚫 Membre bloqué", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());
        assertTrue(B.store.blocked(me, her));
    }

    @Test
    public void shareAndAskFamily() {
        int her = member("Lamia", "age", 26, "ville", "Tanger");
        ProfileDetailActivity d = detail(her);
        Menu menu = ((MaterialToolbar) d.findViewById(R.id.toolbar)).getMenu();
        // The shared link ends with her profile id.
        String who = "Lamia, 26 ans (Tanger)", link = "\nhttps://profils.example/profil.php?id=" + pid(her);
        String[][] want = {{"Partager le profil", "Découvrez " + who + " sur Maktoub Maghreb 🌙" + link},
                {"Demander l'avis de ma famille", "Salam 🌙 J'aimerais avoir votre avis sur ce profil rencontré sur Maktoub Maghreb : "
                        + who + ".\nQu'en pensez-vous ? 🤲" + link}};
        // Item 0 is sharing and item 1 asks the family; each starts a chooser whose title and
        // inner EXTRA_TEXT are checked.
        for (int i = 0; i < 2; i++) {
            ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            Intent chooser = shadowOf(d).getNextStartedActivity();
            assertEquals(want[i][0], chooser.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(want[i][1], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void profilePageRules() {
        // HTML entities are decoded, tags inside pf-bio are dropped, like-txt containing "Vous
        // aimez" gives liked, and only the string entries of lbPhotos become photos.
        ProfilePage p = ProfilePage.parse("<meta property=\"og:title\" content=\"L&eacute;a, 28 ans\"><span>📍 F&egrave;s</span>"
                + "<span>🎂 28 ans</span><p id=\"pf-bio\" x>Un <b>mot</b>\n&amp; deux</p><b id=\"like-txt\"> Vous aimez </b>"
                + "const lbPhotos = [\"a.jpg\", {}]; <img src=\"z.jpg\" data-idx=1><video controls>\n<source src=\"v.mp4\">"
                + "<audio src=\"https://x/a.m4a\"><audio controls src=\"uploads/a.m4a\"> append('to_user',  '42')");
        // A readable lbPhotos wins over the data-idx image, the video comes from <source> when
        // <video> has no src, and the expected audio is the uploads path, not the absolute one.
        assertEquals("Léa|Fès|28|Un mot & deux|true|[a.jpg]|v.mp4|uploads/a.m4a|42", String.join("|", p.name, p.city,
                "" + p.age, p.bio, "" + p.liked, "" + p.photos, p.video, p.audio, p.toUser));
        // Unreadable lbPhotos: the data-idx images; a video src goes before its <source>.
        p = ProfilePage.parse("const lbPhotos = [{]; <img src=\"z.jpg\" data-idx=0><img src=\"y.jpg\" data-idx=1>"
                + "<video src=\"w.mp4\"><source src=\"v.mp4\"><b id=\"like-txt\">J'aime</b>");
        // p.name + p.city being empty proves both are empty; a missing age reads 0, and missing
        // audio and to_user read empty.
        assertEquals("|0|false|[z.jpg, y.jpg]|w.mp4||", String.join("|", p.name + p.city, "" + p.age, "" + p.liked,
                "" + p.photos, p.video, p.audio, p.toUser));
    }
}
