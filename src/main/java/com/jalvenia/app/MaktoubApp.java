/*
 * At process start, runs each service initializer in turn with the application context, then
 * registers lifecycle callbacks that count started activities and pass each resumed activity to
 * Tr.attach; isForeground reads that shared count.
 */
package com.jalvenia.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.notify.Push;
import com.jalvenia.app.notify.RamadanWorker;
import com.jalvenia.app.ui.LockActivity;
import com.jalvenia.app.ui.Tr;

/** Point d'entrée : initialise les services de l'appli et suit les activités au premier plan. */
public class MaktoubApp extends Application {

    /** Nombre d'activités au premier plan. > 0 quand l'utilisateur est dans l'appli. */
    private static volatile int started;

    /**
     * True while any activity sits between onStart and onStop; when switching from A to B the
     * count goes 1, 2, then back to 1, so it stays true throughout.
     */
    public static boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Tr.init(this);
        Session.init(this);
        Api.init(this);
        Push.init(this);
        LockActivity.install(this);
        RamadanWorker.scheduleNext(this);
        // Compte les activités au premier plan.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) { started++; }
            // The guard keeps the count from dropping below zero on an unmatched stop.
            public void onActivityStopped(Activity activity) { if (started > 0) started--; }
            public void onActivityResumed(Activity activity) {
                // Runs on every resume, so returning to an activity calls attach again.
                Tr.attach(activity);
            }
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
