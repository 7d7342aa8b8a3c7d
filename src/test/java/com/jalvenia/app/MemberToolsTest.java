/*
 * Robolectric tests of the member tools reached from the account menu: editing one's own profile,
 * saved answers, notification preferences, ID verification, the wali, blocked members and the
 * private photo gallery. Helpers register a member through the app's Api and sign the Session in
 * by hand. Screens are then driven by their visible text: find walks the view tree, tap climbs to
 * a clickable ancestor, choose picks from a list dialog, and pick answers an image picker with a
 * generated JPEG. Results are checked in B.store directly, or over plain HTTP with a cookie from a
 * separate userLogin, which acts as the same or another member on a second device. Each UI step
 * calls StandIn.settle before anything is asserted.
 */
package com.jalvenia.app;

import static com.jalvenia.app.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.ui.MainActivity;
import com.jalvenia.app.ui.MemberToolsActivity;
import com.jalvenia.app.ui.MyProfileActivity;
import com.jalvenia.app.ui.ProfileDetailActivity;
import com.jalvenia.app.ui.RegisterActivity;
import com.jalvenia.stub.Backend;
import com.jalvenia.stub.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Map;

import javax.imageio.ImageIO;

/** Issue 5 : « Mon compte » et les outils du membre, ouverts depuis le menu du compte. */
@RunWith(RobolectricTestRunner.class)
public class MemberToolsTest {
    /**
     * Shared backend: tests read its store, and the HTTP helpers build their URLs on its base().
     */
    static final Backend B = StandIn.backend();
    /**
     * Counter appended to every generated e-mail name, so two members made at the same nanoTime
     * residue still get different addresses.
     */
    static int n;

    /** Registers a member through the app's Api (the app is then signed in as them), with a profile; returns the e-mail's name. */
    static String member(String prenom) {
        // The name is the lowercased first name, "h5", nanoTime mod one million, then the counter.
        // For example "Rim" at a nanoTime ending in 123456 with n = 2 gives "rimh51234562". An
        // empty first name yields a name that starts with "h5".
        String who = prenom.toLowerCase() + "h5" + System.nanoTime() % 1_000_000 + n++;
        // The callback is empty: the call is awaited through StandIn.settle, and the session is
        // set on the next lines rather than read from the reply.
        Api.get().postJson("userRegister", Map.of("email", who + "@test.ma", "password", "secret123", "website", "", "ref", ""), (d, e) -> {});
        StandIn.settle();
        // Marks the app's Session as signed in with this address, so later Api calls and screens
        // act as this member.
        Session.get().setLoggedIn(who + "@test.ma");
        // An empty first name stops here, leaving an account with no profile; the prompts, notifs
        // and wali tests use this.
        if (prenom.isEmpty()) return who;
        // All four fields are sent because myProfile shows that a save without city and gender
        // creates no profile row.
        Api.get().postForm("saveProfile", Map.of("prenom", prenom, "age", "30", "ville", "Rabat", "genre", "Femme"), (d, e) -> {});
        StandIn.settle();
        return who;
    }

    /**
     * User id of the member, found by e-mail in the store's users table.
     */
    static int uid(String who) { return Store.num(B.store.find("users", "email", who + "@test.ma"), "id"); }

    /** Opens the account tab of the launcher, taps the entry and returns the screen it starts. */
    static <T extends Activity> T fromMenu(String entry, Class<T> cls) {
        // A new MainActivity on each call, so the account menu is built for the current session.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.settle();
        m.selectTab(R.id.nav_account);
        StandIn.settle();
        tap(m.getWindow().getDecorView(), entry);
        return started(m, cls);
    }

    static <T extends Activity> T started(Activity from, Class<T> cls) {
        Intent i;
        // Skips any queued started intents that target other classes until one for cls turns up;
        // the skipped intents are consumed.
        do i = shadowOf(from).getNextStartedActivity(); while (!i.getComponent().getClassName().equals(cls.getName()));
        // The captured intent is passed to the builder, so the target screen receives its extras
        // as it would at runtime.
        T a = Robolectric.buildActivity(cls, i).setup().get();
        StandIn.settle();
        return a;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The first view under v that is a TextView showing s, or a text field whose hint starts with s. */
    static TextView find(View v, String s) {
        // A TextInputLayout is matched on its hint prefix and yields its inner EditText. This
        // check runs before the recursion, so a matching layout's children are never searched.
        if (v instanceof TextInputLayout && String.valueOf(((TextInputLayout) v).getHint()).startsWith(s)) return ((TextInputLayout) v).getEditText();
        // EditTexts are skipped so that text typed into a field is never mistaken for a label;
        // fields are found only through their layout's hint.
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        // Depth-first search over the children in order, so the first match in layout order wins.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * The cast holds only when the match came from a TextInputLayout hint; a label match would
     * give a plain TextView.
     */
    static EditText field(View v, String hint) { return (EditText) find(v, hint); }

    /** Taps the view showing s (or its first clickable parent), then lets the app settle. */
    static void tap(View root, String s) {
        View v = find(root, s);
        // The failure message is the text that was searched for, so a missing label is named in
        // the report.
        assertNotNull(s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Clicks the nearest ancestor (or the view itself) that has a click listener.
        v.performClick();
        StandIn.settle();
    }

    /**
     * Most recently shown dialog in the process, cast to the appcompat AlertDialog that the
     * screens use.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * which is one of the DialogInterface.BUTTON_ constants, for example BUTTON_POSITIVE.
     */
    static void press(int which) { dialog().getButton(which).performClick(); StandIn.settle(); }

    /** Picks the entry of the open list dialog that starts with s. */
    static void choose(String s) {
        // Entries are compared by their toString with startsWith, so a label such as "Fès" also
        // matches a longer entry that begins with it.
        ListView l = dialog().getListView();
        for (int i = 0; i < l.getCount(); i++)
            if (l.getItemAtPosition(i).toString().startsWith(s)) { l.performItemClick(null, i, i); StandIn.settle(); return; }
        // Reached only when no entry matched; the test fails with the searched text.
        fail(s);
    }

    /** Signs the member in apart from the app (as on another device); gives that session's cookie. */
    static String session(String who) {
        try {
            // Logs in with a JSON body, then keeps only the first Set-Cookie header up to its
            // first ';'. For example "sid=abc; path=/" becomes "sid=abc", ready for with().
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(B.base() + "backend/api.php?action=userLogin"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"email\":\"" + who + "@test.ma\",\"password\":\"secret123\"}"))
                    .header("Content-Type", "application/json").build(), BodyHandlers.ofString()).headers().firstValue("set-cookie").get().split(";")[0];
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** A page or action of the stand-in with that session's cookie. */
    static String with(String cookie, String path) {
        // GET request carrying the given cookie; the response body is returned as text, and any
        // I/O or interrupt failure becomes an AssertionError.
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(B.base() + path)).header("Cookie", cookie).build(), BodyHandlers.ofString()).body();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** A page or action of the stand-in as another member (signed in apart from the app). */
    static String as(String who, String path) { return with(session(who), path); }

    /** Answers the picker the screen just opened with a real JPEG file. */
    static void pick(Activity a) {
        try {
            // A blank 40×30 RGB image written to a temporary .jpg, so the app receives a file that
            // decodes.
            File f = File.createTempFile("pick", ".jpg");
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
            // The next started activity of the screen is taken to be its picker request; it is
            // answered with RESULT_OK and the file's URI as data.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
            StandIn.settle();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static boolean found(String who, String prenom) {
        // Searches recent profiles as another member. The result is true when the response text
        // contains the first name anywhere.
        return as(who, "backend/api.php?action=searchProfiles&sort=recent&page=1&q=" + prenom).contains(prenom);
    }

    /**
     * Walks one new account through registration, profile creation, editing, photo, visibility,
     * password change, sharing, greeting and deletion, checking the store after each step.
     */
    @Test
    public void myProfile() {
        // Registering, then "Créer mon profil".
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Unique local part of the address, so reruns against the same store do not collide.
        String who = "ghizlane" + System.nanoTime() % 1_000_000;
        ((EditText) reg.findViewById(R.id.email)).setText(who + "@test.ma");
        ((EditText) reg.findViewById(R.id.pass)).setText("secret123");
        ((EditText) reg.findViewById(R.id.pass2)).setText("secret123");
        reg.findViewById(R.id.submit).performClick();
        StandIn.settle();
        // Registration opens a dialog, and its positive button is what starts MyProfileActivity.
        press(DialogInterface.BUTTON_POSITIVE);
        MyProfileActivity a = started(reg, MyProfileActivity.class);
        String other = session(who);   // the same member on another device, till the account is deleted
        View r = root(a);
        tap(r, "Enregistrer mes informations");
        // With an empty first name the save is refused; the error is on the TextInputLayout two
        // parents above the EditText.
        assertEquals("Indiquez votre prénom.", String.valueOf(((TextInputLayout) field(r, "Prénom").getParent().getParent()).getError()));
        field(r, "Prénom").setText("Ghizlane");
        field(r, "Âge").setText("27");
        tap(r, "Enregistrer mes informations");
        // First name and age alone still create no profile row while city and gender are missing.
        assertNull(B.store.profileOf(uid(who)));
        // City and gender are picked from list dialogs opened by clicking the field, not typed.
        field(r, "Ville").performClick();
        choose("Fès");
        field(r, "Je suis").performClick();
        choose("Femme");
        tap(r, "Enregistrer mes informations");
        JsonObject p = B.store.profileOf(uid(who));
        assertEquals("Fès", Store.str(p, "ville"));
        // A saved profile is stored as validated (1) right away, which lets the search on the next
        // line find it.
        assertEquals(1, Store.num(p, "validated"));
        // Searched by another account over HTTP, so this checks what other members see rather than
        // what the app shows.
        assertTrue(found("amina", "Ghizlane"));

        r = root(a);
        field(r, "Profession").setText("Architecte");
        tap(r, "Enregistrer mes informations");
        assertEquals("Architecte", Store.str(B.store.profileOf(uid(who)), "profession"));

        tap(root(a), "Photo principale");
        pick(a);
        // The chosen picture is stored under the uploads/photos/ path on the profile row.
        assertTrue(Store.str(p, "photo").startsWith("uploads/photos/"));
        assertTrue(texts(root(a)).contains("1 photo(s)"));

        ((CompoundButton) find(root(a), "Profil visible")).performClick();
        StandIn.settle();
        // Switching "Profil visible" off stores visible = 0, and the next line checks that search
        // no longer returns the profile.
        assertEquals(0, Store.num(p, "visible"));
        assertFalse(found("amina", "Ghizlane"));

        r = root(a);
        field(r, "Mot de passe actuel").setText("mauvais1");
        field(r, "Nouveau").setText("nouveau99");
        field(r, "Confirmer le nouveau").setText("nouveau99");
        tap(r, "Changer mon mot de passe");
        // A wrong current password leaves the stored password unchanged.
        assertEquals("secret123", Store.str(B.store.user(uid(who)), "password"));
        // The new and confirmation fields keep their text from the refused attempt, so only the
        // current password is retyped.
        field(r, "Mot de passe actuel").setText("secret123");
        tap(r, "Changer mon mot de passe");
        assertEquals("nouveau99", Store.str(B.store.user(uid(who)), "password"));

        tap(root(a), "Partager mon profil");
        // Sharing goes through a chooser; the real share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text links to the public profile page by the profile's id, not the user id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("profil.php?id=" + Store.num(p, "id")));

        // The home screen greets the new profile.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.settle();
        // The home screen's greeting uses the first name just saved.
        assertTrue(texts(root(m)).contains("Salam Ghizlane"));

        tap(root(a), "Supprimer mon compte");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Supprimer définitivement mon compte ?"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the deletion signs the app out, removes the user row and closes the screen.
        assertFalse(Session.get().isLoggedIn());
        assertNull(B.store.find("users", "email", who + "@test.ma"));
        assertTrue(a.isFinishing());
        // Registers a new account with no profile, so the deleted account's id is reused.
        member("");   // the next account takes the deleted one's id
        // The old second-device cookie must now get a reply containing "login" instead of data for
        // whichever account holds that id.
        assertTrue(with(other, "backend/api.php?action=getUnreadCounts").contains("\"login\""));
    }

    @Test
    public void prompts() {
        // A member with no profile is enough for the saved answers screen.
        member("");
        MemberToolsActivity a = fromMenu("Mes réponses", MemberToolsActivity.class);
        field(root(a), "Votre réponse").setText("Une balade à la mer en famille");
        tap(root(a), "Enregistrer mes réponses");
        // Reopened from the menu as a new activity, so the answer shown must come back from the
        // server.
        a = fromMenu("Mes réponses", MemberToolsActivity.class);
        assertEquals("Une balade à la mer en famille", field(root(a), "Votre réponse").getText().toString());
    }

    @Test
    public void notifs() {
        member("");
        MemberToolsActivity a = fromMenu("Préférences notifs", MemberToolsActivity.class);
        ((CompoundButton) find(root(a), "Visites de mon profil")).performClick();
        StandIn.settle();
        a = fromMenu("Préférences notifs", MemberToolsActivity.class);
        // The switched-off type stays off after reopening, while another type keeps its default
        // on.
        assertFalse(((CompoundButton) find(root(a), "Visites de mon profil")).isChecked());
        assertTrue(((CompoundButton) find(root(a), "Nouveaux messages")).isChecked());
    }

    @Test
    public void verify() {
        String who = member("Hind");
        MemberToolsActivity a = fromMenu("Vérifier mon profil", MemberToolsActivity.class);
        // A new member starts as unverified.
        assertTrue(texts(root(a)).contains("non vérifié"));
        tap(root(a), "Vérifier ma CIN");
        // Sending with no images creates no verifications row.
        tap(root(a), "Envoyer pour vérification");
        assertNull(B.store.find("verifications", "user_id", uid(who)));
        for (String part : new String[]{"Recto de la CIN", "Selfie de vérification"}) {
            tap(root(a), part);
            // Each part first asks for a source; the gallery entry then starts the picker that
            // pick answers.
            choose("🖼 Galerie");
            pick(a);
        }
        tap(root(a), "Envoyer pour vérification");
        JsonObject v = B.store.find("verifications", "user_id", uid(who));
        // Only the front side and the selfie were given, so the back side is stored as an empty
        // string while the selfie path is not empty.
        assertEquals("", Store.str(v, "verso"));
        assertFalse(Store.str(v, "selfie").isEmpty());
        // After sending, the screen shows the request as pending.
        assertTrue(texts(root(a)).contains("en cours de vérification"));
    }

    @Test
    public void wali() {
        String who = member("");
        MemberToolsActivity a = fromMenu("Mon wali", MemberToolsActivity.class);
        field(root(a), "Nom du wali").setText("Ahmed Alaoui");
        field(root(a), "Lien avec vous").setText("Père");
        field(root(a), "Numéro WhatsApp").setText("0612345678");
        tap(root(a), "Enregistrer mon wali");
        // The saved wali is shown as relation, a middle dot, then the number.
        assertTrue(texts(root(a)).contains("Père · 0612345678"));
        tap(root(a), "Retirer mon wali");
        // Removing the wali deletes its row and its card from the screen.
        assertNull(B.store.find("walis", "user_id", uid(who)));
        assertFalse(texts(root(a)).contains("👳 Ahmed"));
    }

    @Test
    public void blocked() {
        member("Leila");
        // Opens profile 1 of the backend's data directly by id.
        ProfileDetailActivity d = Robolectric.buildActivity(ProfileDetailActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ProfileDetailActivity.class).putExtra("profile_id", 1)).setup().get();
        StandIn.settle();
        d.findViewById(R.id.btn_block).performClick();
        // Blocking is confirmed through the dialog's positive button.
        press(DialogInterface.BUTTON_POSITIVE);
        MemberToolsActivity a = fromMenu("Membres bloqués", MemberToolsActivity.class);
        assertTrue(texts(root(a)).contains("Amina"));
        tap(root(a), "Débloquer");
        // Unblocking the only blocked member leaves the empty-list text.
        assertTrue(texts(root(a)).contains("Aucun membre bloqué."));
    }

    @Test
    public void gallery() {
        // Two members are made; the last one made (sara) is the one the app is signed in as, while
        // rim acts over HTTP.
        String rim = member("Rim"), sara = member("Sara");
        int pid = Store.num(B.store.profileOf(uid(sara)), "id");
        MemberToolsActivity a = fromMenu("Mes photos privées", MemberToolsActivity.class);
        // Two photos added, then the first "Supprimer" found is tapped, so exactly one row should
        // remain for this member.
        for (int i = 0; i < 2; i++) { tap(root(a), "Ajouter des photos"); pick(a); }
        tap(root(a), "Supprimer");
        JsonObject g = B.store.find("gallery", "user_id", uid(sara));
        assertEquals(1, B.store.table("gallery").asList().stream().filter(e -> Store.num(e.getAsJsonObject(), "user_id") == uid(sara)).count());
        String path = Store.str(g, "path");

        // rim asks for access, but the photo path stays out of the profile page until the owner
        // grants it.
        as(rim, "backend/api.php?action=requestPrivateAccess&owner_profile=" + pid);
        assertFalse(as(rim, "profil.php?id=" + pid).contains(path));
        a = fromMenu("Mes photos privées", MemberToolsActivity.class);
        tap(root(a), "Accorder l'accès");
        // Granting from the owner's screen shows the access state, and the page rim sees now
        // contains the photo path.
        assertTrue(texts(root(a)).contains("Accès accordé"));
        assertTrue(as(rim, "profil.php?id=" + pid).contains(path));
    }
}
