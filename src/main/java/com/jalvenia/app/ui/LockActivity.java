package com.jalvenia.app.ui;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.jalvenia.app.R;

/** Verrouillage de l'appli : écran de déblocage par le code / l'empreinte du téléphone. */
public class LockActivity extends AppCompatActivity {

    private static final String PREFS = "mk_lock";

    /** True until unlocked, and again once the app leaves the foreground. */
    private static boolean locked = true;

    /** Surveille le passage au premier plan pour montrer l'écran de verrouillage. */
    public static void install(Application app) {
        // The app starting is an opening like any other.
        locked = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            /** Activités démarrées ; 0 = appli en arrière-plan. */
            private int started;

            @Override public void onActivityStarted(Activity a) {
                // Only the first screen of a return to the foreground brings the lock up.
                if (started++ == 0 && locked && !(a instanceof LockActivity) && isEnabled(a)) {
                    a.startActivity(new Intent(a, LockActivity.class));
                }
            }
            @Override public void onActivityStopped(Activity a) {
                if (started > 0) started--;
                // A rotation stops and restarts the screen without leaving the app.
                if (started == 0 && !a.isChangingConfigurations()) locked = true;
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    public static boolean isEnabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", false);
    }

    public static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply();
        // Turning it on does not lock the session in progress, only the next opening.
        if (on) locked = false;
    }

    /** Le téléphone a-t-il un verrouillage sécurisé (code, schéma, empreinte) ? */
    public static boolean available(Context ctx) {
        KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
        return km != null && km.isDeviceSecure();
    }

    private final ActivityResultLauncher<Intent> confirm = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() == RESULT_OK) unlock();
            });

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackgroundColor(getColor(R.color.mk_cream));
        int pad = UiUtil.dp(this, 32);
        c.setPadding(pad, pad, pad, pad);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        int sz = UiUtil.dp(this, 96);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        c.addView(logo, lp);
        Screen.title(c, "🔒 Maktoub est verrouillée").setGravity(Gravity.CENTER);
        Screen.button(c, "Déverrouiller Maktoub", true, v -> ask());
        setContentView(c);

        // Back leaves the app instead of revealing the screens under the lock.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { finishAffinity(); }
        });
    }

    /** Demande le code / l'empreinte du téléphone. */
    private void ask() {
        KeyguardManager km = getSystemService(KeyguardManager.class);
        Intent i = km == null ? null
                : km.createConfirmDeviceCredentialIntent("Maktoub est verrouillée", null);
        // No intent means the phone no longer has a secure lock: there is nothing to confirm.
        if (i == null) unlock();
        else confirm.launch(i);
    }

    private void unlock() {
        locked = false;
        finish();
    }
}
