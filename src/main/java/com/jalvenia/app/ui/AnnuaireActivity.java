/*
 * Shows a directory of wedding vendors filtered by a category key and a city, where empty means no
 * filter. load() rebuilds the screen on every filter change. It draws the two filter buttons and
 * requests vendorList with the current filters. From the response it fills the category map and
 * city list and adds one card per vendor. The pickers read cats and cities from the last response,
 * so until one arrives the category picker does nothing and the city picker offers only "all
 * cities".
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.api.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Annuaire mariage : catégorie + ville, fiches prestataires (appel/WhatsApp/
 *  site/Instagram). */
public class AnnuaireActivity extends AppCompatActivity {

    private LinearLayout col;
    /**
     * Selected category key. An empty value means all categories and is sent to the server as is.
     */
    private String cat = "";
    private String city = "";
    /**
     * Map from category key to label, taken from the last response. It is null until the first
     * successful load.
     */
    private JsonObject cats;
    private List<String> cities = new ArrayList<>();
    /**
     * Incremented on each load so that a response can check whether it still belongs to the latest
     * request.
     */
    private int requestSeq;

    public static void open(Context c) {
        c.startActivity(new Intent(c, AnnuaireActivity.class));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        col = Screen.build(this, "💍 Annuaire mariage");
        load();
    }

    private void load() {
        // Everything below the screen header is rebuilt, including the filter row.
        col.removeAllViews();
        Screen.note(col, "Les prestataires pour préparer votre mariage : salles, traiteurs, négafas, photographes…");

        LinearLayout filters = new LinearLayout(this);
        MaterialButton bc = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        // The category label is resolved through cats when it is available. Before the first
        // response the generic text is shown.
        bc.setText(cat.isEmpty() || cats == null ? "Catégorie ▾" : RowAdapter.str(cats, cat) + " ▾");
        bc.setOnClickListener(v -> pickCat());
        MaterialButton bv = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        bv.setText(city.isEmpty() ? "Ville ▾" : city + " ▾");
        bv.setOnClickListener(v -> pickCity());
        // Weight 1 with a width of 0 gives each button half the row. The 8 dp end margin on the
        // first button makes the gap.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp1.setMarginEnd(UiUtil.dp(this, 8));
        filters.addView(bc, lp1);
        filters.addView(bv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        col.addView(filters);

        Map<String, String> p = new HashMap<>();
        p.put("cat", cat); p.put("city", city);
        // seq is this request's number. For example, if two filters are picked quickly, requests 1
        // and 2 go out. The late answer to request 1 then sees requestSeq at 2 and is dropped.
        final int seq = ++requestSeq;
        Api.get().getAt("backend/app-features.php", "vendorList", p, (r, err) -> {
            // The response can arrive after the activity started closing, or after a later filter
            // change rebuilt the screen. Nothing is added then.
            if (seq != requestSeq || isFinishing()) return;
            // On failure a note shows the transport error or a default text. The filter row stays
            // usable for another try.
            if (!Api.ok(r)) { Screen.note(col, err != null ? err : "Annuaire indisponible pour le moment."); return; }
            cats = r.has("categories") && r.get("categories").isJsonObject()
                    ? r.getAsJsonObject("categories") : new JsonObject();
            cities.clear();
            if (r.has("cities") && r.get("cities").isJsonArray())
                for (JsonElement c : r.getAsJsonArray("cities")) cities.add(c.getAsString());
            // Relabels the category button now that cats holds the labels for the keys.
            bc.setText(cat.isEmpty() ? "Catégorie ▾" : RowAdapter.str(cats, cat) + " ▾");

            JsonArray items = r.has("items") && r.get("items").isJsonArray()
                    ? r.getAsJsonArray("items") : new JsonArray();
            if (items.size() == 0) Screen.note(col, "Aucun prestataire pour ces critères pour le moment.");
            for (JsonElement el : items) card(el.getAsJsonObject());

            Screen.button(col, "🏪 Vous êtes prestataire ? Proposer votre entreprise", false,
                    v -> WebActivity.open(this, "annuaire.php#sub", "Annuaire mariage"));
        });
    }

    private void card(JsonObject t) {
        LinearLayout c = Screen.card(col);
        // A featured value of 1 puts a star before the name.
        boolean feat = RowAdapter.num(t, "featured") == 1;
        Screen.text(c, (feat ? "⭐ " : "") + RowAdapter.str(t, "name"), 16, true,
                com.jalvenia.app.R.color.mk_text);
        // The category field holds a key, which is shown through its label in cats.
        Screen.note(c, RowAdapter.str(cats, RowAdapter.str(t, "category")) + " · 📍 " + RowAdapter.str(t, "city"));
        if (!RowAdapter.str(t, "description").isEmpty())
            Screen.note(c, RowAdapter.str(t, "description"));
        // The phone number keeps everything except spaces. The WhatsApp number keeps only digits
        // for the wa.me link.
        String phone = RowAdapter.str(t, "phone").replace(" ", "");
        String wa = RowAdapter.str(t, "whatsapp").replaceAll("[^0-9]", "");
        String web = RowAdapter.str(t, "website");
        String insta = RowAdapter.str(t, "instagram");
        if (!phone.isEmpty())
            Screen.button(c, "📞 Appeler", true, v -> startActivity(
                    new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))));
        // The WhatsApp button is primary only when no phone button was added above it.
        if (!wa.isEmpty())
            Screen.button(c, "💬 WhatsApp", phone.isEmpty(), v -> UiUtil.openWeb(this, "https://wa.me/" + wa));
        if (!web.isEmpty()) Screen.button(c, "🌐 Site web", false, v -> UiUtil.openWeb(this, web));
        if (!insta.isEmpty())
            Screen.button(c, "📷 Instagram", false, v -> UiUtil.openWeb(this, "https://instagram.com/" + insta));
    }

    private void pickCat() {
        if (cats == null) return;
        List<String> keys = new ArrayList<>(), labels = new ArrayList<>();
        keys.add(""); labels.add("Toutes les catégories");
        // Index 0 is the "all" entry with an empty key, so keys stay aligned with the dialog
        // positions.
        for (String k : cats.keySet()) { keys.add(k); labels.add(cats.get(k).getAsString()); }
        new MaterialAlertDialogBuilder(this).setTitle("Catégorie")
                .setItems(labels.toArray(new String[0]), (d, w) -> { cat = keys.get(w); load(); })
                .show();
    }

    private void pickCity() {
        // Position 0 means all cities. Any other position w maps to cities.get(w - 1).
        List<String> items = new ArrayList<>(); items.add("Toutes les villes"); items.addAll(cities);
        new MaterialAlertDialogBuilder(this).setTitle("Ville")
                .setItems(items.toArray(new String[0]), (d, w) -> { city = w == 0 ? "" : cities.get(w - 1); load(); })
                .show();
    }
}
