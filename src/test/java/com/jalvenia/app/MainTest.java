/*
 * Robolectric tests of the launcher MainActivity and the screens it opens: tab switching and
 * badges, the one-time tutorial, registration and login checks, logout, the messages tab, the app
 * lock and the language. Rows are added to B's store through insert, member and request before a
 * test launches. launch keeps its ActivityController in ctl so a test can later destroy the
 * activity or deliver a new intent to it. submit fills the email and both password fields, taps
 * submit and settles, after which the error shown on each field or the message line is read back.
 */
package com.jalvenia.app;

import static com.jalvenia.app.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.ui.*;
import com.jalvenia.stub.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Le lanceur et ses onglets, la connexion, l'inscription, les messages, le verrou et la langue. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Static, so every test here shares one store object through B.store.
     */
    static final Backend B = StandIn.backend();
    /**
     * The five bottom-bar tabs, each a fragment tagged "tab" plus its id.
     */
    static final int[] TABS = {R.id.nav_home, R.id.nav_profiles, R.id.nav_community, R.id.nav_messages, R.id.nav_account};
    /**
     * Each launch replaces this controller, so it always drives the latest MainActivity.
     */
    ActivityController<MainActivity> ctl;

    /** Inserts a row in the stand-in's store; gives its id. */
    static int insert(String table, Object... kv) {
        JsonObject o = new JsonObject();
        // Keys and values alternate in kv; an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], new com.google.gson.Gson().toJsonTree(kv[i + 1]));
        // The insert and the read of the new id run under the store's monitor.
        synchronized (B.store) { return Store.num(B.store.insert(table, o), "id"); }
    }

    /** A new member with a profile; gives the user id. */
    static int member(String name) {
        // nanoTime makes each email distinct across tests that reuse a name.
        int id = insert("users", "email", name.toLowerCase() + System.nanoTime() + "@test.ma", "password", "secret123", "favorites", new int[0]);
        insert("profiles", "user_id", id, "prenom", name, "age", 30, "genre", "femme", "ville", "Rabat", "photo", "",
                "verified", "", "validated", 1, "visible", 1);
        return id;
    }

    static int request(int from, int to, String status) {
        // Statuses used here are pending, accepted and refused; from_user is the member who asked.
        return insert("requests", "from_user", from, "to_user", to, "note", "Salam", "status", status, "created_at", Store.now());
    }

    MainActivity launch() {
        // setup runs the activity up to resumed; settling then lets the loads it started finish.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.settle();
        return ctl.get();
    }

    static Fragment tab(MainActivity m, int id) {
        return m.getSupportFragmentManager().findFragmentByTag("tab" + id);
    }

    /** Selects the tab as a user would; gives its view. */
    static View show(MainActivity m, int id) {
        // selectTab is what a tap on the bar calls, so re-selecting an open tab reloads it, which
        // messagesTab depends on.
        m.selectTab(id);
        StandIn.settle();
        return tab(m, id).getView();
    }

    static String getString(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    /** The list row (item view) showing that title. */
    static View row(View root, String title) {
        // Climbs from the matching text to the child of the RecyclerView, the item view. It gives
        // null when the text is missing or not inside a list.
        View v = text(root, title);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * String.valueOf turns a cleared error into "null" instead of throwing.
     */
    static String error(Activity a, int til) { return String.valueOf(((TextInputLayout) a.findViewById(til)).getError()); }

    static String msg(Activity a) { return ((TextView) a.findViewById(R.id.message)).getText().toString(); }

    static void submit(Activity a, String email, String pass, String pass2) {
        ((TextView) a.findViewById(R.id.email)).setText(email);
        ((TextView) a.findViewById(R.id.pass)).setText(pass);
        ((TextView) a.findViewById(R.id.pass2)).setText(pass2);
        // Settling lets the server call finish before the test reads errors or session state.
        a.findViewById(R.id.submit).performClick();
        StandIn.settle();
    }

    @Test
    public void startTabsBadgesTutorial() {
        int me = member("Salma"), other = member("Omar");
        int r = request(other, me, "accepted");
        // One unseen message must show as 1 on the messages badge.
        insert("messages", "request_id", r, "from_user", other, "body", "Salam", "seen", 0, "deleted", 0, "created_at", Store.now());
        // One unread notification must give notifCount 1.
        insert("notifications", "user_id", me, "title", "Visite", "text", "", "link", "", "read", 0);
        signIn(me);
        MainActivity m = launch();
        // A first launch opens the tutorial; its last page finishes it and asks for notification
        // permission.
        OnboardingActivity ob = follow(OnboardingActivity.class);
        View o = ob.getWindow().getDecorView();
        click(o, "Suivant");
        assertNotNull(text(o, "Faites connaissance en confiance"));
        click(o, "Suivant");
        click(o, "C'est parti ✨");
        assertTrue(ob.isFinishing());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(m).getLastRequestedPermission().requestedPermissions);
        BottomNavigationView nav = m.findViewById(R.id.bottom_nav);
        assertEquals(1, nav.getBadge(R.id.nav_messages).getNumber());
        assertEquals(1, m.notifCount());
        // Showing any tab must hide the other four.
        for (int id : TABS) {
            show(m, id);
            for (int t : TABS) assertEquals(t != id, tab(m, t).isHidden());
        }
        View msgs = show(m, R.id.nav_messages);
        // A request added after the tab has loaded is not shown until the tab is selected again.
        request(member("Idriss"), me, "pending");
        assertNull(text(msgs, "Idriss"));
        show(m, R.id.nav_messages); // re-selected: reloads
        assertNotNull(text(msgs, "Idriss"));
        // Tutorial only once: the next launch starts none.
        launch();
        // Drains every activity the relaunch started and checks that none is the tutorial.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(i.getComponent()).contains("Onboarding"));
    }

    @Test
    public void register() {
        MainActivity m = launch();
        click(show(m, R.id.nav_account), "Créer un compte");
        RegisterActivity a = follow(RegisterActivity.class);
        // Fields are checked in order: email empty, email format, password length of at least six,
        // the two passwords matching, then an address already in use.
        submit(a, "", "", "");
        assertEquals("Indiquez votre adresse e-mail.", error(a, R.id.til_email));
        submit(a, "nouveau@", "", "");
        assertEquals("Adresse e-mail invalide.", error(a, R.id.til_email));
        submit(a, "nouveau@test.ma", "12345", "12345");
        assertEquals("Le mot de passe doit contenir au moins 6 caractères.", error(a, R.id.til_pass));
        submit(a, "nouveau@test.ma", "secret123", "secret12");
        assertEquals("Les deux mots de passe ne correspondent pas.", error(a, R.id.til_pass2));
        submit(a, "amina@test.ma", "secret123", "secret123");
        assertEquals("❌ Un compte existe déjà avec cette adresse e-mail.", msg(a));
        // Success signs the new account in and shows a dialog whose positive button leads to
        // profile creation.
        submit(a, "nouveau" + System.nanoTime() + "@test.ma", "secret123", "secret123");
        assertTrue(Session.get().isLoggedIn());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(MyProfileActivity.class);
    }

    @Test
    public void login() {
        MainActivity m = launch();
        click(show(m, R.id.nav_account), "Se connecter");
        LoginActivity a = follow(LoginActivity.class);
        submit(a, "", "", "");
        assertEquals("Indiquez votre adresse e-mail.", error(a, R.id.til_email));
        // An address without "@" is rejected before the password is checked.
        submit(a, "amina", "", "");
        assertEquals("Adresse e-mail invalide.", error(a, R.id.til_email));
        submit(a, "amina@test.ma", "", "");
        assertEquals("Indiquez votre mot de passe.", error(a, R.id.til_pass));
        submit(a, "amina@test.ma", "mauvais1", "");
        assertEquals("❌ E-mail ou mot de passe incorrect.", msg(a));
        assertFalse(Session.get().isLoggedIn());
        // Spaces around the email are trimmed, as the stored session email shows.
        submit(a, " amina@test.ma ", "secret123", "");
        assertTrue(Session.get().isLoggedIn());
        assertEquals("amina@test.ma", Session.get().email());
        assertEquals("Connexion réussie ✅", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // link2 opens the in-app web screen on the forgot-password page.
        b.findViewById(R.id.link2).performClick();
        Intent web = shadowOf(b).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getExtras().toString().contains("mot-de-passe-oublie.php"));
    }

    @Test
    public void logout() {
        signIn(member("Hajar"));
        MainActivity m = launch();
        View acc = show(m, R.id.nav_account);
        // Keeps only the name=value part of the first cookie, so it can be sent again after
        // logout.
        String cookie = Api.get().cookieStrings().get(0).split(";")[0];
        click(acc, getString(R.string.logout));
        assertNotNull(text(dialog().getWindow().getDecorView(), "Se déconnecter ?"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.settle();
        assertFalse(Session.get().isLoggedIn());
        // Logout clears the local cookies.
        assertTrue(Api.get().cookieStrings().isEmpty());
        assertNotNull(text(acc, "Créer un compte"));
        // The old session cookie no longer opens anything on the server.
        Api.get().importCookies(cookie);
        // A one-element array lets the callback hand back its error.
        String[] err = {null};
        // Reusing the old cookie must fail, proving the session was also ended on the server.
        Api.get().get("getUnreadCounts", null, (r, e) -> err[0] = Api.error(r, ""));
        StandIn.settle();
        assertEquals("Connectez-vous pour faire cette action.", err[0]);
    }

    @Test
    public void messagesTab() {
        int me = member("Lina"), a = member("Anas"), b = member("Badr"), c = member("Chadi"),
                d = member("Driss"), e = member("Elias"), f = member("Fouad");
        // Inbound: one accepted, two pending. Outbound: one pending, one refused; each status gets
        // its own row look.
        int ra = request(a, me, "accepted"), rb = request(b, me, "pending"), rc = request(c, me, "pending");
        request(me, d, "pending");
        request(me, e, "refused");
        MainActivity m = launch();
        View v = show(m, R.id.nav_messages);
        // A guest on this tab is asked to sign in.
        click(v, "Se connecter");
        follow(LoginActivity.class);

        signIn(me);
        show(m, R.id.nav_messages);
        row(v, "Anas").performClick();
        assertEquals(ra, follow(ChatActivity.class).getIntent().getIntExtra("request_id", 0));
        assertEquals("⏳ En attente de réponse", text(row(v, "Driss"), "⏳").getText().toString());
        assertEquals("🔒 Demande refusée", text(row(v, "Elias"), "🔒").getText().toString());

        // Accept is tapped twice before the list redraws; the second tap must be refused while the
        // first is stored and opens its chat.
        View accept = text(row(v, "Badr"), "Accepter");
        accept.performClick();
        // The second tap goes to the same Accepter view, found inside itself.
        click(accept, "Accepter");   // a second tap before the list is redrawn
        assertNotNull(text(m.getWindow().getDecorView(), "Cette demande a déjà reçu une réponse."));
        assertEquals("accepted", Store.str(B.store.byId("requests", rb), "status"));
        assertEquals(rb, follow(ChatActivity.class).getIntent().getIntExtra("request_id", 0));
        assertNull(text(row(v, "Badr"), "Accepter"));
        // Refusing stores the status and removes the row.
        click(row(v, "Chadi"), "Refuser");
        assertEquals("refused", Store.str(B.store.byId("requests", rc), "status"));
        assertNull(text(v, "Chadi"));

        // A profile whose request waits for me sends me to this tab.
        request(f, me, "pending");
        m.selectTab(R.id.nav_home);
        // A profile whose request waits for the viewer shows a button to answer it; its intent,
        // handed to MainActivity through ctl, must open the messages tab showing the request.
        ProfileDetailActivity.openById(m, Store.num(B.store.profileOf(f), "id"));
        ProfileDetailActivity pd = follow(ProfileDetailActivity.class);
        click(pd.findViewById(R.id.btn_contact), "💌 Répondre à sa demande de contact");
        ctl.newIntent(shadowOf(pd).getNextStartedActivity());
        StandIn.settle();
        assertFalse(tab(m, R.id.nav_messages).isHidden());
        assertNotNull(text(v, "Fouad"));
    }

    @Test
    public void appLock() {
        signIn(member("Nour"));
        MainActivity m = launch();
        View acc = show(m, R.id.nav_account);
        click(acc, "🔓 Verrouiller l'app");
        // The lock cannot be turned on while the device has no secure lock.
        assertFalse(LockActivity.isEnabled(m));
        shadowOf(m.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        click(acc, "🔓 Verrouiller l'app");
        assertNotNull(text(acc, "🔒 Verrouillage par empreinte / code : activé"));
        // Next opening: the lock screen first, then the phone's own check.
        ctl.pause().stop().destroy();
        launch();
        LockActivity lock = follow(LockActivity.class);
        View lv = lock.getWindow().getDecorView();
        assertNotNull(text(lv, "🔒 Maktoub est verrouillée"));
        click(lv, "Déverrouiller Maktoub");
        Intent check = shadowOf(lock).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, check.getAction());
        // A cancelled device check leaves the lock screen up; only RESULT_OK finishes it.
        shadowOf(lock).receiveResult(check, Activity.RESULT_CANCELED, null);
        assertFalse(lock.isFinishing());
        click(lv, "Déverrouiller Maktoub");
        shadowOf(lock).receiveResult(shadowOf(lock).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void language() {
        MainActivity m = launch();
        click(show(m, R.id.nav_account), "🌐 Langue");
        ListView choices = dialog().getListView();
        // Item 1 of the language list is Arabic, as the check on Tr.lang shows.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        StandIn.settle();
        assertEquals("ar", Tr.lang());
        // A new launch builds its menu in the chosen language.
        MainActivity ar = launch();
        assertEquals("الرئيسية", ((BottomNavigationView) ar.findViewById(R.id.bottom_nav))
                .getMenu().findItem(R.id.nav_home).getTitle().toString());
        // Switching to English applies to screens built afterwards, such as this login.
        Tr.set(ar, "en");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StandIn.settle();
        assertEquals("Welcome back to Maktoub 🌙", ((TextView) login.findViewById(R.id.heading)).getText().toString());
        View acc = show(launch(), R.id.nav_account);
        // Tr makes a pass after layout, so the looper is run 200 ms before the all-caps check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));   // Tr's pass after layout
        assertTrue(text(acc, "Discover").isAllCaps());
    }
}
