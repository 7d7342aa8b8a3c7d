package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Outils du membre : réponses du profil, préférences notifs, vérification, wali, bloqués, photos privées. */
public class MemberToolsActivity extends AppCompatActivity {

    /** Notification kinds (server key, label). */
    private static final String[][] NOTIFS = {
            {"messages", "💬 Nouveaux messages"},
            {"requests", "📥 Demandes de contact"},
            {"likes", "💚 J'aime, roses et crushes reçus"},
            {"visits", "👁️ Visites de mon profil"},
            {"matches", "✨ Nouvelles compatibilités"},
            {"news", "📰 Nouveautés et conseils Maktoub"},
    };

    private LinearLayout col;
    private String tool;

    // Identity check: chosen document, photos by part (recto, verso, selfie), the part being picked.
    private String doc;
    private final Map<String, byte[]> idFiles = new LinkedHashMap<>();
    private final Map<String, MaterialButton> idButtons = new HashMap<>();
    private String pendingPart;
    private Uri shot;

    private final ActivityResultLauncher<String> pickOne = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::gotPart);
    private final ActivityResultLauncher<Uri> takePhoto = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), ok -> gotPart(Boolean.TRUE.equals(ok) ? shot : null));
    private final ActivityResultLauncher<String> pickGallery = registerForActivityResult(
            new ActivityResultContracts.GetMultipleContents(), this::addGallery);

    /** tool : "prompts", "notifs", "verify", "wali", "blocked" ou "gallery". */
    public static void open(Context c, String tool) {
        c.startActivity(new Intent(c, MemberToolsActivity.class).putExtra("tool", tool));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        tool = String.valueOf(getIntent().getStringExtra("tool"));
        String title;
        switch (tool) {
            case "prompts": title = "💬 Mes réponses"; break;
            case "notifs": title = "🔕 Préférences de notifications"; break;
            case "verify": title = "✅ Vérifier mon profil"; break;
            case "wali": title = "👳 Mon wali"; break;
            case "blocked": title = "🚫 Membres bloqués"; break;
            default: tool = "gallery"; title = "🖼️ Mes photos privées";
        }
        col = Screen.build(this, title);
        load();
    }

    /** Relit l'outil sur le serveur et redessine l'écran. */
    private void load() {
        String action;
        switch (tool) {
            case "prompts": action = "getPrompts"; break;
            case "notifs": action = "getNotifPrefs"; break;
            case "verify": action = "getVerification"; break;
            case "wali": action = "getWali"; break;
            case "blocked": action = "getBlocked"; break;
            default: action = "getGallery";
        }
        Api.get().get(action, null, (j, err) -> {
            if (isFinishing()) return;
            col.removeAllViews();
            if (!Api.ok(j)) {
                Screen.note(col, err != null ? err : Api.error(j, "Indisponible pour le moment."));
                Screen.button(col, "Réessayer", false, v -> load());
                return;
            }
            switch (tool) {
                case "prompts": prompts(j); break;
                case "notifs": notifs(j); break;
                case "verify": verify(j); break;
                case "wali": wali(RowAdapter.obj(j, "wali")); break;
                case "blocked": blocked(j); break;
                default: gallery(j);
            }
        });
    }

    // ── Mes réponses ──

    private void prompts(JsonObject j) {
        Screen.note(col, "Vos réponses s'affichent sur votre profil : elles donnent envie de vous écrire.");
        Map<String, TextInputEditText> answers = new LinkedHashMap<>();
        for (JsonElement e : array(j, "items")) {
            JsonObject q = e.getAsJsonObject();
            LinearLayout box = Screen.card(col);
            Screen.text(box, "« " + RowAdapter.str(q, "q") + " »", 15, true, R.color.mk_text);
            TextInputEditText a = Screen.field(box, "Votre réponse…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 2);
            a.setText(RowAdapter.str(q, "answer"));
            answers.put("q" + RowAdapter.num(q, "id"), a);
        }
        Screen.button(col, "💾 Enregistrer mes réponses", true, v -> {
            UiUtil.hideKeyboard(this);
            Map<String, String> p = new HashMap<>();
            // An emptied answer is sent empty, which removes it.
            for (Map.Entry<String, TextInputEditText> e : answers.entrySet())
                p.put(e.getKey(), String.valueOf(e.getValue().getText()).trim());
            post("savePrompts", p, "Vos réponses sont enregistrées");
        });
    }

    // ── Préférences notifs ──

    private void notifs(JsonObject j) {
        Screen.note(col, "Choisissez les notifications que vous souhaitez recevoir.");
        JsonObject prefs = RowAdapter.obj(j, "prefs");
        for (String[] n : NOTIFS) {
            MaterialSwitch sw = new MaterialSwitch(this);
            sw.setText(n[1]);
            sw.setTextColor(getColor(R.color.mk_text));
            // A kind never saved is on.
            sw.setChecked(prefs == null || !prefs.has(n[0]) || RowAdapter.bool(prefs, n[0]));
            sw.setOnCheckedChangeListener((b, on) -> {
                Map<String, String> p = new HashMap<>();
                p.put(n[0], on ? "1" : "0");
                post("saveNotifPrefs", p, on ? "🔔 Notifications activées" : "🔕 Notifications désactivées");
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = UiUtil.dp(this, 12);
            col.addView(sw, lp);
        }
    }

    // ── Vérifier mon profil ──

    private void verify(JsonObject j) {
        String st = RowAdapter.str(j, "status");
        boolean done = "1".equals(st), pending = "pending".equals(st);
        LinearLayout card = Screen.card(col);
        Screen.note(card, "Statut de votre profil");
        Screen.text(card, done ? "✅ vérifié" : pending ? "⏳ en cours de vérification" : "❌ non vérifié",
                17, true, done ? R.color.mk_green : R.color.mk_text);
        if (done || pending) {
            Screen.note(col, done ? "Le badge « vérifié » s'affiche sur votre profil."
                    : "L'équipe compare vos photos : réponse sous 48 h.");
            return;
        }
        Screen.note(col, "Envoyez votre pièce d'identité et un selfie : l'équipe les compare puis les efface. "
                + "Un profil vérifié inspire confiance.");
        Screen.title(col, "Pièce d'identité");
        Screen.button(col, "🪪 Vérifier ma CIN", "cin".equals(doc), v -> chooseDoc("cin"));
        Screen.button(col, "🛂 Vérifier mon passeport", "passport".equals(doc), v -> chooseDoc("passport"));
        if (doc == null) return;
        idButtons.clear();
        if ("cin".equals(doc)) {
            part("recto", "Recto de la CIN");
            part("verso", "Verso de la CIN (facultatif)");
        } else part("recto", "Page avec la photo");
        part("selfie", "Selfie de vérification");
        Screen.button(col, "📤 Envoyer pour vérification", true, v -> sendVerification());
    }

    private void chooseDoc(String d) {
        // Changing the document drops the photos taken for the other one.
        if (!d.equals(doc)) idFiles.clear();
        doc = d;
        load();
    }

    /** Bouton d'une photo à fournir : appareil photo ou galerie. */
    private void part(String key, String label) {
        MaterialButton b = Screen.button(col, (idFiles.get(key) != null ? "✅ " : "📷 ") + label, false, null);
        idButtons.put(key, b);
        b.setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle(label)
                .setItems(new String[]{"📷 Photo", "🖼 Galerie"}, (d, which) -> {
                    pendingPart = key;
                    if (which == 1) { pickOne.launch("image/*"); return; }
                    try {
                        File f = new File(getCacheDir(), "verif_" + key + ".jpg");
                        shot = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                        takePhoto.launch(shot);
                    } catch (Exception e) { UiUtil.snack(col, "Appareil photo indisponible."); }
                })
                .show());
    }

    private void gotPart(Uri uri) {
        if (uri == null || pendingPart == null) return;
        byte[] jpeg = ImageUtil.compress(this, uri);
        if (jpeg == null) { UiUtil.snack(col, "Impossible de lire cette photo."); return; }
        idFiles.put(pendingPart, jpeg);
        MaterialButton b = idButtons.get(pendingPart);
        if (b != null) b.setText(String.valueOf(b.getText()).replaceFirst("^📷", "✅"));
    }

    private void sendVerification() {
        if (idFiles.get("recto") == null) { UiUtil.snack(col, "Ajoutez la photo de votre pièce d'identité."); return; }
        if (idFiles.get("selfie") == null) { UiUtil.snack(col, "Ajoutez votre selfie de vérification."); return; }
        Map<String, byte[]> files = new LinkedHashMap<>();
        // verso may be null: postMultipartFiles skips it.
        for (String k : new String[]{"recto", "verso", "selfie"}) files.put(k, idFiles.get(k));
        Map<String, String> p = new HashMap<>();
        p.put("doc", doc);
        UiUtil.snack(col, "⏳ Envoi…");
        Api.get().postMultipartFiles(Api.MAIN_API, "submitVerification", p, files, (r, e) -> {
            if (isFinishing()) return;
            if (!Api.ok(r)) { UiUtil.snack(col, e != null ? e : Api.error(r, "Envoi impossible.")); return; }
            idFiles.clear();
            doc = null;
            UiUtil.snack(col, "✅ Documents envoyés : vérification sous 48 h");
            load();
        });
    }

    // ── Mon wali ──

    private void wali(JsonObject w) {
        Screen.note(col, "Votre wali (tuteur) peut être associé à vos échanges, dans le respect des valeurs.");
        if (w != null) {
            LinearLayout card = Screen.card(col);
            Screen.text(card, "👳 " + RowAdapter.str(w, "name"), 16, true, R.color.mk_text);
            Screen.note(card, UiUtil.join(" · ", RowAdapter.str(w, "relation"), RowAdapter.str(w, "phone")));
        }
        TextInputEditText name = Screen.field(col, "Nom du wali", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 1);
        TextInputEditText rel = Screen.field(col, "Lien avec vous", InputType.TYPE_CLASS_TEXT, 1);
        TextInputEditText phone = Screen.field(col, "Numéro WhatsApp", InputType.TYPE_CLASS_PHONE, 1);
        name.setText(RowAdapter.str(w, "name"));
        rel.setText(RowAdapter.str(w, "relation"));
        phone.setText(RowAdapter.str(w, "phone"));
        Screen.button(col, "💾 Enregistrer mon wali", true, v -> {
            UiUtil.hideKeyboard(this);
            Map<String, String> p = new HashMap<>();
            p.put("name", String.valueOf(name.getText()).trim());
            p.put("relation", String.valueOf(rel.getText()).trim());
            p.put("phone", String.valueOf(phone.getText()).trim());
            if (p.get("name").isEmpty()) { UiUtil.snack(col, "Indiquez le nom du wali."); return; }
            if (p.get("phone").isEmpty()) { UiUtil.snack(col, "Indiquez son numéro."); return; }
            post("saveWali", p, "✅ Wali enregistré");
        });
        if (w != null) Screen.button(col, "Retirer mon wali", false, v -> post("deleteWali", new HashMap<>(), "Wali retiré"));
    }

    // ── Membres bloqués ──

    private void blocked(JsonObject j) {
        List<RowAdapter.Row> rows = new ArrayList<>();
        for (JsonElement e : array(j, "items")) {
            JsonObject o = e.getAsJsonObject();
            RowAdapter.Row r = new RowAdapter.Row();
            r.title = RowAdapter.str(o, "prenom");
            r.photo = RowAdapter.str(o, "photo");
            Map<String, String> p = new HashMap<>();
            p.put("user_id", RowAdapter.str(o, "user_id"));
            r.actions.add(new RowAdapter.Action("Débloquer", false, v -> post("unblockUser", p, "Membre débloqué")));
            rows.add(r);
        }
        if (rows.isEmpty()) Screen.note(col, "Aucun membre bloqué.");
        else list(rows);
    }

    // ── Mes photos privées ──

    private void gallery(JsonObject j) {
        Screen.note(col, "Vos photos privées ne sont visibles que par les membres à qui vous en donnez l'accès.");
        Screen.button(col, "➕ Ajouter des photos", true, v -> pickGallery.launch("image/*"));
        JsonArray photos = array(j, "photos");
        if (photos.size() == 0) Screen.note(col, "Aucune photo privée pour le moment.");
        for (JsonElement e : photos) {
            JsonObject ph = e.getAsJsonObject();
            LinearLayout card = Screen.card(col);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(Api.absolute(RowAdapter.str(ph, "path"))).into(iv);
            card.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 200)));
            Map<String, String> p = new HashMap<>();
            p.put("id", RowAdapter.str(ph, "id"));
            Screen.button(card, "🗑 Supprimer", false, v -> post("deleteGalleryPhoto", p, "Photo supprimée"));
        }

        Screen.title(col, "Demandes d'accès");
        List<RowAdapter.Row> rows = new ArrayList<>();
        for (JsonElement e : array(j, "requests")) {
            JsonObject o = e.getAsJsonObject();
            RowAdapter.Row r = new RowAdapter.Row();
            r.title = RowAdapter.str(o, "prenom");
            r.photo = RowAdapter.str(o, "photo");
            r.time = RowAdapter.ago(RowAdapter.str(o, "created_at"));
            boolean granted = "granted".equals(RowAdapter.str(o, "status"));
            r.subtitle = granted ? "✅ Accès accordé" : "⏳ En attente de votre réponse";
            r.bold = !granted;
            int pid = RowAdapter.num(o, "profile_id");
            if (pid > 0) r.click = v -> ProfileDetailActivity.openById(this, pid);
            if (!granted) {
                Map<String, String> p = new HashMap<>();
                p.put("id", RowAdapter.str(o, "id"));
                r.actions.add(new RowAdapter.Action("🔓 Accorder l'accès", true, v -> post("grantPrivateAccess", p, "✅ Accès accordé")));
            }
            rows.add(r);
        }
        if (rows.isEmpty()) Screen.note(col, "Aucune demande pour le moment.");
        else list(rows);
    }

    private void addGallery(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        List<byte[]> jpegs = new ArrayList<>();
        for (Uri u : uris) {
            byte[] b = ImageUtil.compress(this, u);
            if (b != null) jpegs.add(b);
        }
        if (jpegs.isEmpty()) { UiUtil.snack(col, "Impossible de lire cette photo."); return; }
        UiUtil.snack(col, "⏳ Envoi…");
        Api.get().postMultipartMany("addGalleryPhotos", new HashMap<>(), "photos", jpegs, (r, e) -> {
            if (isFinishing()) return;
            UiUtil.snack(col, Api.ok(r) ? "✅ Photos ajoutées" : e != null ? e : Api.error(r, "Envoi impossible."));
            load();
        });
    }

    // ── Helpers ──

    /** Envoie une action puis recharge l'écran ; message affiché en cas de succès. */
    private void post(String action, Map<String, String> p, String done) {
        Api.get().postForm(action, p, (r, e) -> {
            if (isFinishing()) return;
            UiUtil.snack(col, Api.ok(r) ? done : e != null ? e : Api.error(r, "Action impossible."));
            load();
        });
    }

    private void list(List<RowAdapter.Row> rows) {
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The page scrolls as a whole.
        rv.setNestedScrollingEnabled(false);
        RowAdapter a = new RowAdapter();
        rv.setAdapter(a);
        a.set(rows);
        col.addView(rv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static JsonArray array(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
}
