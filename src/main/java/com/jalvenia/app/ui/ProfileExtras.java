package com.jalvenia.app.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** Petits blocs du détail profil : badge "répond vite" et réponses vocales. */
final class ProfileExtras {
    /**
     * Both fields are static, so only one voice reply plays at a time across every profile screen.
     * "playing" is the button whose label is swapped while its sound loads or plays.
     */
    private ProfileExtras() {}

    private static MediaPlayer player;
    private static MaterialButton playing;

    /** Charge badge + réponses vocales pour un profil et les insère dans {@code box}. */
    static void load(Activity a, int pid, TextView fastBadge, LinearLayout box) {
        Map<String, String> q = new HashMap<>();
        q.put("pid", String.valueOf(pid));

        // The badge and voice requests are independent and may finish in either order. Either one
        // can fail without affecting the other.
        Api.get().getAt("backend/app-features.php", "replyBadge", q, (json, err) -> {
            if (a.isFinishing() || !Api.ok(json)) return;
            if ("fast".equals(RowAdapter.str(json, "badge"))) {
                CharSequence t = fastBadge.getText();
                // Appends to any text already in the badge, with three spaces between them.
                // Otherwise the text is just the badge label.
                fastBadge.setText(((t == null || t.length() == 0) ? "" : t + "   ")
                        + "⚡ Répond vite");
                fastBadge.setVisibility(View.VISIBLE);
            }
        });

        Api.get().getAt("backend/app-features.php", "voiceOf", q, (json, err) -> {
            if (a.isFinishing() || !Api.ok(json)) return;
            // Évite les doublons si on revient sur le profil.
            if (box.findViewWithTag("voice") != null) return;
            JsonArray items = json.has("items") && json.get("items").isJsonArray()
                    ? json.getAsJsonArray("items") : new JsonArray();
            // With no items, no card and no title are added at all.
            if (items.size() == 0) return;

            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setTag("voice");
            Screen.text(card, "🎙 Ses réponses vocales", 16, true, R.color.mk_text);
            for (JsonElement el : items) {
                JsonObject it = el.getAsJsonObject();
                MaterialButton btn = new MaterialButton(a, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
                // The label is captured here so play() and stop() can put it back after loading or
                // playing.
                String label = "▶️ « " + RowAdapter.str(it, "q") + " »";
                btn.setText(label);
                btn.setAllCaps(false);
                btn.setOnClickListener(v -> play(a, RowAdapter.str(it, "path"), btn, label));
                card.addView(btn, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Index 0 puts the voice card above whatever the box already holds.
            box.addView(card, 0);
        });
    }

    /** Télécharge le son puis le lit avec MediaPlayer. */
    static void play(Activity a, String path, MaterialButton btn, String label) {
        // Tapping the button that is already loading or playing only stops it. Tapping another
        // button stops the current sound first.
        if (playing == btn) { stop(); return; }
        stop();
        btn.setText("⏳ Chargement…");
        // Marked before the download, so a later tap or stop() cancels it.
        playing = btn;
        btn.setTag(label); // pour restaurer l'étiquette à l'arrêt
        Api.get().getPathBytes(path, bytes -> {
            // A cancelled download, or one that a newer one for this button already played, is
            // dropped.
            if (a.isFinishing() || playing != btn || player != null) return;
            if (bytes == null) { stop(); UiUtil.snack(btn, "Lecture impossible."); return; }
            try {
                // One fixed cache file is reused and overwritten by each playback.
                File f = new File(a.getCacheDir(), "voice.m4a");
                try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
                player = new MediaPlayer();
                player.setDataSource(f.getAbsolutePath());
                player.setOnCompletionListener(mp -> stop());
                // prepare() is synchronous here, because the source is a local file already
                // written.
                player.prepare();
                player.start();
                btn.setText("⏸ Arrêter");
            } catch (Exception e) {
                // stop() releases a player that failed to prepare and puts the label back.
                stop();
                UiUtil.snack(btn, "Lecture impossible.");
            }
        });
    }

    static void stop() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        // The label is restored only when a String tag is present.
        if (playing != null && playing.getTag() instanceof String) playing.setText((String) playing.getTag());
        playing = null;
    }
}
