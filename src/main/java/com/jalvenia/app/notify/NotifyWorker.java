package com.jalvenia.app.notify;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.ui.ChatActivity;
import com.jalvenia.app.ui.MainActivity;
import com.jalvenia.app.ui.ProfileDetailActivity;
import com.jalvenia.app.ui.WebActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Relève périodique des nouvelles notifications du compte, affichées dans le système. */
public class NotifyWorker extends Worker {

    /** Nom unique de la relève. */
    static final String WORK = "mk_notify";
    // One notification per link: a newer one of the same chat replaces the older.
    private static final int ID = 1;

    public NotifyWorker(@NonNull Context ctx, @NonNull WorkerParameters params) { super(ctx, params); }

    @NonNull @Override
    public Result doWork() {
        return poll(getApplicationContext()) ? Result.success() : Result.retry();
    }

    /** Lance la relève toutes les 15 minutes (minimum de WorkManager), réseau requis. */
    static void start(Context ctx) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Une relève (une seule à la fois) : notifie ce qui est nouveau. Faux si le serveur n'a pas répondu. */
    static synchronized boolean poll(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("mk_notify", Context.MODE_PRIVATE);
        int last = prefs.getInt("last", 0);
        Map<String, String> form = new HashMap<>();
        form.put("since", String.valueOf(last));
        JsonObject r = Api.get().postFormSync("pollNotifications", form);
        if (r == null) return false;
        if (!r.has("items") || !r.get("items").isJsonArray()) return true;
        for (JsonElement e : r.getAsJsonArray("items")) {
            JsonObject n = e.getAsJsonObject();
            last = Math.max(last, n.get("id").getAsInt());
            show(ctx, str(n, "title"), str(n, "text"), str(n, "link"));
        }
        prefs.edit().putInt("last", last).apply();
        return true;
    }

    /** Affiche une notification, sauf un message de la discussion ouverte, qui est rechargée. */
    private static void show(Context ctx, String title, String text, String link) {
        int chat = chatId(link);
        if (ChatActivity.isOpen(chat)) {
            new Handler(Looper.getMainLooper()).post(() -> ChatActivity.pushed(chat));
            return;
        }
        if (title.isEmpty()) title = chat > 0 ? "Nouveau message" : "Notifications";
        if (text.isEmpty()) text = chat > 0 ? "Vous avez reçu un nouveau message."
                : "Vous avez une nouvelle notification.";
        Push.show(ctx, Push.CH_ACTIVITY, tag(link), ID, title, text, screen(ctx, link, title));
    }

    /** L'écran qu'ouvre un lien : discussion, messagerie, profil, sinon la page du site. */
    private static Intent screen(Context ctx, String link, String title) {
        Uri u = uri(link);
        int chat = chatId(link);
        if (chat > 0) return Push.intentOf(ctx, c -> ChatActivity.open(c, chat, null, null, 0));
        if ("/messages.php".equals(u.getPath())) {
            return new Intent(ctx, MainActivity.class).putExtra("open_tab", "messages");
        }
        int pid = num(u.getQueryParameter("id"));
        if ("/profil.php".equals(u.getPath()) && pid > 0) {
            return Push.intentOf(ctx, c -> ProfileDetailActivity.openById(c, pid));
        }
        return Push.intentOf(ctx, c -> WebActivity.open(c, tag(link), title));
    }

    /** Retire la notification de cette discussion (elle vient d'être ouverte). */
    public static void clearConversation(Context ctx, String url) {
        NotificationManagerCompat.from(ctx).cancel(tag(url), ID);
    }

    /** Arrête la relève et retire toutes les notifications (déconnexion). */
    public static void cancel(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK);
        NotificationManagerCompat.from(ctx).cancelAll();
    }

    /** Le lien relatif au site : "https://site.example/messages.php?c=3" et "messages.php?c=3" se valent. */
    private static String tag(String link) {
        return link.replaceFirst("^[a-z]+://[^/]*/", "").replaceFirst("^/", "");
    }

    /** Numéro de discussion d'un lien messages.php?c=N, sinon 0. */
    private static int chatId(String link) {
        Uri u = uri(link);
        return "/messages.php".equals(u.getPath()) ? num(u.getQueryParameter("c")) : 0;
    }

    private static Uri uri(String link) { return Uri.parse("https://site/" + tag(link)); }

    private static int num(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
}
