/*
 * Robolectric tests that drive the community tab of MainActivity against the StandIn backend,
 * whose store they read and change directly. Each test starts from open, or signs in by itself,
 * which resets Social, signs a user in, builds the activity and finds the tab's RecyclerView. The
 * helpers scroll to adapter positions, find views by class and text prefix, pick popup-menu items,
 * confirm dialogs and follow started intents. Position 0 of the list is the header (composer chip,
 * filters, story bar) and the last position is a status footer, so posts sit between them. Each UI
 * action is followed by settle before its effects are asserted.
 */
package com.jalvenia.app;

import static com.jalvenia.app.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.*;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Social;
import com.jalvenia.app.ui.*;
import com.jalvenia.stub.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.io.*;
import java.time.Duration;
import java.util.*;

/** L'onglet Communauté sur le stand-in : fil, publications, commentaires, composeur, stories. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * One backend handle for the whole class. Its store is also used by the app under test, so
     * writes from the test thread go inside synchronized (B.store), as in addPost and the removal
     * in the feed test.
     */
    static final Backend B = StandIn.backend();
    MainActivity main;
    RecyclerView list;

    void open(String who) {
        // Social is reset before signing in, so each test begins from freshly reset Social state
        // rather than what the previous test left.
        Social.reset();
        StandIn.signIn(who + "@test.ma", "secret123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(R.id.nav_community);
        settle();
        // The tab's fragment is found by the tag "tab" plus the menu id. The lookup needs the
        // settle above, so that the fragment and its view exist.
        list = find(main.getSupportFragmentManager().findFragmentByTag("tab" + R.id.nav_community).getView(),
                RecyclerView.class, null);
    }

    /** The views of that class (whose text starts so, when given) under the root. */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> all(View root, Class<T> cls, String text, List<T> into) {
        // Matches the root itself first, then recurses depth first, so parents come before their
        // children in the list. Because txt gives "" for non-TextViews, a non-empty text prefix
        // can only match TextViews.
        if (cls.isInstance(root) && (text == null || txt(root).startsWith(text))) into.add((T) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), cls, text, into);
        return into;
    }

    /**
     * A null view is not a TextView, so a missing view also gives "" instead of throwing.
     */
    static String txt(View v) { return v instanceof TextView ? ((TextView) v).getText().toString() : ""; }

    /**
     * When the id is not under v, findViewById returns null and the result is "".
     */
    static String text(View v, int id) { return txt(v.findViewById(id)); }

    View row(int pos) {
        // findViewHolderForAdapterPosition only finds holders that are laid out, so the list
        // scrolls there and settles first. Without this, positions off screen would give a null
        // holder.
        list.scrollToPosition(pos);
        settle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    int count() { return list.getAdapter().getItemCount(); }

    /**
     * The footer's first TextView holds its status: the error and retry message, or the
     * end-of-feed line.
     */
    TextView footer() { return find(row(count() - 1), TextView.class, null); }

    View post(String content) {
        // Only positions 1 to count() - 2 are scanned, which skips the header and the footer. The
        // match must be the whole text, and the method returns null when no post has it.
        for (int i = 1; i < count() - 1; i++) if (text(row(i), R.id.text).equals(content)) return row(i);
        return null;
    }

    /** Opens the post's menu and picks an item. */
    static void menu(View post, int item) {
        post.findViewById(R.id.menu).performClick();
        pick(item);
    }

    /** Picks an item of the latest popup menu. */
    static void pick(int item) {
        // Uses the most recently shown popup, so the click that opens it must come just before.
        // The item argument is a menu item id passed to findItem.
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        settle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The next started activity of that class (or action). */
    static Intent started(Activity a, String what) {
        // Started intents are consumed in order, and the ones that do not match are dropped for
        // good. An explicit intent matches by class name and an implicit one by its action.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (what.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())) return i;
        return null;
    }

    static JsonObject addPost(String content) {
        // Gson's lenient parser accepts the unquoted keys and single quotes. content is spliced in
        // raw, so it must not contain a single quote.
        JsonObject p = JsonParser.parseString("{user_id:1,category:annonce,content:'" + content + "'}").getAsJsonObject();
        synchronized (B.store) { return B.store.insert("posts", p); }
    }

    /**
     * The most recently appended row of the table. An empty table makes get(-1) throw.
     */
    static JsonObject last(String table) { return B.store.table(table).get(B.store.table(table).size() - 1).getAsJsonObject(); }

    /** Gives the picked pictures their type. */
    public static class Pics extends ContentProvider {
        /**
         * The provider only answers getType, so the resolver reports image/jpeg for the picked
         * URI. Queries and writes return null or 0.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return "image/jpeg"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A picker's answer: a JPEG picture. */
    Intent picture() {
        // Registers the provider under the authority "pics", the host of the URI below.
        Robolectric.setupContentProvider(Pics.class, "pics");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 60×40 bitmap is compressed as JPEG at quality 90, so the picked file is a real
        // decodable image.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        Uri uri = Uri.parse("content://pics/p.jpg");
        // The supplier builds a new stream on each call, so the app can open the URI more than
        // once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(out.toByteArray()));
        return new Intent().setData(uri);
    }

    @Test
    public void feedFiltersPagesRefreshesAndRetries() {
        // Eleven posts are stored before the first load, one more than a page holds.
        for (int i = 1; i <= 11; i++) addPost("Annonce " + i);
        open("amina");
        // A broken row makes the server fail: the error footer retries.
        JsonObject bad = addPost("x");
        // A string where the poll belongs makes the next feed request fail on the server side.
        bad.addProperty("poll", "x");
        // The 📢 chip in the header reloads the feed with that category, and this reload hits the
        // broken row.
        find(row(0), View.class, "📢").performClick();
        settle();
        assertEquals("Impossible de charger le fil. Touchez pour réessayer.", txt(footer()));
        // With the bad row gone, tapping the footer must reload the feed successfully.
        synchronized (B.store) { B.store.table("posts").remove(bad); }
        footer().performClick();
        settle();
        // 12 = header + 10 posts + footer, so a page holds ten posts, newest first ("Annonce 11"
        // at row 1).
        assertEquals(12, count());
        assertEquals("Annonce 11", text(row(1), R.id.text));
        assertEquals("📢 Annonce", text(row(1), R.id.badges));
        // Scrolling far past the end loads the next page: 13 = header + all 11 posts + footer, and
        // the footer then reports the end.
        list.scrollBy(0, 20000);
        settle();
        assertEquals(13, count());
        assertEquals("— Vous avez tout vu —", txt(footer()));
        // Touching the tab again reloads the first page.
        addPost("Nouvelle annonce");
        main.selectTab(R.id.nav_community);
        settle();
        // Back to header + 10 + footer, with the post added last now on top.
        assertEquals(12, count());
        assertEquals("Nouvelle annonce", text(row(1), R.id.text));
    }

    @Test
    public void reactShareVoteReportProfileEditAndDelete() {
        open("amina");
        View q = post("Avant le mariage, qu'est-ce qui compte le plus pour vous ?");
        q.findViewById(R.id.react).performClick();
        // Menu item 1 of the reaction popup is Love.
        pick(1);
        assertEquals("❤️ Love", text(q, R.id.react));
        q.findViewById(R.id.share).performClick();
        settle();
        // The total of 3 shares includes the one just made.
        assertEquals("1 réactions · 0 commentaires · 3 partages", text(q, R.id.stats));
        ViewGroup poll = q.findViewById(R.id.poll);
        // Voting for the first option: 1 of 3 votes is 33.3 % and 2 of 3 is 66.7 %, shown rounded
        // as 33 % and 67 %. The third child is the vote total.
        poll.getChildAt(0).performClick();
        settle();
        assertEquals("✅ La religion   33 %", txt(poll.getChildAt(0)));
        assertEquals("Le caractère   67 %", txt(poll.getChildAt(1)));
        assertEquals("3 votes", txt(poll.getChildAt(2)));
        // Item 3 reports the post, and the report row refers to post 1.
        menu(q, 3);
        assertEquals(1, Store.num(last("post_reports"), "post_id"));
        // Item 4 opens the author's profile, id 2.
        menu(q, 4);
        assertEquals(2, started(main, ProfileDetailActivity.class.getName()).getIntExtra("profile_id", 0));
        // My own post.
        View mine = post("Soyez sincères dès le premier message 🌙");
        String edited = "Soyez sincères 🌙";
        // Item 1 edits the post. The dialog's only EditText takes the new text.
        menu(mine, 1);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText(edited);
        confirm();
        assertEquals(edited, text(mine, R.id.text));
        // The edit is checked in the store as well as on screen; this post is id 2.
        assertEquals(edited, Store.str(B.store.byId("posts", 2), "content"));
        // Item 2 deletes the post after confirmation, and the post is no longer in the list.
        menu(mine, 2);
        confirm();
        assertNull(post(edited));
    }

    @Test
    public void commentsRepliesAndCount() {
        open("youssef");
        View p = post("Salam à tous ! Comment trouvez-vous la communauté ?");
        p.findViewById(R.id.comment).performClick();
        settle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The comment sheet's ScrollView holds one container whose children are the comment rows.
        ViewGroup comments = (ViewGroup) find(sheet, ScrollView.class, null).getChildAt(0);
        // Tapping Répondre on the existing comment makes the next send a reply to it.
        find(sheet, View.class, "↩ Répondre").performClick();
        EditText input = find(sheet, EditText.class, null);
        input.setText("Amine 🤲");
        find(sheet, ImageButton.class, null).performClick();
        settle();
        // This second send is asserted below as a top-level comment, so the reply target is not
        // kept after a send.
        input.setText("Merci à vous");
        find(sheet, ImageButton.class, null).performClick();
        settle();
        // The reply sits indented under its parent, the new comment after them.
        assertEquals(3, comments.getChildCount());
        View reply = comments.getChildAt(1), added = comments.getChildAt(2);
        assertTrue(reply.getPaddingLeft() > 0 && find(reply, View.class, "Amine") != null);
        assertTrue(added.getPaddingLeft() == 0 && find(added, View.class, "Merci") != null);
        assertTrue(text(p, R.id.stats).contains("3 commentaires"));
    }

    @Test
    public void composeWithCategoryPhotoAndPoll() {
        open("nadia");
        // The ✍️ chip in the header starts the composer. Its intent is kept so the result can be
        // delivered back with it.
        find(row(0), View.class, "✍️").performClick();
        Intent intent = started(main, ComposePostActivity.class.getName());
        ComposePostActivity c = Robolectric.buildActivity(ComposePostActivity.class, intent).setup().get();
        View root = c.getWindow().getDecorView();
        // 🌟 selects the testimony category, shown later as the "🌟 Témoignage" badge.
        find(root, View.class, "🌟").performClick();
        find(root, View.class, "📷 Ajouter").performClick();
        // The composer's image picker is answered with the JPEG from picture().
        shadowOf(c).receiveResult(started(c, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, picture());
        String text = "Mariés depuis un an, alhamdoulillah";
        // The EditTexts come in tree order: the post text, then the two poll options.
        List<EditText> fields = all(root, EditText.class, null, new ArrayList<>());
        fields.get(0).setText(text);
        fields.get(1).setText("Oui");
        fields.get(2).setText("Non");
        find(root, View.class, "Publier").performClick();
        settle();
        assertTrue(c.isFinishing() && shadowOf(c).getResultCode() == Activity.RESULT_OK);
        // Robolectric does not route results between activities, so the composer's OK result is
        // handed to main by hand.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        settle();
        View top = row(1);
        assertEquals(text, text(top, R.id.text));
        assertEquals("🌟 Témoignage", text(top, R.id.badges));
        assertEquals(View.VISIBLE, top.findViewById(R.id.image).getVisibility());
        // Two option rows plus the vote-total line.
        assertEquals(3, ((ViewGroup) top.findViewById(R.id.poll)).getChildCount());
    }

    /** The story bubbles of the header (rebuilt at each load). */
    ViewGroup bar() { return (ViewGroup) find(row(0), HorizontalScrollView.class, null).getChildAt(0); }

    /** The captions of the story groups, after "Ma story". */
    String labels() {
        StringBuilder s = new StringBuilder();
        // Child 0 is the user's own "Ma story" bubble and is skipped. Each other bubble is a group
        // whose second child is its caption, and the captions are joined with spaces.
        for (int i = 1; i < bar().getChildCount(); i++) s.append(" ").append(txt(((ViewGroup) bar().getChildAt(i)).getChildAt(1)));
        return s.toString().trim();
    }

    /** The story viewer: its frames run only when the test moves the clock. */
    ActivityController<StoryViewerActivity> viewer(int bubble) {
        // The bubble's position picks the group: 1 is the first group after "Ma story".
        bar().getChildAt(bubble).performClick();
        // Paused before the viewer is built, so its progress starts from a known point.
        ShadowChoreographer.setPaused(true);
        // Robolectric does not start the activity by itself, so the viewer is built from the
        // intent that main started.
        ActivityController<StoryViewerActivity> vc = Robolectric.buildActivity(StoryViewerActivity.class,
                started(main, StoryViewerActivity.class.getName())).setup();
        // A first 50 ms step lets the viewer's startup work run.
        frame(50);
        return vc;
    }

    /** The viewer goes away and its result comes back to the tab. */
    void closed(ActivityController<StoryViewerActivity> vc) {
        // The result code is read before destroy, while the activity still holds it.
        int code = shadowOf(vc.get()).getResultCode();
        vc.pause().stop().destroy();
        // Unpaused so main's own frames run again after the viewer is gone.
        ShadowChoreographer.setPaused(false);
        frame(50);
        // The viewer's own intent is passed back as the request, the same one main started.
        shadowOf(main).receiveResult(vc.getIntent(), code, null);
        settle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs everything that falls due in that time.
     */
    static void frame(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void storiesViewerSeenReactionDeleteAndUpload() {
        open("amina");
        // "Vous" is the user's own group, followed by the others.
        assertTrue(labels().startsWith("Vous Youssef Nadia"));
        ActivityController<StoryViewerActivity> vc = viewer(2);
        ViewGroup root = (ViewGroup) ((ViewGroup) vc.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bars = (ViewGroup) find(root, ProgressBar.class, null).getParent();
        // One bar per item of the group, so this group has two stories.
        assertEquals(2, bars.getChildCount());
        // An image plays 5 s, then the next one; a short tap on the left goes back.
        frame(5000);
        // After 5000 ms the first image's bar is full; the bar's range ends at 1000.
        assertEquals(1000, ((ProgressBar) bars.getChildAt(0)).getProgress());
        // A touch at x = 1, held 50 ms, is a short tap on the left edge of the tap layer.
        root.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 9, 0));
        root.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 9, 0));
        assertEquals(0, ((ProgressBar) bars.getChildAt(0)).getProgress());
        find(root, View.class, "❤️").performClick();
        assertEquals("❤️ envoyé", ShadowToast.getTextOfLatestToast());
        closed(vc);
        // The reaction is stored as a notification for user 2, the owner of the viewed story.
        assertEquals(2, Store.num(last("notifications"), "user_id"));
        // Seen stories come after the unseen ones.
        assertTrue(labels().startsWith("Vous Nadia") && labels().endsWith("Youssef"));
        vc = viewer(1);
        // Bubble 1 is the user's own group, which offers 🗑.
        find(vc.get().getWindow().getDecorView(), TextView.class, "🗑").performClick();
        // The viewer pauses while asking.
        ShadowChoreographer.setPaused(false);
        frame(50);
        confirm();
        closed(vc);
        // After deleting the user's own story, "Vous" no longer leads the bar.
        assertTrue(labels().startsWith("Nadia"));
        // A new photo story.
        bar().getChildAt(0).performClick();
        shadowOf(main).receiveResult(started(main, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, picture());
        settle();
        assertEquals("image", Store.str(last("stories"), "media_type"));
        // The uploaded story puts the user's own group back in front.
        assertTrue(labels().startsWith("Vous"));
    }

    @Test
    public void csrfFailureRetriesOnceLoginFailureDoesNot() {
        Social.reset();
        StandIn.signIn("nadia@test.ma", "secret123");
        // Primes the CSRF token for the first sign-in.
        Social.loadToken(() -> { });
        settle();
        // A new sign-in makes the cached token stale: primed again, the post is retried.
        StandIn.signIn("nadia@test.ma", "secret123");
        JsonObject[] res = new JsonObject[1];
        Map<String, String> p = Map.of("post_id", "4");
        Social.post("share", p, (r, e) -> res[0] = r);
        settle();
        // Succeeds even though the token was primed under the earlier session.
        assertTrue(Api.ok(res[0]));
        // Signed out: "login" comes back without priming (the guest page would say MYUID = 0).
        Api.get().clearCookies();
        Social.post("share", p, (r, e) -> res[0] = r);
        settle();
        assertEquals("login", Store.str(res[0], "error"));
        assertEquals(3, Social.myUid());
    }
}
