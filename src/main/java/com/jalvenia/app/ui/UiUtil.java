package com.jalvenia.app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.snackbar.Snackbar;

/** Petits utilitaires d'interface partagés par les écrans. */
final class UiUtil {
    private UiUtil() {}

    /** Convertit des dp en pixels. */
    static int dp(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** Affiche un message bref en bas de l'écran. */
    static void snack(View anchor, CharSequence msg) {
        if (anchor == null) return;
        Snackbar.make(anchor, msg, Snackbar.LENGTH_LONG).show();
    }

    /** Ferme le clavier. */
    static void hideKeyboard(Activity a) {
        View v = a.getCurrentFocus();
        if (v == null) v = a.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Joint les morceaux non vides avec le séparateur ("" si tous sont vides). */
    static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(p);
        }
        return sb.toString();
    }

    /** Ouvre un lien dans le navigateur. */
    static void openWeb(Context ctx, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (ActivityNotFoundException ignored) {
            // No browser on the device: nothing to open.
        }
    }
}
