package com.jalvenia.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.stub.Backend;
import com.jalvenia.stub.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/** Le banc des tests : le backend de remplacement, la connexion, l'attente du réseau. */
public final class StandIn {

    private static Backend backend;

    private StandIn() {}

    /** Starts the stand-in once, on the port of maktoub.base that the build sets for the app. */
    public static synchronized Backend backend() {
        if (backend == null) {
            try {
                backend = Backend.start(java.net.URI.create(System.getProperty("maktoub.base")).getPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** Signs the app in through its own Api and Session, as LoginActivity does. */
    public static void signIn(String email, String password) {
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        boolean[] ok = {false};
        Api.get().postJson("userLogin", body, (data, err) -> ok[0] = Api.ok(data));
        settle();
        if (!ok[0]) throw new IllegalStateException("sign-in refused for " + email);
        Session.get().setLoggedIn(email);
    }

    /** Signs in the member of that id in the stand-in's store (password secret123). */
    public static void signIn(int uid) { signIn(Store.str(backend().store.user(uid), "email"), "secret123"); }

    /** The first view of that class whose text starts with text (any text when null). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> cls, String text) {
        if (cls.isInstance(root) && (text == null || root instanceof TextView
                && ((TextView) root).getText().toString().startsWith(text))) return (T) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), cls, text);
            if (t != null) return t;
        }
        return null;
    }

    /** The first TextView whose text starts with text. */
    public static TextView text(View root, String text) { return find(root, TextView.class, text); }

    /** Every text under a view (shown or not), one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Runs the main looper until the app's network calls are answered and nothing is left to do. */
    public static void settle() {
        freshSnackbars();
        long end = System.currentTimeMillis() + 15_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy() ? 0 : quiet + 1;
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Material's snackbar queue is a process-wide singleton: a snackbar still current (even one
     * left by an earlier test, whose timeout died with that test's looper) would hold back the next
     * one. A new queue lets each message show at once; each old one still hides on its timeout.
     */
    private static void freshSnackbars() {
        try {
            Field f = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean busy() {
        try {
            Field f = Api.class.getDeclaredField("http");
            f.setAccessible(true);
            OkHttpClient http = (OkHttpClient) f.get(Api.get());
            return http.dispatcher().runningCallsCount() + http.dispatcher().queuedCallsCount() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the view whose text starts with that text, then settles. */
    public static void click(View root, String text) {
        View v = text(root, text);
        assertNotNull(text, v);
        v.performClick();
        settle();
    }

    /** Opens the next started screen of that class, as the system would. */
    public static <T extends Activity> T follow(Class<T> cls) {
        settle();
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && (i.getComponent() == null || !cls.getName().equals(i.getComponent().getClassName())));
        assertNotNull(cls.getSimpleName(), i);
        T a = Robolectric.buildActivity(cls, i).setup().get();
        settle();
        return a;
    }
}
