/*
 * Runs a two-member compatibility quiz tied to one request id and shows whichever of three screens
 * fits its state. loadResult asks the server for the state: if this user hasn't answered it loads
 * the questions, if only the other member hasn't it shows a waiting screen with an invite button,
 * otherwise it shows the score and per-question comparison. Saving answers calls loadResult again,
 * so the flow always returns to the state check. Every screen clears and refills the one column
 * built in onCreate, and callbacks stop when the activity is finishing.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;

import java.util.HashMap;
import java.util.Map;

/** Compatibility quiz between two connected members. */
public class CompatActivity extends AppCompatActivity {

    /**
     * Endpoint shared by every request here; each call names its action (compatResult,
     * compatQuestions, compatSave, compatInvite).
     */
    static final String EP = "backend/app-features.php";
    private static final String X_RID = "rid";
    private static final String X_NAME = "name";

    private LinearLayout col;
    /**
     * Request id from the intent, 0 when the extra is missing; sent as request_id for the result
     * and invite calls.
     */
    private int rid;
    private String other;

    /**
     * Entry point that packs the request id and the other member's name as extras for onCreate to
     * read.
     */
    public static void open(Context ctx, int requestId, String otherName) {
        Intent i = new Intent(ctx, CompatActivity.class)
                .putExtra(X_RID, requestId).putExtra(X_NAME, otherName);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        rid = getIntent().getIntExtra(X_RID, 0);
        other = getIntent().getStringExtra(X_NAME);
        // A missing or empty name is replaced by a generic label used in every sentence naming the
        // other member.
        if (other == null || other.isEmpty()) {
            other = "votre correspondant(e)";
        }
        col = Screen.build(this, "💞 Test de compatibilité");
        loadResult();
    }

    private void loadResult() {
        col.removeAllViews();
        Screen.note(col, "Chargement…");
        Map<String, String> q = new HashMap<>();
        q.put("request_id", String.valueOf(rid));
        Api.get().getAt(EP, "compatResult", q, (res, err) -> {
            // Drops late responses once the activity is closing, so views are not rebuilt for a
            // screen being left.
            if (isFinishing()) {
                return;
            }
            col.removeAllViews();
            if (!Api.ok(res)) {
                Screen.note(col, err != null ? err : "Test indisponible pour le moment.");
                return;
            }
            // Branch order matters: this user's own answers are required before waiting on the
            // other member is even checked.
            if (!RowAdapter.bool(res, "me_done")) {
                loadQuestions();
            } else if (!RowAdapter.bool(res, "other_done")) {
                waiting();
            } else {
                showResult(res);
            }
        });
    }

    private void waiting() {
        Screen.title(col, "✅ Vos réponses sont enregistrées");
        Screen.note(col, "Le résultat s'affichera dès que " + other + " aura répondu aux 20 questions.");
        // The invite posts the same request id and reports the outcome in a snackbar without
        // changing the screen.
        Screen.button(col, "💌 Inviter " + other + " à répondre", true, v -> {
            Map<String, String> q = new HashMap<>();
            q.put("request_id", String.valueOf(rid));
            Api.get().postFormAt(EP, "compatInvite", q, (res, err) -> UiUtil.snack(col,
                    Api.ok(res) ? "Invitation envoyée 💞" : err != null ? err : "Envoi impossible."));
        });
        Screen.button(col, "✏️ Modifier mes réponses", false, v -> loadQuestions());
    }

    private void showResult(JsonObject res) {
        int score = RowAdapter.num(res, "score");
        Screen.text(col, score + " %", 44, true, R.color.mk_bordeaux).setGravity(Gravity.CENTER_HORIZONTAL);
        // Example: same 14 and total 20 read "14 réponses identiques sur 20 avec" the other name.
        Screen.note(col, RowAdapter.num(res, "same") + " réponses identiques sur "
                + RowAdapter.num(res, "total") + " avec " + other).setGravity(Gravity.CENTER_HORIZONTAL);
        Screen.note(col, "Les différences ne sont pas des obstacles : ce sont de bons sujets de conversation.");
        // A missing or non-array "items" field shows only the score lines and the edit button.
        JsonArray items = res.has("items") && res.get("items").isJsonArray()
                ? res.getAsJsonArray("items") : new JsonArray();
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            boolean match = RowAdapter.bool(it, "match");
            LinearLayout card = Screen.card(col);
            Screen.text(card, (match ? "✅ " : "💬 ") + RowAdapter.str(it, "q"), 15, true, R.color.mk_text);
            Screen.note(card, "Vous : " + RowAdapter.str(it, "mine"));
            Screen.note(card, other + " : " + RowAdapter.str(it, "theirs"));
        }
        Screen.button(col, "✏️ Modifier mes réponses", false, v -> loadQuestions());
    }

    private void loadQuestions() {
        col.removeAllViews();
        Screen.note(col, "Chargement…");
        Api.get().getAt(EP, "compatQuestions", null, (res, err) -> {
            if (isFinishing()) {
                return;
            }
            col.removeAllViews();
            if (!Api.ok(res)) {
                Screen.note(col, err != null ? err : "Questions indisponibles.");
                return;
            }
            JsonArray qs = res.getAsJsonArray("questions");
            // Earlier answers, when present, pre-select each question's option by index.
            JsonArray mine = res.has("mine") && res.get("mine").isJsonArray()
                    ? res.getAsJsonArray("mine") : null;
            Screen.title(col, "20 questions, 3 minutes");
            Screen.note(col, "Répondez sincèrement : vos réponses ne sont visibles que par les personnes avec qui vous avez une conversation, et seulement si elles ont aussi répondu.");
            RadioGroup[] groups = new RadioGroup[qs.size()];
            for (int i = 0; i < qs.size(); i++) {
                JsonObject q = qs.get(i).getAsJsonObject();
                LinearLayout card = Screen.card(col);
                Screen.text(card, (i + 1) + ". " + RowAdapter.str(q, "q"), 15, true, R.color.mk_text);
                RadioGroup group = new RadioGroup(this);
                JsonArray opts = q.getAsJsonArray("options");
                for (int j = 0; j < opts.size(); j++) {
                    RadioButton rb = new RadioButton(this);
                    // Option j gets id 1000 + j, so the chosen index is the id minus 1000; e.g.
                    // the third option has id 1002 and saves as 2.
                    rb.setId(1000 + j);
                    rb.setText(opts.get(j).getAsString());
                    rb.setTextColor(getColor(R.color.mk_text));
                    group.addView(rb);
                }
                if (mine != null && i < mine.size()) {
                    // A saved index outside this question's options matches no button id.
                    group.check(1000 + mine.get(i).getAsInt());
                }
                card.addView(group);
                groups[i] = group;
            }
            Screen.button(col, "💾 Enregistrer mes réponses", true, v -> {
                JsonArray answers = new JsonArray();
                for (int i = 0; i < groups.length; i++) {
                    int checked = groups[i].getCheckedRadioButtonId();
                    // An unanswered group returns -1, below 1000, so saving stops at the first
                    // unanswered question and names it by its 1-based number.
                    if (checked < 1000) {
                        UiUtil.snack(col, "Répondez à la question " + (i + 1) + ".");
                        return;
                    }
                    answers.add(checked - 1000);
                }
                Map<String, String> m = new HashMap<>();
                // Answers go as one JSON array string of option indexes, e.g. "[0,2,1]".
                m.put("answers", answers.toString());
                Api.get().postFormAt(EP, "compatSave", m, (r2, e2) -> {
                    if (Api.ok(r2)) {
                        // On success the state check runs again, leading to the waiting screen or
                        // the result.
                        loadResult();
                    } else {
                        UiUtil.snack(col, e2 != null ? e2 : "Enregistrement impossible.");
                    }
                });
            });
        });
    }
}
