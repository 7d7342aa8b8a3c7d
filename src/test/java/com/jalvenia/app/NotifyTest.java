/*
 * Robolectric tests for account notifications, the Ramadan page and its reminder, and the
 * safe-meeting flow. setUp gives each test its own WorkManager that runs in line. It also writes
 * two members straight into B.store with an accepted request between them, signs the app in as the
 * first, and signs a cookie-keeping HttpClient in as the second, who then acts through omar().
 * Work is never left to WorkManager timing: due reads the enqueued WorkSpec for a worker's tag,
 * and run builds that worker by reflection and calls doWork itself. Notifications are looked up by
 * tag, and tapping one replays its content intent into a new activity.
 */
package com.jalvenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static java.util.Calendar.*;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.widget.*;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.work.*;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.JsonParser;
import com.jalvenia.app.notify.*;
import com.jalvenia.app.ui.*;
import com.jalvenia.stub.Backend;
import com.jalvenia.stub.Store;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

/** Issue 7 : notifications du compte, mode Ramadan, rencontre sécurisée. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    static final Backend B = StandIn.backend();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its own CookieManager keeps the second member's session cookie from userLogin apart from the
     * app's session.
     */
    final HttpClient omarHttp = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * User ids of the signed-in member and of the other member, and the id of the accepted request
     * that serves as the chat id.
     */
    int me, omar, chat;

    @Before
    public void setUp() throws Exception {
        // This test's own WorkManager, run in line (the app's first one outlives its app).
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().setExecutor(Runnable::run)
                .build(), new WorkManagerTaskExecutor(Runnable::run), true));
        me = member("Leila");
        omar = member("Omar");
        // The JSON uses unquoted and single-quoted strings, which Gson's lenient parseString
        // accepts.
        chat = insert("requests", "{from_user:" + omar + ",to_user:" + me + ",status:accepted,created_at:'" + Store.now() + "'}");
        StandIn.signIn(Store.str(B.store.user(me), "email"), "secret123");
        // The second member logs in through its own client; the cookie is kept for later omar()
        // calls.
        omar("userLogin", "email", Store.str(B.store.user(omar), "email"), "password", "secret123");
    }

    @After
    public void tearDown() {
        // Closes this test's work database and clears the delegate, so the next test builds a
        // fresh one.
        WorkManagerImpl.getInstance(app).getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
    }

    static int insert(String table, String json) {
        // Writes to the store are made under its monitor, as in the other store helpers; the new
        // row's id is returned.
        synchronized (B.store) { return Store.num(B.store.insert(table, JsonParser.parseString(json).getAsJsonObject()), "id"); }
    }

    static int member(String name) {
        // E-mail made unique by nanoTime; the user starts with an empty favorites array.
        int id = insert("users", "{email:'" + name.toLowerCase() + System.nanoTime() + "@test.ma',password:secret123,favorites:[]}");
        insert("profiles", "{user_id:" + id + ",prenom:" + name + ",age:30,ville:Rabat,validated:1,visible:1}");
        return id;
    }

    static int pid(int uid) { return Store.num(B.store.profileOf(uid), "id"); }

    void omar(String action, Object... kv) throws Exception {
        StringBuilder f = new StringBuilder();
        // Builds "&k=v" for each key/value pair of kv, with values URL-encoded; for example ("id",
        // 5) gives "&id=5". The leading '&' is kept.
        for (int i = 0; i < kv.length; i += 2) f.append("&" + kv[i] + "=" + URLEncoder.encode("" + kv[i + 1], StandardCharsets.UTF_8));
        // The response body is discarded; only the server-side effect is used.
        omarHttp.send(HttpRequest.newBuilder(URI.create(B.base() + "backend/api.php?action=" + action))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(f.toString())).build(), HttpResponse.BodyHandlers.discarding());
    }

    /** The pending work of that worker (null when none). */
    WorkSpec due(Class<?> worker) throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // Works are tagged with the worker's class name; the first ENQUEUED one is read back from
        // the work database for its input data and next run time.
        for (WorkInfo i : wm.getWorkInfosByTag(worker.getName()).get())
            if (i.getState() == WorkInfo.State.ENQUEUED) return wm.getWorkDatabase().workSpecDao().getWorkSpec(i.getId().toString());
        return null;
    }

    /** Runs the pending work of that worker, as WorkManager does when its time comes. */
    void run(Class<? extends Worker> worker) throws Exception {
        WorkSpec s = due(worker);
        // Builds the worker by reflection with the stored id and input, then calls doWork
        // directly, without waiting for its scheduled time.
        worker.getConstructor(Context.class, WorkerParameters.class).newInstance(app, new WorkerParameters(UUID.fromString(s.id),
                s.input, List.of(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null)).doWork();
        StandIn.settle();
    }

    Notification shown(String tag) {
        // Active notifications are matched by tag; the tests use site paths such as
        // profil.php?id=… and fixed tags such as "ramadan".
        for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (tag.equals(s.getTag())) return s.getNotification();
        return null;
    }

    /**
     * Title and text from the notification extras, joined by a newline.
     */
    static String text(Notification n) { return n.extras.get("android.title") + "\n" + n.extras.get("android.text"); }

    static <T extends Activity> T open(Intent i, Class<T> screen) {
        // Fails first if the intent targets another screen, then starts that screen with the
        // intent.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(screen, i).setup().get();
        StandIn.settle();
        return a;
    }

    /**
     * The saved intent inside the notification's PendingIntent, opened as the given screen.
     */
    static <T extends Activity> T tap(Notification n, Class<T> c) { return open(shadowOf(n.contentIntent).getSavedIntent(), c); }

    static String texts(Activity a) { return StandIn.texts(a.getWindow().getDecorView()); }

    static <T extends TextView> T find(View v, Class<T> c, String s) {
        if (c.isInstance(v) && ((TextView) v).getText().toString().contains(s)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c, s);
            if (t != null) return t;
        }
        return null;
    }

    static void tap(Activity a, String s) {
        View v = find(a.getWindow().getDecorView(), TextView.class, s);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        StandIn.settle();
    }

    static void ok() {
        // button1 is the positive button of the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        StandIn.settle();
    }

    static void city(RamadanActivity r, String name) {
        tap(r, "📍 Changer de ville");
        ListView l = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are compared with equals, so the city name must match exactly.
        for (int i = 0; i < l.getCount(); i++) if (l.getItemAtPosition(i).equals(name)) l.performItemClick(null, i, i);
        StandIn.settle();
    }

    static Calendar day(int y, int m, int d, int h, int min) {
        Calendar c = getInstance();
        // The month argument is 1-based and converted to Calendar's 0-based month, so day(2027, 2,
        // 8, …) is 8 February; seconds are set to 0.
        c.set(y, m - 1, d, h, min, 0);
        return c;
    }

    String shared() {
        // The chooser was started from the application context, so the next started intent is read
        // from the application shadow.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The iftar time for that day, formatted the way the Ramadan screen shows it, using the
     * screen's current city.
     */
    static String iftar(Activity r, Calendar day) { return RamadanActivity.timeLabel(r, Ramadan.iftarMillis(r, day)); }

    ChatActivity openChat() {
        return open(new Intent(app, ChatActivity.class).putExtra("request_id", chat).putExtra("name", "Omar")
                .putExtra("profile_id", pid(omar)), ChatActivity.class);
    }

    @Test
    public void backgroundActivityBecomesNotificationsOpeningTheirScreen() throws Exception {
        // Push.init is called before any activity happens, so the worker is enqueued for run() to
        // find.
        Push.init(app);
        omar("sendMessage", "request_id", chat, "body", "Salam Leila");
        omar("likeProfile", "id", pid(me));
        run(NotifyWorker.class);
        // A like notification is tagged with the liker's profile page, and a message notification
        // with the chat page.
        Notification like = shown("profil.php?id=" + pid(omar)), msg = shown("messages.php?c=" + chat);
        assertEquals("💚 Nouveau « J'aime »\nOmar aime votre profil.", text(like));
        assertEquals("💬 Nouveau message de Omar\nSalam Leila", text(msg));
        // Tapping the like notification opens the liker's profile by id.
        assertEquals(pid(omar), tap(like, ProfileDetailActivity.class).getIntent().getIntExtra("profile_id", 0));
        // The message opens its chat, which takes that notification away.
        assertTrue(texts(tap(msg, ChatActivity.class)).contains("Salam Leila"));
        assertNull(shown("messages.php?c=" + chat));
        // Opening the chat removes only that chat's notification; the like notification stays.
        assertNotNull(shown("profil.php?id=" + pid(omar)));
    }

    @Test
    public void aMessageOfTheChatOnScreenRefreshesIt() throws Exception {
        Push.init(app);
        ChatActivity c = openChat();
        omar("sendMessage", "request_id", chat, "body", "Tu es là ?");
        // No time passes: only the push, not the chat's 4 s poll, can show it.
        run(NotifyWorker.class);
        // While that chat is on screen, its message creates no notification.
        assertNull(shown("messages.php?c=" + chat));
        assertTrue(texts(c).contains("Tu es là ?"));
    }

    @Test
    public void loggingOutStopsItAll() throws Exception {
        Push.init(app);
        omar("likeProfile", "id", pid(me));
        run(NotifyWorker.class);
        // Makes sure there is something for logout to clear.
        assertNotNull(shown("profil.php?id=" + pid(omar)));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.selectTab(R.id.nav_account);
        StandIn.settle();
        // Logout is taken from the account tab by its string resource, and ok() confirms the
        // dialog.
        tap(m, app.getString(R.string.logout));
        ok();
        // After logout no notification work is pending and all notifications are cancelled.
        assertNull(due(NotifyWorker.class));
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void ramadanPage() {
        RamadanActivity r = Robolectric.buildActivity(RamadanActivity.class).setup().get();
        Calendar now = Calendar.getInstance();
        String t = texts(r);
        // During Ramadan the page shows the day number; otherwise the test steps forward one day
        // at a time to the next day 1 and expects that date.
        if (Ramadan.dayOfRamadan(now) > 0) assertTrue(t.contains("Jour " + Ramadan.dayOfRamadan(now) + " du Ramadan"));
        else {
            Calendar d = (Calendar) now.clone();
            do d.add(DAY_OF_MONTH, 1); while (Ramadan.dayOfRamadan(d) != 1);
            assertTrue(t.contains("Début prévu autour du " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d.getTime())));
        }
        // Casablanca is the city shown before any change.
        assertTrue(t.contains("🍽 Iftar aujourd'hui à Casablanca : vers " + iftar(r, now)));
        // The tip text after its header must be longer than 30 characters.
        assertTrue(t.split("💡 Conseil du jour\n")[1].length() > 30);
        city(r, "Montréal");
        // After the change, the label names the new city, and iftar(r, now) is computed for the
        // city now selected.
        assertTrue(texts(r).contains("🍽 Iftar aujourd'hui à Montréal : vers " + iftar(r, now)));
    }

    @Test
    public void reminderSwitchPlansANotification15MinutesBeforeIftar() throws Exception {
        RamadanActivity r = Robolectric.buildActivity(RamadanActivity.class).setup().get();
        // The reminder switch is found by its bell label.
        View sw = find(r.getWindow().getDecorView(), TextView.class, "🔔");
        sw.performClick();
        StandIn.settle();
        // The first day of Ramadan ahead, at its iftar less 15 minutes.
        Calendar at = Calendar.getInstance();
        // The pending RamadanWorker run must fall on a future day that lies inside Ramadan.
        at.setTimeInMillis(due(RamadanWorker.class).calculateNextRunTime());
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis() && Ramadan.dayOfRamadan(at) > 0);
        // Allowed gap of 5 s between the run time and iftar minus 15 minutes.
        assertEquals(Ramadan.iftarMillis(r, at) - 15 * 60_000, at.getTimeInMillis(), 5000);
        run(RamadanWorker.class);
        Notification n = shown("ramadan");
        // The message uses today's iftar time for the selected city.
        assertEquals("🌙 Mode Ramadan\nIftar dans 15 minutes à Casablanca (vers " + iftar(r, Calendar.getInstance()) + ")", text(n));
        tap(n, RamadanActivity.class);
        // Running the worker leaves the next reminder scheduled.
        assertNotNull(due(RamadanWorker.class));
        sw.performClick();
        // Turning the switch off cancels the pending reminder.
        assertNull(due(RamadanWorker.class));
    }

    @Test
    public void ramadanRules() {
        // The first and last days of a period, and the days around it.
        assertEquals(0, Ramadan.dayOfRamadan(day(2027, 2, 7, 23, 59)));
        assertEquals(1, Ramadan.dayOfRamadan(day(2027, 2, 8, 0, 0)));
        assertEquals(30, Ramadan.dayOfRamadan(day(2027, 3, 9, 23, 59)));
        assertEquals(0, Ramadan.dayOfRamadan(day(2027, 3, 10, 0, 0)));
        // Iftar (sunset + 4 min) on the city's own clock, 20 February 2027.
        RamadanActivity r = Robolectric.buildActivity(RamadanActivity.class).setup().get();
        city(r, "Paris");
        assertEquals("18:21", iftar(r, day(2027, 2, 20, 9, 0)));
        city(r, "Montréal");
        assertEquals("17:30", iftar(r, day(2027, 2, 20, 9, 0)));
    }

    @Test
    public void safeMeetingFromAChat() throws Exception {
        // The chat toolbar's menu item is found by its title and invoked, as a tap on it would be.
        Menu menu = ((Toolbar) openChat().findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals("🛡️ Rencontre sécurisée")) ((MenuItemImpl) menu.getItem(i)).invoke();
        SafeMeetActivity s = open(shadowOf(app).getNextStartedActivity(), SafeMeetActivity.class);
        assertTrue(texts(s).contains("Mon téléphone est chargé"));
        tap(s, "📤 Prévenir mon proche");
        // Sending before a place and a date are given shows the validation message.
        assertTrue(texts(s).contains("Indiquez le lieu, la date et l'heure."));
        // The first EditText on the screen is the place field.
        find(s.getWindow().getDecorView(), EditText.class, "").setText("Café Atlas, Rabat");
        Calendar meet = Calendar.getInstance();
        meet.add(DAY_OF_MONTH, 1);
        // The meeting is set for tomorrow at 18:30:00.
        meet.set(meet.get(YEAR), meet.get(MONTH), meet.get(DAY_OF_MONTH), 18, 30, 0);
        tap(s, "📅 Choisir la date et l'heure");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(meet.get(YEAR), meet.get(MONTH), meet.get(DAY_OF_MONTH));
        ok();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
        ok();
        tap(s, "📤 Prévenir mon proche");
        // The shared alert names the other member of the chat.
        assertTrue(shared().contains("je rencontre Omar"));
        // The question comes two hours after the meeting.
        assertEquals(meet.getTimeInMillis() + 2 * 3600_000, due(SafeCheckWorker.class).calculateNextRunTime(), 5000);
        run(SafeCheckWorker.class);
        Notification n = shown("safecheck");
        assertTrue(text(n).startsWith("🛡️ Tout s'est bien passé ?\n"));
        SafeCheckActivity a = tap(n, SafeCheckActivity.class);
        // The check-in screen lists its three choices under the question.
        assertTrue(texts(a).contains("Tout s'est bien passé avec Omar ?\n😊 Oui, tout va bien\n⚠️ Prévenir mon proche\n🚩 Signaler ce membre"));
        tap(a, "⚠️ Prévenir mon proche");
        // Warning the contact again shares the meeting details, including the place typed earlier.
        assertTrue(shared().contains("Rencontre : Omar, lieu : Café Atlas, Rabat."));
    }
}
