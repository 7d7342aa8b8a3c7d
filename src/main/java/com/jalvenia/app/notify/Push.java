package com.jalvenia.app.notify;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.jalvenia.app.R;
import com.jalvenia.app.data.Session;

import java.util.function.Consumer;

/** Notifications de l'appli : canaux, relève périodique des nouveautés, affichage. */
public final class Push {

    /** Canal de l'activité du compte (messages, likes, visites…). */
    static final String CH_ACTIVITY = "activity";
    /** Canal des rappels (iftar, rencontre sécurisée). */
    static final String CH_REMINDERS = "reminders";

    private Push() {}

    /** Crée les canaux et, si le membre est connecté, lance la relève périodique. */
    public static void init(Application app) {
        // androidx.startup's provider initialises WorkManager on a device; a host that runs no
        // providers (Robolectric) leaves it to the app.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, new Configuration.Builder().build());
        NotificationManagerCompat nm = NotificationManagerCompat.from(app);
        nm.createNotificationChannel(new NotificationChannelCompat.Builder(CH_ACTIVITY,
                NotificationManagerCompat.IMPORTANCE_HIGH).setName("Notifications").build());
        nm.createNotificationChannel(new NotificationChannelCompat.Builder(CH_REMINDERS,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Rappels").build());
        if (Session.get() != null && Session.get().isLoggedIn()) NotifyWorker.start(app);
    }

    /** Arrête la relève pour cet appareil (avant la déconnexion). */
    public static void unregister(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(NotifyWorker.WORK);
    }

    /** Intention que lancerait un open(...) d'écran : retenue au lieu d'être démarrée. */
    static Intent intentOf(Context ctx, Consumer<Context> open) {
        Intent[] out = new Intent[1];
        open.accept(new ContextWrapper(ctx) {
            @Override public void startActivity(Intent intent) { out[0] = intent; }
        });
        return out[0];
    }

    /** Affiche une notification qui ouvre l'écran donné ; rien si les notifications sont refusées. */
    static void show(Context ctx, String channel, String tag, int id, String title, String text,
                     Intent open) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // POST_NOTIFICATIONS may be denied (API 33+), or the user turned them off.
        if (!nm.areNotificationsEnabled()) return;
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code keeps one PendingIntent (and its extras) per notification.
        PendingIntent pi = PendingIntent.getActivity(ctx, (tag + id).hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(tag, id, new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
