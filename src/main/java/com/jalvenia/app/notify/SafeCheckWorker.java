/*
 * Schedules a one-time background job that later posts a reminder notification asking whether a
 * meeting went well; tapping the notification opens SafeCheckActivity. schedule() packs the name,
 * profile id, relative and place into WorkManager input data. doWork() reads them back, builds the
 * message and hands it to Push.show on the reminders channel. Each schedule call enqueues a new,
 * non-unique request.
 */
package com.jalvenia.app.notify;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalvenia.app.ui.SafeCheckActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Après une rencontre sécurisée : « Tout s'est bien passé ? », qui ouvre l'écran d'après la rencontre. */
public class SafeCheckWorker extends Worker {

    public SafeCheckWorker(@NonNull Context ctx, @NonNull WorkerParameters params) { super(ctx, params); }

    @NonNull @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Data d = getInputData();
        String name = d.getString("name");
        int pid = d.getInt("pid", 0);
        String place = d.getString("place");
        // The profile id doubles as the notification id under the fixed "safecheck" tag. A second
        // check for the same profile therefore replaces the first, while checks for different
        // profiles stay side by side. A missing pid reads as 0.
        Push.show(ctx, Push.CH_REMINDERS, "safecheck", pid, "🛡️ Tout s'est bien passé ?",
                "Votre rencontre avec " + name
                        + (place != null && !place.isEmpty() ? " (" + place + ")" : "")
                        + " : rassurez votre proche ou demandez de l'aide.",
                new Intent(ctx, SafeCheckActivity.class)
                        .putExtra("name", name).putExtra("pid", pid)
                        .putExtra("relative", d.getString("relative")).putExtra("place", place));
        return Result.success();
    }

    /** Planifie la question à l'heure dite (rendez-vous + 2 h). */
    public static void schedule(Context ctx, long atMillis, String name, int pid, String relative, String place) {
        // A time already in the past clamps to zero delay, so the question runs as soon as
        // WorkManager allows and never receives a negative delay.
        long delay = Math.max(0, atMillis - Calendar.getInstance().getTimeInMillis());
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(SafeCheckWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putString("name", name).putInt("pid", pid)
                        .putString("relative", relative).putString("place", place).build())
                .build());
    }
}
