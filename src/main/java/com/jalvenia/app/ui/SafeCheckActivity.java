/*
 * Post-meeting screen opened with name, relative, place and pid extras. It builds a Screen page
 * with buttons that share a reassuring or an alarm text through the system chooser, open the
 * member's profile, or open the dialer. Only the reassuring action finishes the screen, so the
 * other actions can be used one after another.
 */
package com.jalvenia.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/** Écran « Après la rencontre » : rassurer ou prévenir un proche, signaler le membre, appeler la police. */
public class SafeCheckActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String other = getIntent().getStringExtra("name");
        String contact = getIntent().getStringExtra("relative");
        String where = getIntent().getStringExtra("place");
        // pid is 0 when the extra is absent, which hides the report button below.
        int pid = getIntent().getIntExtra("pid", 0);

        LinearLayout c = Screen.build(this, "🛡️ Après la rencontre");
        Screen.title(c, "Tout s'est bien passé avec " + (other != null ? other : "votre correspondant") + " ?");

        Screen.button(c, "😊 Oui, tout va bien", true, v -> {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "✅ Je suis bien rentré(e), tout s'est bien passé. Merci !");
            // The relative's name only labels the chooser. The user picks the actual recipient in
            // the share target.
            startActivity(Intent.createChooser(send,
                    "Rassurer " + (contact == null || contact.isEmpty() ? "mon proche" : contact)));
            finish();
        });

        // The place clause is appended only when non-empty, e.g. place "X" gives ", lieu : X." and
        // no place gives just ".".
        Screen.button(c, "⚠️ Prévenir mon proche", false, v ->
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "⚠️ J'ai besoin que tu m'appelles maintenant. "
                                + "Rencontre : " + other
                                + (where != null && !where.isEmpty() ? ", lieu : " + where : "") + "."),
                        "Prévenir un proche")));

        if (pid > 0) {
            Screen.button(c, "🚩 Signaler ce membre", false, v -> ProfileDetailActivity.openById(this, pid));
        }
        // ACTION_DIAL only fills in the dialer, so the user still has to press call and no call
        // permission is needed.
        Screen.button(c, "📞 Appeler la police (19)", false, v ->
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:19"))));

        Screen.note(c, "Gendarmerie 177 · Ambulance 15. Si un membre vous a mis mal à l'aise, "
                + "signalez-le : notre équipe examine chaque signalement.");
    }
}
