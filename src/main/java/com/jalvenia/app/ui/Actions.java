/*
 * Static helpers that profile screens share for two actions on a Profile: toggling a favourite and
 * reporting. Both post a form through Api and show the outcome in a snackbar anchored to the
 * tapped view. The favourite state is kept in Session and is updated from the list the server
 * returns.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.model.Profile;

import java.util.HashMap;
import java.util.Map;

/** Actions communes aux profils (favori, signalement). Fonctions statiques. */
final class Actions {

    private Actions() {}

    /** Ajoute/retire un membre des favoris (serveur + session) et affiche
     *  le résultat ou l'erreur. */
    static void toggleFavorite(View anchor, Profile m) {
        // The request carries only the member id, so the server decides which way the toggle goes.
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(m.id));
        // The state before the call is kept so the callback can tell whether anything changed.
        boolean wasFav = Session.get().isFavorite(m.id);
        // Disabling the anchor blocks a second toggle while the first is pending. It is re-enabled
        // first in the callback, before any early return.
        anchor.setEnabled(false);
        Api.get().postForm("toggleFav", p, (r, err) -> {
            anchor.setEnabled(true);
            if (err != null) {
                UiUtil.snack(anchor, err);
                return;
            }
            // Fusionne la liste renvoyée par le serveur, même si la réponse
            // signale un échec.
            if (r.has("favorites") && r.get("favorites").isJsonArray()) {
                Session.get().applyServerFavorites(r.getAsJsonArray("favorites"), m);
            }
            if (!Api.ok(r)) {
                UiUtil.snack(anchor, Api.error(r, "Ce profil n'est plus disponible."));
                return;
            }
            boolean isFav = Session.get().isFavorite(m.id);
            // A message appears only when Session's state actually flipped. For example, wasFav
            // false with m.id now in the merged list gives isFav true and the "added" text. An
            // unchanged state shows nothing.
            if (isFav != wasFav) {
                UiUtil.snack(anchor, isFav ? "Ajouté aux favoris ❤️" : "Retiré des favoris");
            }
        });
    }

    // Codes renvoyés au serveur + libellés FR.
    static final String[] REPORT_VALUES = {
            "Informations fausses", "Photo inappropriée", "Comportement suspect", "Profil dupliqué", "Autre"};
    /**
     * Must stay index-aligned with REPORT_VALUES, because the dialog shows these labels and the
     * chosen index selects the value that is sent.
     */
    static final String[] REPORT_LABELS = {
            "📋 Informations fausses ou trompeuses", "📷 Photo inappropriée ou indécente",
            "⚠️ Comportement suspect ou arnaque", "👥 Profil dupliqué", "❓ Autre raison"};

    /** Signale un profil : choix d'un motif dans une liste. */
    static void report(View anchor, Profile m) {
        Context ctx = anchor.getContext();
        // A one-element array lets the lambda record the selection. -1 means nothing is picked,
        // and the list opens with no item checked.
        final int[] choice = {-1};
        new MaterialAlertDialogBuilder(ctx)
                .setTitle("🚩 Signaler ce profil")
                .setSingleChoiceItems(REPORT_LABELS, -1, (d, which) -> choice[0] = which)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Envoyer", (d, w) -> {
                    // Envoyer without a choice only shows a hint. The positive button still closes
                    // the dialog, so the user must open it again.
                    if (choice[0] < 0) {
                        UiUtil.snack(anchor, "Veuillez choisir une raison.");
                        return;
                    }
                    Map<String, String> p = new HashMap<>();
                    p.put("id", String.valueOf(m.id));
                    p.put("reason", REPORT_VALUES[choice[0]]);
                    Api.get().postForm("report", p, (r, err) -> {
                        if (err != null) { UiUtil.snack(anchor, err); return; }
                        if (Api.ok(r)) {
                            // Any primitive other than "false" or "0" counts as already reported.
                            // For example, true, 1 and "yes" all give the "already" message.
                            boolean already = r.has("already")
                                    && r.get("already").isJsonPrimitive()
                                    && !"false".equals(r.get("already").getAsString())
                                    && !"0".equals(r.get("already").getAsString());
                            UiUtil.snack(anchor, already
                                    ? "Vous avez déjà signalé ce profil aujourd'hui. Merci."
                                    : "Signalement envoyé. Merci.");
                        } else {
                            String msg = Api.error(r, "Action impossible, réessayez.");
                            UiUtil.snack(anchor, msg);
                            // An error text starting with "Connectez-vous" also opens the login
                            // screen.
                            if (msg.startsWith("Connectez-vous"))
                                ctx.startActivity(new Intent(ctx, LoginActivity.class));
                        }
                    });
                })
                .show();
    }
}
