/*
 * Drives the chat screen under Robolectric against the in-process backend: the app is signed in as
 * one member, and the other side's moves are sent as raw form posts through `amina`. Each test
 * opens ChatActivity for request 1 in `open`, acts through views, dialogs and toolbar items, and
 * calls StandIn.settle after every step so the main looper and pending network calls finish before
 * anything is asserted. Assertions read flattened view texts and the backend's store `B.store`.
 * That store is shared by every test, so tests that change it put their rows back under the
 * store's lock.
 */
package com.jalvenia.app;

import static com.jalvenia.app.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.*;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.ui.ChatActivity;
import com.jalvenia.app.ui.CompatActivity;
import com.jalvenia.stub.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

/** Issue 9 : la messagerie entre Youssef (l'app) et Amina (via le stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * StandIn.backend() starts the server only on its first call, so every test in the JVM shares
     * this one store and its sessions, and rows left by one test are seen by the next.
     */
    static final Backend B = StandIn.backend();

    /**
     * Collects depth-first in pre-order, starting with v itself: a parent comes before its
     * children, and children come in index order. A get(0) on the result is therefore the first
     * match in tree order.
     */
    static <T> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    /** Taps the view showing s (or its first clickable parent). */
    static void tap(View root, String s) {
        View v = null;
        // Only the first text in tree order that contains s is kept. This matches anywhere in the
        // text, unlike StandIn.text, which needs a prefix.
        for (TextView t : all(root, TextView.class)) if (v == null && t.getText().toString().contains(s)) v = t;
        assertNotNull(s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The loop above climbs from the matching text to its nearest ancestor that has a click
        // listener, so tapping a label inside a button row clicks the row.
        v.performClick();
        StandIn.settle();
    }

    /**
     * messageIdeas relies on this still returning the last dialog after it has been dismissed,
     * since it asserts isShowing() is false on it.
     */
    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String dialogText() { return texts(dialog().getWindow().getDecorView()); }

    static void press(boolean yes) {
        // button1 is the positive button and button2 the negative, so press(true) confirms and
        // press(false) declines.
        dialog().findViewById(yes ? android.R.id.button1 : android.R.id.button2).performClick();
        StandIn.settle();
    }

    static void choose(String s) {
        ListView l = ((AlertDialog) dialog()).getListView();
        // Every item whose label starts with s is clicked, not only the first; the emoji prefixes
        // used by the tests each match a single item.
        for (int i = 0; i < l.getCount(); i++) if (l.getItemAtPosition(i).toString().startsWith(s)) l.performItemClick(null, i, i);
        StandIn.settle();
    }

    /** Lets time pass (the chat's 4 s poll). */
    static void later(int ms) {
        // idleFor moves the main looper's clock forward and runs the delayed tasks that fall due,
        // such as the poll. settle then waits for the network calls those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StandIn.settle();
    }

    /**
     * Each call consumes one recorded intent, so a second call returns the next started activity,
     * or null.
     */
    static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    static <T extends Activity> T next(Class<T> c) {
        // The activity is built from the consumed intent, so the extras the app put in it reach
        // the new screen.
        T a = Robolectric.buildActivity(c, started()).setup().get();
        StandIn.settle();
        return a;
    }

    /**
     * The other side's session cookie, kept across tests; null means that client has not signed in
     * yet.
     */
    private static String cookie;

    /** What Amina does on her side, straight on the stand-in: the action, names and values. */
    static JsonObject amina(String action, String... kv) throws Exception {
        // Setting "" before the nested login stops it from recursing again; the login reply's
        // Set-Cookie then fills the cookie at the header step below.
        if (cookie == null) { cookie = ""; amina("userLogin", "email", "amina@test.ma", "password", "secret123"); }
        String f = "";
        // kv holds name/value pairs in turn; an odd length makes kv[i + 1] throw.
        for (int i = 0; i < kv.length; i += 2) f += "&" + kv[i] + "=" + URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8);
        // Actions whose names start with "compat" go to app-features.php and all others to
        // api.php; the action travels in the query, and the values in the form body.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(B.base() + "backend/"
                + (action.startsWith("compat") ? "app-features.php" : "api.php") + "?action=" + action)).header("Cookie", cookie)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(f)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Only the "name=value" part before the first ";" is kept to send back; a reply without
        // Set-Cookie leaves the previous cookie in place.
        r.headers().firstValue("set-cookie").ifPresent(c -> cookie = c.split(";")[0]);
        // The reply must be a JSON object, or parsing throws and fails the test.
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    static String inMinutes(int m) {
        // Local time m minutes from now, to the minute. For example, m = 7 at 14:03 gives "…
        // 14:10", and 1440 gives the same time on the next day.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + m * 60_000L));
    }

    ActivityController<ChatActivity> ctl;
    ChatActivity chat;
    View root;
    EditText input;

    @Before
    public void open() {
        // Signs the app in through its own Api; StandIn.signIn throws when the backend refuses.
        StandIn.signIn("youssef@test.ma", "secret123");
        // request_id 1 is the conversation that every `amina` call below also targets.
        ctl = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("request_id", 1).putExtra("name", "Amina").putExtra("profile_id", 1)).setup();
        chat = ctl.get();
        root = chat.getWindow().getDecorView();
        input = chat.findViewById(R.id.input);
        StandIn.settle();
    }

    /**
     * Pausing and resuming makes the screen show the other side's changes without waiting for a
     * poll; the tests rely on the activity fetching again on resume.
     */
    void reload() { ctl.pause().resume(); StandIn.settle(); }

    void send(String text) { input.setText(text); chat.findViewById(R.id.send).performClick(); StandIn.settle(); }

    void menu(String title) {
        Menu m = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        // invoke() runs the item as a tap on the menu would, whether it sits on the bar or in the
        // overflow.
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).getTitle().toString().startsWith(title)) ((MenuItemImpl) m.getItem(i)).invoke();
        StandIn.settle();
    }

    /** The last message's bubble, as drawn. */
    ViewGroup bubble() { return bubble(null); }

    /** The last message's bubble, drawn in h as when a row is reused (a new row when null). */
    @SuppressWarnings("unchecked")
    ViewGroup bubble(RecyclerView.ViewHolder h) {
        RecyclerView list = chat.findViewById(R.id.messages);
        // With no holder given, a fresh row of view type 0 is made; passing an existing holder
        // rebinds it, which shows what a recycled row looks like after the data changes.
        if (h == null) h = list.getAdapter().createViewHolder(list, 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(h, list.getAdapter().getItemCount() - 1);
        return (ViewGroup) ((ViewGroup) h.itemView).getChildAt(0);
    }

    /** The slots under the header: 1 = the "found" banner, 2 = the meeting cards. */
    View slot(int i) { return ((ViewGroup) chat.findViewById(R.id.root)).getChildAt(i); }

    /**
     * Reads the newest row of a store table; an empty table throws.
     */
    static JsonObject last(String table) {
        JsonArray m = B.store.table(table);
        return m.get(m.size() - 1).getAsJsonObject();
    }

    @Test
    public void messages() throws Exception {
        send("Salam Amina, comment allez-vous ?");
        assertEquals("", input.getText().toString());
        // Sending clears the input, and the message shows without the read mark until the other
        // side fetches the conversation.
        assertTrue(texts(bubble()).startsWith("Salam Amina, comment allez-vous ?") && !texts(bubble()).contains("✓✓ Vu"));
        // Amina reads and types, then replies: each shows at the next poll.
        amina("getConversation", "request_id", "1");
        amina("chatTyping", "request_id", "1");
        later(4000);
        assertTrue(texts(bubble()).contains("✓✓ Vu"));
        assertEquals("✍️ en train d'écrire…\n", texts(chat.findViewById(R.id.status)));
        amina("sendMessage", "request_id", "1", "body", "Très bien, merci !");
        later(4000);
        assertTrue(texts(bubble()).startsWith("Très bien, merci !"));
        assertEquals("🟢 En ligne\n", texts(chat.findViewById(R.id.status)));
        bubble().performLongClick();
        choose("🌐");
        assertTrue(dialogText().contains("🌐 Traduction\n[non traduit] Très bien, merci !"));
        bubble().performLongClick();
        // The delete choice is offered only for one's own messages, so it is absent for a received
        // one.
        assertFalse(dialogText().contains("🗑"));
        choose("📋");
        assertEquals("Très bien, merci !", chat.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        File jpg = new File(chat.getCacheDir(), "pick.jpg");
        // A 60×40 JPEG is wider than it is tall, which is what the aspect check further down
        // relies on.
        try (FileOutputStream o = new FileOutputStream(jpg)) { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); }
        chat.findViewById(R.id.attach).performClick();
        // Answers the picker the app started with the file's URI, as a gallery would.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        StandIn.settle();
        assertTrue(dialogText().contains("Envoyer cette photo ?"));
        press(true);
        // The message row stores the uploaded image under a key of B.store.media.
        assertTrue(B.store.media.containsKey(Store.str(last("messages"), "image")));
        later(100);   // laid out on screen, so that Glide has the bubble's size
        RecyclerView list = chat.findViewById(R.id.messages);
        ImageView photo = all(list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView, ImageView.class).get(0);
        // Gives Glide up to 100 × 50 ms of looper time to set the drawable.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) later(50);
        // The landscape photo shows whole, not as a slice cropped to the screen's height.
        assertTrue(photo.getDrawable().getIntrinsicWidth() > photo.getDrawable().getIntrinsicHeight());
        // This row is bound while the last message is still the photo, then bound again after the
        // delete to check that a reused row shows the deleted notice.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        bubble(row);   // a row showing the photo, reused once it is deleted
        ((View) photo.getParent()).performLongClick();
        choose("🗑");
        press(true);   // the photo had no text
        assertEquals(View.VISIBLE, text(bubble(row), "🚫 Message supprimé").getVisibility());

        // The permission is granted beforehand, so the mic click starts recording without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.mic).performClick();
        // The bytes written to voice.m4a are what the upload carries; their length is checked
        // against the stored audio below.
        Files.write(new File(chat.getCacheDir(), "voice.m4a").toPath(), new byte[4000]);
        // Real time, not looper time, has to pass between the two mic clicks.
        Thread.sleep(1100);
        chat.findViewById(R.id.mic).performClick();
        StandIn.settle();
        assertTrue(texts(bubble()).startsWith("▶️ Message vocal"));
        assertEquals(4000, B.store.media.get(Store.str(last("messages"), "audio")).length);
        bubble().performLongClick();
        choose("🗑");
        press(true);
        assertTrue(texts(bubble()).startsWith("🚫 Message supprimé"));
        // Deleting keeps the row and sets its deleted flag to 1.
        assertEquals(1, Store.num(last("messages"), "deleted"));
    }

    @Test
    public void freePlanCap() {
        // The store is locked as the server's handler locks it while running an action. request_id
        // 0 keeps these 20 rows away from conversation 1 and lets the cleanup below remove them.
        synchronized (B.store) {   // Youssef already sent his 20 messages of the day
            for (int i = 0; i < 20; i++) B.store.insert("messages", JsonParser.parseString(
                    "{\"from_user\":2,\"request_id\":0,\"created_at\":\"" + Store.now() + "\"}").getAsJsonObject());
        }
        send("Encore un mot");
        tap(root, "🔒 Limite de 20 messages par jour atteinte");
        // Tapping the limit notice opens the purchase screen, recognised by its "packs" kind
        // extra.
        assertEquals("packs", started().getStringExtra("kind"));
        synchronized (B.store) { B.store.delete("messages", "request_id", 0); }
    }

    /** Proposes through the pickers (the date a year ahead is outside the window). */
    void propose(boolean farAway) {
        menu("📅 Proposer");
        DatePickerDialog d = (DatePickerDialog) dialog();
        DatePicker p = d.getDatePicker();
        // Moves the picker's date one year ahead while keeping the month and day.
        if (farAway) d.updateDate(p.getYear() + 1, p.getMonth(), p.getDayOfMonth());
        // Three positive presses accept, in turn, the dialogs that the menu item opens.
        for (int i = 0; i < 3; i++) press(true);
    }

    @Test
    public void videoMeeting() throws Exception {
        propose(true);
        assertTrue(texts(root).contains("Choisissez un horaire entre dans 5 minutes"));
        propose(false);
        // Slot 2 holds the meeting card; the regex keeps the date free and fixes the time, the
        // length and the pending state.
        assertTrue(texts(slot(2)).matches("📅 Vous avez proposé une rencontre vidéo\n🗓 .* à 20h00 · 30 min\n⏳ En attente de réponse\n.*\n"));
        String id = Store.str(last("meetings"), "id");
        // The other side proposes another time, 7 minutes from now.
        amina("respondMeeting", "id", id, "action", "reschedule", "scheduled_at", inMinutes(7));
        reload();
        tap(slot(2), "Autre horaire");
        // The two presses confirm the dialogs that "Autre horaire" opens.
        press(true);
        press(true);
        assertTrue(texts(root).contains("📅 Nouvel horaire proposé"));
        assertTrue(texts(slot(2)).contains("à 20h00 · 30 min\n⏳ En attente de réponse"));
        amina("respondMeeting", "id", id, "action", "reschedule", "scheduled_at", inMinutes(7));
        reload();
        tap(slot(2), "Accepter");
        assertTrue(texts(slot(2)).startsWith("🎥 Rencontre vidéo confirmée"));
        tap(slot(2), "🎥 Rejoindre");
        // Joining opens a screen whose url extra starts with the site's meeting page for this id.
        assertTrue(started().getStringExtra("url").startsWith(Api.BASE + "rencontre.php?id=" + id));
        tap(slot(2), "Annuler");
        press(true);
        assertEquals("", texts(slot(2)));
        // The other side proposes a 15-minute meeting 1440 minutes (24 hours) ahead, with a
        // message.
        amina("proposeMeeting", "request_id", "1", "duration", "15", "message", "Ce soir ?", "scheduled_at", inMinutes(1440));
        reload();
        assertTrue(texts(slot(2)).contains("15 min\n« Ce soir ? »\nAccepter\nAutre horaire"));
        tap(slot(2), "Refuser");
        assertTrue(texts(root).contains("Rencontre refusée") && texts(slot(2)).isEmpty());
    }

    @Test
    public void compatibilityQuiz() throws Exception {
        menu("💞");
        View q = next(CompatActivity.class).getWindow().getDecorView();
        List<RadioGroup> groups = all(q, RadioGroup.class);
        assertEquals(20, groups.size());
        // Every question except the fifth (index 4) is checked with button id 1000, so saving is
        // refused and names question 5.
        for (int i = 0; i < 20; i++) if (i != 4) groups.get(i).check(1000);
        tap(q, "💾 Enregistrer mes réponses");
        assertTrue(texts(q).contains("Répondez à la question 5."));
        groups.get(4).check(1000);
        tap(q, "💾 Enregistrer mes réponses");
        assertTrue(texts(q).contains("dès que Amina aura répondu aux 20 questions."));
        tap(q, "💌 Inviter Amina à répondre");
        assertTrue(texts(q).contains("Invitation envoyée 💞"));
        // The other side's 20 answers are sent as a JSON array.
        amina("compatSave", "answers", "[1,1,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]");
        tap(q, "✏️ Modifier mes réponses");
        groups = all(q, RadioGroup.class);
        // Reopening for editing restores the saved choice in the last group.
        assertEquals(1000, groups.get(19).getCheckedRadioButtonId());
        groups.get(0).check(1001);
        tap(q, "💾 Enregistrer mes réponses");
        // 16 identical answers out of 20 give 16 / 20 = 80 %.
        assertTrue(texts(q).contains("80 %\n16 réponses identiques sur 20 avec Amina"));
        assertTrue(texts(q).contains("✅ Où aimeriez-vous vivre après le mariage ?\nVous : Dans la ville"));
        assertTrue(texts(q).contains("💬 Combien d'enfants souhaitez-vous ?\nVous : Aucun\nAmina : 1 ou 2"));
    }

    @Test
    public void messageIdeas() {
        menu("✨ Idées de message");
        tap(dialog().getWindow().getDecorView(), "Salam Amina, j'ai vu que vous aimez voyager.");
        assertTrue(input.getText().toString().startsWith("Salam Amina, j'ai vu que vous aimez voyager. Quel"));
        // Picking an idea fills the input and closes the dialog.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void weFoundEachOther() throws Exception {
        menu("💍 Nous nous sommes trouvés");
        press(true);
        assertTrue(texts(slot(1)).startsWith("💍 Vous avez dit « nous nous sommes trouvés »\nEn attente de la confirmation de Amina."));
        tap(slot(1), "Annuler");
        assertEquals("", texts(slot(1)));
        // The first round answers "Pas encore", which leaves the proposal open to be made again;
        // the second round confirms.
        for (String answer : new String[]{"Pas encore", "💍 Je confirme"}) {
            amina("foundPropose", "request_id", "1");
            reload();
            assertTrue(texts(slot(1)).startsWith("💍 Amina pense que vous vous êtes trouvés"));
            tap(slot(1), answer);
        }
        assertTrue(texts(slot(1)).startsWith("💍 Félicitations à vous deux !"));
        // Confirming hides profile 1, so the block below restores both profiles and removes the
        // found row for the tests that follow.
        assertEquals(0, Store.num(B.store.profile(1), "visible"));
        synchronized (B.store) {   // the pair back as it was, for the other tests
            B.store.profile(1).addProperty("visible", 1);
            B.store.profile(2).addProperty("visible", 1);
            B.store.delete("found", "request_id", 1);
        }
    }
}
