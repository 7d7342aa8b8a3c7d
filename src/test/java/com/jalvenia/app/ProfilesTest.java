/*
 * Robolectric tests of browsing and account lists: search with paging, sorting and filters,
 * favourites, the daily crush and the swipe deck, the likes, visits and intentions lists,
 * notifications, packs, testimonials, and the Filters and Profile models. Members and their
 * gestures are written straight into B.store under its lock, so no HTTP signup is needed. The
 * static StandIn helpers signIn, click, text, find and follow do the UI work. Screens are reached
 * through MainActivity tabs, and each tab's fragment is looked up by the tag "tab" plus the tab
 * id.
 */
package com.jalvenia.app;

import static com.jalvenia.app.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenia.app.data.Filters;
import com.jalvenia.app.model.Profile;
import com.jalvenia.app.ui.*;
import com.jalvenia.stub.Backend;
import com.jalvenia.stub.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

/** Recherche, favoris, swipe, listes du compte, notifications, packs et témoignages. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    static final Backend B = StandIn.backend();

    /** A member with a profile, straight in the store; gives the user id. */
    static int member(String name, int age, String ville, String genre) {
        synchronized (B.store) {
            // Base user with a password and an empty favorites array.
            JsonObject u = JsonParser.parseString("{\"password\":\"secret123\",\"favorites\":[]}").getAsJsonObject();
            u.addProperty("email", name.toLowerCase() + System.nanoTime() + "@test.ma");
            // last_seen is set to now for the new account.
            u.addProperty("last_seen", Store.now());
            int id = Store.num(B.store.insert("users", u), "id");
            // Profile starts with an empty photo and verified, already validated and visible, so
            // searches can return it.
            JsonObject p = JsonParser.parseString("{\"photo\":\"\",\"verified\":\"\",\"validated\":1,\"visible\":1}").getAsJsonObject();
            p.addProperty("user_id", id); p.addProperty("prenom", name); p.addProperty("age", age);
            p.addProperty("ville", ville); p.addProperty("genre", genre); p.addProperty("created_at", Store.now());
            B.store.insert("profiles", p);
            return id;
        }
    }

    static int pid(int uid) { return Store.num(B.store.profileOf(uid), "id"); }

    /** Another member's gesture (like, visit, intention…) towards a profile. */
    static int gesture(String table, int from, int toProfile) {
        // A pending row from one user to a profile in the given table, made under the store lock;
        // its id is returned.
        synchronized (B.store) {
            JsonObject g = new JsonObject();
            g.addProperty("from_user", from); g.addProperty("to_profile", toProfile);
            g.addProperty("status", "pending"); g.addProperty("created_at", Store.now());
            return Store.num(B.store.insert(table, g), "id");
        }
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The list item showing that text. */
    static View item(View root, String text) {
        View v = text(root, text);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static MainActivity main(int tab) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.selectTab(tab);
        StandIn.settle();
        return m;
    }

    static String str(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static View tab(MainActivity m, int id) {
        // Tab fragments are tagged "tab" followed by the tab's id.
        return m.getSupportFragmentManager().findFragmentByTag("tab" + id).getView();
    }

    static void type(View field, String s) {
        ((TextView) field).setText(s);
        // Advances the main looper clock by 500 ms before settling, so work posted with a delay of
        // up to that length runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        StandIn.settle();
    }

    @Test
    public void searchPagesSortFilters() {
        String tag = "Zed" + System.nanoTime() % 100000;
        // Thirteen members named tag+'a' to tag+'m', aged 20 to 32. Only the sixth (tag+'f', age
        // 25) lives in Tanger.
        for (int i = 0; i < 13; i++) member(tag + (char) ('a' + i), 20 + i, i == 5 ? "Tanger" : "Rabat", "Homme");
        View v = tab(main(R.id.nav_profiles), R.id.nav_profiles);
        RecyclerView list = v.findViewById(R.id.list);
        type(v.findViewById(R.id.search), tag);
        assertEquals("13 profils", str(v, R.id.count));
        // The first page holds 12 of the 13 results; scrolling to the end loads the 13th.
        assertEquals(12, list.getAdapter().getItemCount());
        // The default sort puts the last one made first (tag+'m', 32).
        assertEquals(tag + "m, 32", str(list.getChildAt(0), R.id.name));
        list.scrollBy(0, 100000);
        StandIn.settle();
        assertEquals(13, list.getAdapter().getItemCount());

        v.findViewById(R.id.btn_sort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 3 is "Âge croissant", which brings the youngest (tag+'a', 20) to the top.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().getItem(3));
        StandIn.settle();
        assertEquals("Âge croissant", str(v, R.id.btn_sort));
        assertEquals(tag + "a, 20", str(list.getChildAt(0), R.id.name));

        v.findViewById(R.id.btn_filters).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Chip tanger = find(sheet, Chip.class, "Tanger");
        int plain = tanger.getChipBackgroundColor().getColorForState(tanger.getDrawableState(), 0);
        tanger.performClick();
        // Selecting a chip changes its background colour.
        assertNotEquals(plain, tanger.getChipBackgroundColor().getColorForState(tanger.getDrawableState(), 0));
        find(sheet, TextInputLayout.class, null).getEditText().setText("25"); // Âge min
        click(sheet, "Appliquer (2)");
        assertEquals("Filtres (2)", str(v, R.id.btn_filters));
        // Tanger with a minimum age of 25 leaves one profile: only tag+'f' is in Tanger, and it is
        // exactly 25.
        assertEquals(1, list.getAdapter().getItemCount());
        v.findViewById(R.id.btn_filters).performClick();
        sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(sheet, "Réinitialiser");
        // Reset clears both criteria, and applying brings back all 13.
        click(sheet, "Appliquer");
        assertEquals("13 profils", str(v, R.id.count));

        type(v.findViewById(R.id.search), tag + "zz");
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty).getVisibility());
        assertEquals("Aucun profil ne correspond à vos critères.", str(v, R.id.empty_text));
        // A search with no result shows the empty text without a retry button, unlike an error.
        assertEquals(View.GONE, v.findViewById(R.id.btn_retry).getVisibility());
    }

    @Test
    public void favouritesFollowHearts() {
        String name = "Fav" + System.nanoTime() % 100000;
        member(name, 30, "Rabat", "Femme");
        signIn(member("Hamza", 33, "Rabat", "Homme"));
        MainActivity m = main(R.id.nav_account);
        click(tab(m, R.id.nav_account), "❤️ Mes favoris");
        // The favourites screen stays open; the heart tapped later in search must update it
        // without reopening.
        HostActivity favs = follow(HostActivity.class);
        assertNotNull(text(root(favs), "Aucun favori pour le moment."));

        m.selectTab(R.id.nav_profiles);
        View v = tab(m, R.id.nav_profiles);
        type(v.findViewById(R.id.search), name);
        View heart = ((RecyclerView) v.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.fav);
        heart.performClick();
        StandIn.settle();
        assertEquals("Retirer des favoris", heart.getContentDescription().toString());
        RecyclerView grid = find(root(favs), RecyclerView.class, null);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertNull(text(root(favs), "Aucun favori"));

        item(root(favs), name).performClick();
        ProfileDetailActivity d = follow(ProfileDetailActivity.class);
        // Removing the favourite from the detail screen must update both the open favourites grid
        // and the heart in the search list.
        click(d.findViewById(R.id.btn_fav), "Favori");
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, text(root(favs), "Aucun favori").getVisibility());
        assertEquals("Ajouter aux favoris", heart.getContentDescription().toString());
    }

    @Test
    public void dailyCrushAndDiscover() {
        int me = member("Rim", 29, "Fès", "Femme");
        signIn(me);
        MainActivity m = main(R.id.nav_home);
        TextView crush = text(tab(m, R.id.nav_home), "✨ Votre profil du jour");
        // The crush card's second line starts with the first name followed by a comma.
        String who = crush.getText().toString().split("\n")[1].split(",")[0];
        ((View) crush.getParent().getParent()).performClick();
        SwipeActivity daily = follow(SwipeActivity.class);
        assertNotNull(text(root(daily), who + ","));
        click(root(daily), "💚 J'aime");
        // Liking from the daily screen stores a like pointing at the shown profile.
        int liked = Store.num(B.store.find("likes", "from_user", me), "to_profile");
        assertEquals(who, Store.str(B.store.profile(liked), "prenom"));
        assertNotNull(text(root(daily), "Vous avez vu tous les profils correspondants 🌙"));

        String last = "Swi" + System.nanoTime() % 100000;
        member(last, 31, "Fès", "Homme");
        m.selectTab(R.id.nav_account);
        StandIn.settle();
        click(tab(m, R.id.nav_account), "🔥 Découvrir (swipe)");
        SwipeActivity deck = follow(SwipeActivity.class);
        ((View) text(root(deck), last + ",").getParent()).performClick();
        assertEquals(Store.num(B.store.find("profiles", "prenom", last), "id"),
                ((Profile) follow(ProfileDetailActivity.class).getIntent().getSerializableExtra("profile")).id);
        click(root(deck), "✕ Passer");
        assertNull(text(root(deck), last + ","));
        // Passes up to 300 times until the deck is exhausted.
        for (int i = 0; i < 300 && text(root(deck), "✕ Passer") != null; i++) click(root(deck), "✕ Passer");
        assertNotNull(text(root(deck), "Vous avez vu tous les profils correspondants 🌙"));

        // Deleting the member's profile checks that the daily crush asks for a profile first.
        synchronized (B.store) { B.store.delete("profiles", "user_id", me); }   // an account without a profile
        click(tab(m, R.id.nav_account), "💌 Crush du jour");
        assertNotNull(text(root(follow(SwipeActivity.class)), "Créez d'abord votre profil"));
    }

    @Test
    public void accountListsShowActivity() {
        int me = member("Leila", 27, "Oujda", "Femme"), liker = member("Anouar", 30, "Oujda", "Homme"),
                visitor = member("Bilal", 34, "Rabat", "Homme"), suitor = member("Chakib", 31, "Salé", "Homme");
        gesture("likes", liker, pid(me));
        gesture("visits", visitor, pid(me));
        int intent = gesture("intentions", suitor, pid(me));
        MainActivity m = main(R.id.nav_account);
        HostActivity.openList(m, "likes");
        // Before signIn, the likes list asks the visitor to log in.
        assertNotNull(text(root(follow(HostActivity.class)), "Connectez-vous pour accéder à cet espace."));

        signIn(me);
        // The member likes the liker back, before the Compatibilités list is checked.
        gesture("likes", me, pid(liker));
        m.selectTab(R.id.nav_home);
        m.selectTab(R.id.nav_account); // shown again: the member menu
        StandIn.settle();
        View acc = tab(m, R.id.nav_account);
        click(acc, "💚 Qui m'a aimé");
        View likes = item(root(follow(HostActivity.class)), "Anouar");
        // The subtitle joins the gesture with the liker's age and city.
        assertEquals("💚 a aimé votre profil · 30 ans, Oujda", str(likes, R.id.subtitle));
        likes.performClick();
        assertEquals(pid(liker), follow(ProfileDetailActivity.class).getIntent().getIntExtra("profile_id", 0));
        click(acc, "👁️ Mes visiteurs");
        assertNotNull(text(root(follow(HostActivity.class)), "Bilal"));
        click(acc, "✨ Compatibilités");
        assertNotNull(text(root(follow(HostActivity.class)), "Anouar"));

        click(acc, "💍 Intentions");
        View list = root(follow(HostActivity.class));
        click(item(list, "Chakib"), "Accepter");
        assertEquals("accepted", Store.str(B.store.byId("intentions", intent), "status"));
        // Accepting an intention sets its status and sends the suitor a notification.
        assertEquals("💍 Intention acceptée", Store.str(B.store.find("notifications", "user_id", suitor), "title"));
        assertNull(text(item(list, "Chakib"), "Accepter"));
        // The Accept button gives way to the accepted label.
        assertNotNull(text(list, "✅ Intention acceptée"));

        click(acc, "🎫 Mon abonnement");
        item(root(follow(HostActivity.class)), "Compte gratuit").performClick();
        // The free-account item opens the packs list.
        assertEquals("packs", follow(HostActivity.class).getIntent().getStringExtra("kind"));
    }

    @Test
    public void notificationsOpenAndRead() {
        int me = member("Sofia", 26, "Rabat", "Femme"), other = member("Yassine", 30, "Rabat", "Homme");
        B.store.notify(me, "💚 Nouveau « J'aime »", "Yassine aime votre profil.", "profil.php?id=" + pid(other));
        B.store.notify(me, "✅ Demande acceptée", "Écrivez-lui !", "messages.php?c=77");
        signIn(me);
        MainActivity m = main(R.id.nav_home);
        // Two unread notifications give a badge count of 2.
        assertEquals(2, m.notifCount());
        ((View) text(tab(m, R.id.nav_home), "🔔").getParent()).performClick();
        StandIn.settle();
        HostActivity n = follow(HostActivity.class);
        // Items still show bold, as unread at load time, even though opening the list has marked
        // all the member's rows read.
        assertEquals(android.graphics.Typeface.BOLD, text(root(n), "✅ Demande acceptée").getTypeface().getStyle());
        for (Object o : B.store.table("notifications"))
            if (Store.num((JsonObject) o, "user_id") == me) assertEquals(1, Store.num((JsonObject) o, "read"));
        item(root(n), "💚 Nouveau").performClick();
        assertEquals(pid(other), follow(ProfileDetailActivity.class).getIntent().getIntExtra("profile_id", 0));
        item(root(n), "✅ Demande").performClick();
        // A messages.php?c=77 link opens the chat with request id 77.
        assertEquals(77, follow(ChatActivity.class).getIntent().getIntExtra("request_id", 0));
        m.refreshBadges();
        StandIn.settle();
        // After the refresh the badge reflects the rows read on the server.
        assertEquals(0, m.notifCount());
    }

    @Test
    public void packsAndTestimonials() {
        MainActivity m = main(R.id.nav_account);
        View acc = tab(m, R.id.nav_account);
        click(acc, "⭐ Nos packs");
        HostActivity packs = follow(HostActivity.class);
        assertNotNull(text(root(packs), "349 MAD"));
        // The promo code goes into the first text field on the packs screen.
        find(root(packs), TextInputLayout.class, null).getEditText().setText("RAMADAN");
        View card = text(root(packs), "Premium");
        while (card.findViewById(R.id.choose) == null) card = (View) card.getParent();
        card.findViewById(R.id.choose).performClick();
        Intent web = shadowOf(packs).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Choosing opens payment in a WebActivity, with the pack number and promo code in the URL.
        assertTrue(web.getStringExtra("url").contains("/paiement.php?pack=2&promo=RAMADAN"));

        click(acc, "💍 Témoignages");
        HostActivity t = follow(HostActivity.class);
        assertNotNull(text(root(t), "« Nous nous sommes rencontrés ici"));
        find(root(t), TextInputLayout.class, null).getEditText().setText("Mariés grâce à Maktoub !");
        click(root(t), "Envoyer mon témoignage");
        // Sending while signed out shows a login message instead of the testimonial.
        assertNotNull(text(root(t), "Connectez-vous pour faire cette action."));
        signIn(member("Imane", 30, "Meknès", "Femme"));
        click(root(t), "Envoyer mon témoignage");
        assertNotNull(text(root(t), "« Mariés grâce à Maktoub ! »"));
        // The posted testimonial is shown quoted and signed with first name and city.
        assertNotNull(text(root(t), "— Imane, Meknès"));
    }

    @Test
    public void filtersQueryAndCount() {
        Filters f = new Filters();
        // An empty Filters still sends the default sort and the page.
        assertEquals("{sort=recent, page=1}", f.toQuery(1).toString());
        f.q = "Amina"; f.ville = "Rabat"; f.enfants = "Sans enfant"; f.ageMin = 17; f.ageMax = 40; f.online = true; f.hasPhoto = true;
        // ageMin 17 is left out of the query, and ageMax and the rest follow in the map's
        // insertion order.
        assertEquals("{q=Amina, sort=recent, ville=Rabat, enfants=Sans enfant, age_max=40, online=1, has_photo=1, page=3}",
                f.toQuery(3).toString());
        // An out-of-range bound still counts as a criterion; the search text does not.
        assertEquals(6, f.activeCount());
    }

    @Test
    public void profileFromJson() {
        // Loose JSON: the id has spaces, the age is fractional, langues contains a non-string
        // entry, and pays and situation are not strings.
        Profile p = Profile.from(JsonParser.parseString("{\"id\":\" 12 \",\"age\":\"28.5\","
                + "\"photo\":\"\",\"verified\":\"0\",\"presence\":\"now\",\"langues\":[\"Arabe\",{},\"Français\"],"
                + "\"pays\":null,\"situation\":{}}").getAsJsonObject());
        assertEquals(12, p.id);
        // A fractional age string gives 0.
        assertEquals(0, p.age);
        // An empty photo string becomes null.
        assertNull(p.photo);
        assertFalse(p.isVerified());
        assertEquals("🟢 En ligne", p.presenceLabel());
        // Non-string entries in langues are dropped.
        assertEquals("[Arabe, Français]", p.langues.toString());
        assertEquals("", p.situation);
        // verified "0" counts as not verified, while "pending" counts as verified.
        assertTrue(Profile.from(JsonParser.parseString("{\"verified\":\"pending\"}").getAsJsonObject()).isVerified());
    }
}
