/*
 * Builds a plain-text share message around a public profile link and passes it to the system
 * chooser. kind selects both the wording and the chooser title. An id of zero or less shares
 * nothing.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;

/** Partage d'un profil : lien public + message adapté (profil, avis famille, propre profil). */
final class ShareUtil {
    private ShareUtil() {}

    enum Kind { PROFILE, FAMILY, MINE }

    static void shareProfile(Context ctx, int id, String prenom, int age, String city, Kind kind) {
        if (id <= 0) return;
        String url = "https://profils.example/profil.php?id=" + id;
        // Each part of who falls back separately: a missing name becomes a generic phrase, and an
        // age of 0 or less or a blank city is dropped. For example, "A", 28, "B" → "A, 28 ans
        // (B)".
        String who = (prenom == null || prenom.isEmpty() ? "ce profil" : prenom)
                + (age > 0 ? ", " + age + " ans" : "")
                + (city != null && !city.isEmpty() ? " (" + city + ")" : "");

        String text;
        switch (kind) {
            case FAMILY:
                text = "Salam 🌙 J'aimerais avoir votre avis sur ce profil rencontré sur Maktoub Maghreb : "
                        + who + ".\nQu'en pensez-vous ? 🤲\n" + url;
                break;
            case MINE:
                // MINE ignores who and sends only the fixed text and the link.
                text = "Retrouvez mon profil sur Maktoub Maghreb, rencontres sérieuses en vue du mariage 🌙\n" + url;
                break;
            default:
                text = "Découvrez " + who + " sur Maktoub Maghreb 🌙\n" + url;
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        // Only FAMILY gets its own chooser title; PROFILE and MINE share the generic one.
        ctx.startActivity(Intent.createChooser(share,
                kind == Kind.FAMILY ? "Demander l'avis de ma famille" : "Partager le profil"));
    }
}
