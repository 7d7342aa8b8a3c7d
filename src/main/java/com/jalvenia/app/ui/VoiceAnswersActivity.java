/*
 * Lists the voice questions from the backend, and for each one shows its moderation status, a play
 * button, record or re-record, and delete. Recording runs through toggle, then a microphone
 * permission request when needed, then start, which writes AAC audio to one cache file. stop runs
 * on a second tap, at the 60-second limit, or in onPause; it uploads the file as multipart. After
 * every change, load rebuilds the whole list from the server. One recording at a time is tracked
 * in rec, recKey and recBtn.
 */
package com.jalvenia.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Gestion des 3 questions vocales : enregistrer / écouter / effacer. */
public class VoiceAnswersActivity extends AppCompatActivity {
    /**
     * Container that load clears and refills on every refresh.
     */
    private LinearLayout col;
    /**
     * Non-null while a recording is in progress; toggle and stop use it to tell the two states
     * apart.
     */
    private MediaRecorder rec;
    private File recFile;
    private String recKey;
    private MaterialButton recBtn;
    /**
     * Question key saved while the microphone permission request is open, used together with
     * recBtn when the result comes back.
     */
    private String pendingKey;
    private final ActivityResultLauncher<String> askMic =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
                // A grant starts recording for the saved card; a denial, or no saved key, only
                // shows a hint.
                if (Boolean.TRUE.equals(ok) && pendingKey != null) start(pendingKey, recBtn);
                else UiUtil.snack(col, "Autorisez le micro pour enregistrer.");
            });

    public static void open(Context c) { c.startActivity(new Intent(c, VoiceAnswersActivity.class)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        col = Screen.build(this, "🎙 Mes questions vocales");
        load();
    }

    private void load() {
        // The list is cleared before the request, and the question cards are added in the
        // callback.
        col.removeAllViews();
        Screen.note(col, "Répondez à voix haute à 3 questions maximum (60 secondes chacune). "
                + "Votre voix rend votre profil plus vivant. L'équipe écoute chaque réponse avant sa mise en ligne.");
        Api.get().getAt("backend/app-features.php", "voiceMine", null, (j, err) -> {
            if (isFinishing()) return;
            // The transport error text is shown when there is one; otherwise a generic message.
            if (!Api.ok(j)) { Screen.note(col, err == null ? "Indisponible pour le moment." : err); return; }
            for (JsonElement e : j.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject();
                String key = RowAdapter.str(q, "key");
                // An answer counts only when "answer" is a JSON object; missing or non-object
                // means nothing is recorded yet.
                JsonObject ans = q.has("answer") && q.get("answer").isJsonObject()
                        ? q.getAsJsonObject("answer") : null;
                LinearLayout box = Screen.card(col);
                Screen.text(box, "« " + RowAdapter.str(q, "q") + " »", 15, true, R.color.mk_text);
                if (ans != null) {
                    String st = RowAdapter.str(ans, "status");
                    // Any status other than "approved" or "rejected", including a missing one, is
                    // shown as pending review.
                    Screen.note(box, "approved".equals(st) ? "✅ En ligne sur votre profil"
                            : "rejected".equals(st) ? "❌ Refusée — enregistrez-en une autre"
                            : "⏳ En cours de vérification");
                    MaterialButton play = Screen.button(box, "▶️ Écouter", false, null);
                    play.setOnClickListener(v -> ProfileExtras.play(this, "backend/app-features.php?action=voiceStream&id="
                            + RowAdapter.num(ans, "id"), play, "▶️ Écouter"));
                }
                MaterialButton rb = Screen.button(box,
                        ans == null ? "🎙 Enregistrer ma réponse" : "🎙 Réenregistrer", ans == null, null);
                rb.setOnClickListener(v -> toggle(key, rb));
                if (ans != null) {
                    Screen.button(box, "🗑 Supprimer", false, v -> {
                        Map<String, String> p2 = new HashMap<>(); p2.put("key", key);
                        // The list reloads whatever the delete result is.
                        Api.get().postFormAt("backend/app-features.php", "voiceDelete", p2, (r2, er2) -> load());
                    });
                }
            }
        });
    }

    private void toggle(String key, MaterialButton btn) {
        // While a recording runs, tapping any card's record button stops it and sends it under
        // recKey.
        if (rec != null) { stop(true); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The key and button are stored for the permission callback, and recording starts from
            // there.
            pendingKey = key; recBtn = btn; askMic.launch(Manifest.permission.RECORD_AUDIO); return;
        }
        start(key, btn);
    }

    private void start(String key, MaterialButton btn) {
        try {
            // Playback is stopped before the microphone is opened.
            ProfileExtras.stop();
            // Every recording overwrites the same cache file.
            recFile = new File(getCacheDir(), "voice_answer.m4a");
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioEncodingBitRate(64000);
            rec.setAudioSamplingRate(44100);
            rec.setMaxDuration(60000);
            // When the 60-second limit is reached, the recording is stopped and sent as if the
            // user had tapped.
            rec.setOnInfoListener((mr, what, extra) -> { if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop(true); });
            rec.setOutputFile(recFile.getAbsolutePath());
            rec.prepare();
            rec.start();
            recKey = key; recBtn = btn;
            btn.setText("🔴 Enregistrement… touchez pour terminer");
        } catch (Exception e) {
            // On a setup failure the recorder is released and rec is cleared, so the next tap
            // starts over.
            if (rec != null) rec.release();
            rec = null; UiUtil.snack(col, "Micro indisponible.");
        }
    }

    private void stop(boolean send) {
        if (rec == null) return;
        boolean ok = false;
        // stop can throw, for example when it is called right after start with no audio captured.
        // ok then stays false, nothing is sent and the list reloads.
        try { rec.stop(); ok = true; } catch (Exception ignored) {}
        rec.release(); rec = null;
        if (!send || !ok) { load(); return; }
        // The recording is read back with a 3 MiB limit passed to the reader.
        byte[] bytes = ImageUtil.readAll(this, Uri.fromFile(recFile), 3L * 1024 * 1024);
        // A file under 2000 bytes, or one that could not be read, counts as too short and is not
        // sent.
        if (bytes == null || bytes.length < 2000) { UiUtil.snack(col, "Enregistrement trop court."); load(); return; }
        recBtn.setText("⏳ Envoi…");
        Map<String, String> p = new HashMap<>(); p.put("key", recKey);
        Api.get().postMultipartAt("backend/app-features.php", "voiceUpload", p, "audio", bytes,
                "voice.m4a", "audio/mp4", (j, err) -> {
                    // The result is ignored once the screen is closing.
                    if (isFinishing()) return;
                    UiUtil.snack(col, Api.ok(j) ? "✅ Réponse envoyée : en ligne après vérification"
                            : (err == null ? Api.error(j, "Envoi impossible.") : err));
                    load();
                });
    }

    /**
     * A recording still in progress when the screen pauses is discarded without sending, and
     * playback is stopped.
     */
    @Override protected void onPause() { if (rec != null) stop(false); ProfileExtras.stop(); super.onPause(); }
}
