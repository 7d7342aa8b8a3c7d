/*
 * Two groups of static chat helpers. The first loads the state of a "we found each other"
 * declaration for a request id and renders one card into a given slot. The card shows
 * congratulations when confirmed, a cancel option when the current member proposed it, and
 * confirm/decline buttons otherwise. Every action (propose, cancel, respond) posts to the server
 * and then reloads the same slot, so the card follows the server's state. The second group builds
 * up to three opening-message ideas from a fetched profile page and shows them in a bottom sheet,
 * where tapping one fills the composer.
 */
package com.jalvenia.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.model.ProfilePage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Éléments de discussion partagés : bannière « Nous nous sommes trouvés »
 * et idées de premiers messages depuis le profil.
 */
final class ChatExtras {

    /**
     * No instances; everything here is static.
     */
    private ChatExtras() {}

    // --- Nous nous sommes trouvés ---

    static void loadFound(Activity ctx, int rid, String partner, LinearLayout slot) {
        // The server looks the declaration up by request id, not by declaration id; the
        // declaration id comes back in the response and is used for later actions.
        Map<String, String> p = new HashMap<>();
        p.put("request_id", String.valueOf(rid));
        Api.get().postForm("foundGet", p, (data, err) -> {
            // When the activity is closing or the response is not ok, nothing changes and any card
            // already shown stays in place; no error is shown on this path.
            if (ctx.isFinishing() || !Api.ok(data)) return;
            // Clearing first keeps repeated reloads after each action from stacking cards.
            slot.removeAllViews();
            // A missing or non-object "found" value means there is no declaration, so the slot is
            // hidden.
            JsonObject f = data.has("found") && data.get("found").isJsonObject()
                    ? data.getAsJsonObject("found") : null;
            if (f == null) { slot.setVisibility(View.GONE); return; }
            slot.setVisibility(View.VISIBLE);
            String status = RowAdapter.str(f, "status");
            boolean mine = RowAdapter.bool(f, "mine");
            int foundId = RowAdapter.num(f, "id");
            LinearLayout card = Screen.card(slot);
            // "confirmed" is tested before mine, so once confirmed both members see the same
            // congratulations card. Otherwise mine=true shows the waiting card, and mine=false
            // means the partner proposed it.
            if ("confirmed".equals(status)) {
                Screen.text(card, "💍 Félicitations à vous deux !", 16, true, R.color.mk_bordeaux);
                Screen.note(card, "Vos profils sont en pause. Que Dieu bénisse votre union. Partagez "
                        + "votre histoire pour inspirer d'autres membres.");
                Screen.button(card, "⭐ Laisser un témoignage", true,
                        v -> HostActivity.open(ctx, "testimonials"));
            } else if (mine) {
                Screen.text(card, "💍 Vous avez dit « nous nous sommes trouvés »", 15, true, R.color.mk_text);
                Screen.note(card, "En attente de la confirmation de " + partner + ".");
                Screen.button(card, "Annuler", false,
                        v -> respond(ctx, "foundCancel", foundId, null, rid, partner, slot));
            } else {
                Screen.text(card, "💍 " + partner + " pense que vous vous êtes trouvés", 15, true, R.color.mk_text);
                Screen.note(card, "Si vous confirmez, vos deux profils seront mis en pause (vous pourrez "
                        + "les réafficher plus tard).");
                Screen.button(card, "💍 Je confirme", true,
                        v -> respond(ctx, "foundRespond", foundId, "confirm", rid, partner, slot));
                Screen.button(card, "Pas encore", false,
                        v -> respond(ctx, "foundRespond", foundId, "decline", rid, partner, slot));
            }
        });
    }

    /**
     * Posts the declaration id and, when present, the decision; cancel passes a null decision, so
     * only the id is sent.
     */
    private static void respond(Activity ctx, String action, int id, String decision,
                                int rid, String partner, LinearLayout slot) {
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(id));
        if (decision != null) p.put("decision", decision);
        Api.get().postForm(action, p, (data, err) -> {
            // The transport error err takes precedence over the server's message, which in turn
            // falls back to "Action impossible.".
            if (!Api.ok(data)) UiUtil.snack(slot, err != null ? err : Api.error(data, "Action impossible."));
            // The slot is reloaded after success and after failure alike, so the card always ends
            // up matching the server.
            loadFound(ctx, rid, partner, slot);
        });
    }

    static void proposeFound(Activity ctx, int rid, String partner, LinearLayout slot) {
        // Nothing is sent unless the positive button is pressed; the post uses the request id, and
        // the slot is reloaded the same way as in respond.
        new MaterialAlertDialogBuilder(ctx)
                .setTitle("💍 Nous nous sommes trouvés")
                .setMessage("Vous pensez avoir trouvé la bonne personne avec " + partner + " ? Si "
                        + partner + " confirme, vos deux profils seront mis en pause et vous recevrez "
                        + "nos félicitations.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Oui, je le pense", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("request_id", String.valueOf(rid));
                    Api.get().postForm("foundPropose", p, (data, err) -> {
                        if (!Api.ok(data)) UiUtil.snack(slot, err != null ? err : Api.error(data, "Action impossible."));
                        loadFound(ctx, rid, partner, slot);
                    });
                }).show();
    }

    // --- Idées de premiers messages ---

    /** Génère des idées personnalisées depuis le profil du membre. */
    static void openers(Activity ctx, int uid, String partner, EditText composer) {
        // A non-positive uid skips the network call, and the ideas are built only from the
        // partner's name.
        if (uid <= 0) { show(ctx, build(null, partner), composer); return; }
        Api.get().getText("profil.php?id=" + uid, (html, err) -> {
            if (ctx.isFinishing()) return;
            // When the fetch fails, html is null, so build falls back to the partner's name and
            // generic ideas.
            show(ctx, build(html != null ? ProfilePage.parse(html) : null, partner), composer);
        });
    }

    private static List<String> build(ProfilePage pp, String partner) {
        // Takes the first word of the profile name, else of partner, else nothing. For example, "A
        // B" gives "A", so hi is "Salam A, "; with no name, hi is "Salam, ".
        String first = pp != null && !pp.name.isEmpty() ? pp.name.split(" ")[0]
                : (partner != null ? partner.split(" ")[0] : "");
        String hi = "Salam" + (first.isEmpty() ? "" : " " + first) + ", ";
        // The bio is lowercased with the French locale so that the lowercase stems in the table
        // match whatever the original case was.
        String bio = pp != null ? pp.bio.toLowerCase(Locale.FRENCH) : "";
        // LinkedHashSet keeps insertion order and drops identical sentences.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // Angles selon les thèmes de la bio
        String[][] themes = {
            {"voyag", "j'ai vu que vous aimez voyager. Quel est le plus beau voyage que vous ayez fait ?"},
            {"lectur", "vous parlez de lecture dans votre profil. Quel livre vous a le plus marqué(e) ?"},
            {"livre", "vous parlez de livres dans votre profil. Lequel recommanderiez-vous ?"},
            {"cuisin", "vous aimez la cuisine ? Quel est le plat dont vous êtes le plus fier/fière ?"},
            {"sport", "je vois que le sport compte pour vous. Lequel pratiquez-vous ?"},
            {"famille", "la famille semble très importante pour vous, c'est aussi essentiel pour moi. Comment imaginez-vous la vôtre ?"},
            {"nature", "vous aimez la nature ? Quel est votre endroit préféré pour vous ressourcer ?"},
            {"étud", "vous parlez de vos études. Qu'est-ce qui vous a donné envie de choisir ce domaine ?"},
            {"travail", "votre parcours professionnel m'intéresse. Qu'est-ce qui vous plaît le plus dans votre métier ?"},
            {"coran", "votre attachement à la foi m'a touché(e). Quelle place a-t-elle dans votre quotidien ?"},
            {"religi", "la religion semble importante pour vous, pour moi aussi. Comment la vivez-vous au quotidien ?"}
        };
        for (String[] t : themes) {
            // At most two theme ideas are kept, chosen in table order. For example, a bio
            // mentioning sport, travel and family yields the "voyag" and "sport" ideas, and
            // "famille" is skipped.
            if (bio.contains(t[0]) && out.size() < 2) out.add(hi + t[1]);
        }
        // The city idea comes after the themes and before the generic ideas, so it survives
        // truncation unless two themes already filled earlier slots and it is the third.
        if (pp != null && !pp.city.isEmpty())
            out.add(hi + "vous êtes à " + pp.city + " ? Qu'est-ce que vous aimez le plus dans votre ville ?");
        // Compléments universels — toujours assez d'idées
        out.add(hi + "j'ai lu votre profil avec attention et votre description m'a donné envie d'en savoir plus. "
                + "Qu'est-ce qui vous a décidé(e) à vous inscrire sur Maktoub ?");
        out.add(hi + "comment imaginez-vous votre vie de famille dans quelques années ?");
        out.add(hi + "quelles sont les trois qualités les plus importantes pour vous chez un futur conjoint ?");
        List<String> list = new ArrayList<>(out);
        // Keeps only the first three entries. For example, two themes plus a city gives exactly
        // three, and no generic idea is shown.
        return list.subList(0, Math.min(3, list.size()));
    }

    private static void show(Activity ctx, List<String> ideas, EditText composer) {
        BottomSheetDialog sheet = new BottomSheetDialog(ctx);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // 18 dp is converted to pixels for the device density and applied on all four sides.
        int pad = UiUtil.dp(ctx, 18);
        root.setPadding(pad, pad, pad, pad);
        Screen.title(root, "✨ Idées pour commencer");
        Screen.note(root, "Touchez une idée pour la mettre dans votre message, puis personnalisez-la.");
        for (String idea : ideas) {
            LinearLayout c = Screen.card(root);
            Screen.text(c, idea, 15, false, R.color.mk_text);
            c.setOnClickListener(v -> {
                // The idea replaces the composer's existing text, and the cursor is placed at its
                // end so the member can edit it.
                composer.setText(idea);
                composer.setSelection(idea.length());
                composer.requestFocus();
                // Dismissing after filling closes the sheet on the first choice.
                sheet.dismiss();
            });
        }
        sheet.setContentView(root);
        sheet.show();
    }
}
