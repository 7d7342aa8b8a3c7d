package com.jalvenia.app.notify;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalvenia.app.ui.Ramadan;
import com.jalvenia.app.ui.RamadanActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Rappel « Iftar dans 15 minutes » pendant le Ramadan, un jour après l'autre. */
public class RamadanWorker extends Worker {

    /** Nom unique du rappel. */
    static final String WORK = "mk_ramadan";
    private static final long BEFORE = 15 * 60_000L;
    // Far enough to reach the next Ramadan from the end of the previous one.
    private static final int DAYS_AHEAD = 400;

    public RamadanWorker(@NonNull Context ctx, @NonNull WorkerParameters params) { super(ctx, params); }

    @NonNull @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Calendar now = Calendar.getInstance();
        Push.show(ctx, Push.CH_REMINDERS, "ramadan", 1, "🌙 Mode Ramadan",
                "Iftar dans 15 minutes à " + RamadanActivity.cityLabel(ctx) + " (vers "
                        + RamadanActivity.timeLabel(ctx, Ramadan.iftarMillis(ctx, now)) + ")",
                Push.intentOf(ctx, RamadanActivity::open));
        scheduleNext(ctx);
        return Result.success();
    }

    /** Planifie le prochain rappel (iftar − 15 min d'un jour de Ramadan), ou l'annule si le rappel est coupé. */
    public static void scheduleNext(Context ctx) {
        WorkManager wm = WorkManager.getInstance(ctx);
        long now = Calendar.getInstance().getTimeInMillis();
        long at = RamadanActivity.reminderOn(ctx) ? next(ctx, now) : 0;
        if (at == 0) {
            wm.cancelUniqueWork(WORK);
            return;
        }
        wm.enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(RamadanWorker.class)
                        .setInitialDelay(at - now, TimeUnit.MILLISECONDS).build());
    }

    /** Heure du prochain rappel après now, ou 0 s'il n'y a plus de Ramadan prévu. */
    private static long next(Context ctx, long now) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        for (int i = 0; i < DAYS_AHEAD; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (Ramadan.dayOfRamadan(day) == 0) continue;
            long at = Ramadan.iftarMillis(ctx, day) - BEFORE;
            // Today's reminder counts only while it is still ahead.
            if (at > now) return at;
        }
        return 0;
    }
}
