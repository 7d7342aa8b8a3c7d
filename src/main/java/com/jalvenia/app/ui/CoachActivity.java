/*
 * Screen for requesting personal counselling. It builds a form with the Screen helpers and, on
 * tap, posts the trimmed motive and availability as "coachRequest" to the app-features backend. On
 * failure a snackbar shows the error and the screen stays open. On success it confirms, waits 1.2
 * s, opens the chat for the returned request id when that id is positive, and closes itself.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.R;
import com.google.android.material.textfield.TextInputEditText;
import com.jalvenia.app.api.Api;

import java.util.HashMap;
import java.util.Map;

/** Demande d'accompagnement par un conseiller matrimonial. */
public class CoachActivity extends AppCompatActivity {

    public static void open(Context c) {
        c.startActivity(new Intent(c, CoachActivity.class));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout body = Screen.build(this, "🤝 Conseiller matrimonial");
        Screen.title(body, "Un accompagnement personnalisé");
        Screen.note(body, "Un membre de l'équipe Maktoub vous propose un échange (message ou appel vidéo) "
                + "pour vous aider : réussir votre profil, choisir entre plusieurs personnes, préparer "
                + "une rencontre ou en parler à votre famille.");
        Screen.note(body, "Tout reste confidentiel.");
        final TextInputEditText motif = Screen.field(body, "Ce que vous attendez de cet accompagnement", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 4);
        final TextInputEditText dispo = Screen.field(body, "Vos disponibilités (ex. soirs de semaine après 19 h)", InputType.TYPE_CLASS_TEXT, 1);
        Screen.button(body, "📤 Envoyer ma demande", true, v -> {
            Map<String, String> p = new HashMap<>();
            // Both values are only trimmed; no client-side check is made, so empty fields are
            // posted as they are.
            p.put("motif", String.valueOf(motif.getText()).trim());
            p.put("dispo", String.valueOf(dispo.getText()).trim());
            Api.get().postFormAt("backend/app-features.php", "coachRequest", p, (data, err) -> {
                // A response that arrives after the screen started closing is ignored.
                if (isFinishing()) return;
                // The transport error takes precedence, then the server's message, then "Envoi
                // impossible.".
                if (!Api.ok(data)) { UiUtil.snack(body, err != null ? err : Api.error(data, "Envoi impossible.")); return; }
                UiUtil.snack(body, "✅ Demande envoyée : l'équipe vous répond dans Messages.");
                // The returned request_id is used as the chat to open.
                int pid = RowAdapter.num(data, "request_id");
                // The 1200 ms delay leaves the confirmation visible before leaving; finish() runs
                // whether or not a chat was opened.
                body.postDelayed(() -> {
                    if (pid > 0) ChatActivity.open(this, pid, "Maktoub", null, 0);
                    finish();
                }, 1200);
            });
        });
    }
}
