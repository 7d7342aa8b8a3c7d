/*
 * Lists small-group video evenings from the backend and lets the user sign up, leave or join one.
 * Each onResume calls load, which clears the column and requests the list. The reply builds one
 * card per item, and each card picks its action from the item's joined flag, link and seat count.
 * Join and leave requests go through post, which reloads the whole list afterwards so the cards
 * follow the server state. A sequence number in requestSeq lets an outdated list reply be dropped.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Vidéo — Soirées vidéo : rencontres en petit groupe en visio, avec inscription.
 *  Le bouton pour rejoindre n'apparaît qu'aux inscrits, une fois le lien fourni. */
public class SoireesActivity extends AppCompatActivity {

    /**
     * No extras are passed; everything shown is fetched later by load.
     */
    public static void open(Context c) {
        c.startActivity(new Intent(c, SoireesActivity.class));
    }

    private LinearLayout col;
    /**
     * Raised by each load; a list reply whose captured value no longer matches belongs to an older
     * load and is ignored.
     */
    private int requestSeq;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        col = Screen.build(this, "🎥 Soirées vidéo");
    }

    /**
     * Reloading on every resume refreshes seat counts and links when the user comes back, for
     * example from the call opened by the join button.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        col.removeAllViews();
        Screen.note(col, "Rencontrez plusieurs membres en petit groupe, sans "
                + "pression, avec un animateur de l'équipe Maktoub. Caméra "
                + "conseillée, tenue correcte, respect de chacun.");
        // The callback may arrive after the user has left, or after a later load cleared the
        // screen again, so it returns early then.
        final int seq = ++requestSeq;
        Api.get().getAt("backend/app-features.php", "soireeList", null, (resp, err) -> {
            if (seq != requestSeq || isFinishing()) return;
            if (!Api.ok(resp)) { Screen.note(col, err != null ? err : "Indisponible pour le moment."); return; }
            // A missing or non-array items field counts as an empty list, which shows the
            // no-evening message.
            JsonArray items = resp.has("items") && resp.get("items").isJsonArray()
                    ? resp.getAsJsonArray("items") : new JsonArray();
            if (items.size() == 0) {
                Screen.title(col, "Aucune soirée programmée pour le moment 🌙");
                Screen.note(col, "Revenez bientôt : les prochaines dates sont annoncées ici et dans les notifications.");
                return;
            }
            for (JsonElement e : items) card(e.getAsJsonObject());
        });
    }

    private void card(JsonObject it) {
        LinearLayout c = Screen.card(col);
        Screen.text(c, RowAdapter.str(it, "title"), 16, true, R.color.mk_text);
        Screen.note(c, "📅 " + when(RowAdapter.str(it, "starts_at")) + " · "
                + RowAdapter.num(it, "duration") + " min");
        Screen.note(c, "👥 " + RowAdapter.num(it, "count") + " / " + RowAdapter.num(it, "capacity")
                + " participants" + (RowAdapter.str(it, "host").isEmpty()
                ? "" : " · animé par " + RowAdapter.str(it, "host")));
        if (!RowAdapter.str(it, "theme").isEmpty()) Screen.note(c, RowAdapter.str(it, "theme"));

        int id = RowAdapter.num(it, "id");
        boolean joined = RowAdapter.bool(it, "joined");
        String url = RowAdapter.str(it, "url");
        // Branch order matters: a registered user gets the join link as soon as the server
        // supplies one, and otherwise the leave button. Only unregistered users are checked
        // against capacity, so with count 12 and capacity 12 they see Complet instead of a sign-up
        // button.
        if (joined && !url.isEmpty()) {
            Screen.button(c, "🎥 Rejoindre la soirée maintenant", true,
                    v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        } else if (joined) {
            Screen.note(c, "✅ Vous êtes inscrit(e). Le bouton pour entrer apparaît 10 minutes avant le début.");
            Screen.button(c, "Me désinscrire", false, v -> post("soireeLeave", id));
        } else if (RowAdapter.num(it, "count") >= RowAdapter.num(it, "capacity")) {
            Screen.note(c, "Complet");
        } else {
            Screen.button(c, "✋ Je m'inscris", true, v -> post("soireeJoin", id));
        }
    }

    private void post(String action, int id) {
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(id));
        Api.get().postFormAt("backend/app-features.php", action, p, (r, e) -> {
            if (isFinishing()) return;
            if (!Api.ok(r)) UiUtil.snack(col, e != null ? e : Api.error(r, "Action impossible."));
            else if ("soireeJoin".equals(action)) UiUtil.snack(col, "✅ Inscription confirmée");
            // Reloads after both success and failure so the cards match the server again; the
            // guard above skips this once the activity is finishing.
            load();
        });
    }

    /**
     * Parses a server timestamp in yyyy-MM-dd HH:mm:ss form and formats it as a French weekday,
     * day, month and hour such as 'à 20h30'. Any parse failure returns the input string unchanged.
     */
    private static String when(String s) {
        try {
            Date d = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
            return new SimpleDateFormat("EEEE d MMMM 'à' HH'h'mm",
                    Locale.FRENCH).format(d);
        } catch (Exception e) { return s; }
    }
}
