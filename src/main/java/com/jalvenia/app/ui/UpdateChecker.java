/*
 * Asks the server for the newest build code and shows a download dialog when it is newer.
 * Automatic runs happen at most once per DAY, tracked by a "last" timestamp that is saved before
 * the request. A code the user postponed is remembered as "skipped" and is not offered again
 * automatically. A forced run ignores both the time limit and the skipped code, and reports every
 * outcome in a snackbar.
 */
package com.jalvenia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenia.app.api.Api;

/**
 * Vérification de nouvelle version : application.php ?check=1.
 * Compare versionCode (serveur) à la version installée (16) ; si plus récent,
 * propose le téléchargement. Cadencé à 1×/jour (SharedPrefs) sauf demande explicite.
 */
final class UpdateChecker {
    private UpdateChecker() {}

    private static final String PREFS = "mk_update";
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    static void check(Activity activity, boolean force) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The stored time defaults to 0, so the first check always runs. Because the timestamp is
        // saved before the request, a failed request still uses up that day's automatic check.
        if (!force && now - prefs.getLong("last", 0) < DAY) return;
        prefs.edit().putLong("last", now).apply();

        // The "t" value is the current time in whole minutes, so the request URL changes once per
        // minute.
        Api.get().getText("application.php?check=1&t=" + (now / 60000), (body, err) -> {
            // A finishing activity or a failed request ends the check, silently unless it was
            // forced.
            if (activity.isFinishing() || body == null) {
                if (force) UiUtil.snack(activity.findViewById(android.R.id.content),
                        "Impossible de vérifier les mises à jour.");
                return;
            }
            try {
                JsonElement el = JsonParser.parseString(body);
                if (!el.isJsonObject()) throw new com.google.gson.JsonParseException("not an object");
                JsonObject j = el.getAsJsonObject();
                int code = RowAdapter.num(j, "code");
                // A server code of 16 or less counts as current; only a higher code leads to the
                // dialog.
                if (code <= 16) {
                    if (force) UiUtil.snack(activity.findViewById(android.R.id.content),
                            "✅ Vous avez la dernière version (4.2.0).");
                    return;
                }
                // An automatic check stays silent for a code the user postponed; a higher code
                // shows again.
                if (!force && prefs.getInt("skipped", 0) == code) return;
                String page = RowAdapter.str(j, "page");
                String notes = RowAdapter.str(j, "notes");
                // The download button opens "page" from the reply, or a fixed download page when
                // "page" is empty.
                new MaterialAlertDialogBuilder(activity)
                        .setTitle("🎉 Nouvelle version " + RowAdapter.str(j, "version"))
                        .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                                + "Téléchargez-la puis installez-la par-dessus : vos données sont conservées.")
                        .setPositiveButton("Mettre à jour",
                                (d, w) -> UiUtil.openWeb(activity, page.isEmpty()
                                        ? "https://matchapp.example/application.php" : page))
                        .setNegativeButton("Plus tard",
                                (d, w) -> prefs.edit().putInt("skipped", code).apply())
                        .show();
            } catch (Exception e) {
                // An unreadable reply is reported like a failed request, for an explicit check only.
                if (force) UiUtil.snack(activity.findViewById(android.R.id.content),
                        "Impossible de vérifier les mises à jour.");
            }
        });
    }
}
