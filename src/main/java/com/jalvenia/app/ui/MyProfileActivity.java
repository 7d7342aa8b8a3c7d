/*
 * Account screen for creating or editing the member's profile, adding photos, switching search
 * visibility, sharing, changing the password and deleting the account. load fetches
 * getUserProfile, empties the column and calls render, which rebuilds every section from the
 * profile object. Each successful save or upload, and each failed visibility change, calls load
 * again so the screen matches the server. Profile inputs are registered under their server names
 * in fields, which save reads back to build its request. Plain inputs are pre-filled from the
 * profile, while choice and languages inputs open pick dialogs instead of taking typed text. The
 * two photo pickers are registered while the activity is constructed, as the Activity Result API
 * requires them to be registered before the activity starts.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Filters;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.notify.NotifyWorker;
import com.jalvenia.app.notify.Push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mon compte : création / modification du profil, photos, confidentialité, mot de passe, partage, suppression. */
public class MyProfileActivity extends AppCompatActivity {

    /**
     * Column given by Screen.build. load empties it before render refills it, because render only
     * appends.
     */
    private LinearLayout col;
    /** My profile as the server gives it; null until one is created. */
    private JsonObject profile;
    /** Profile fields by their server name, in form order. */
    private final Map<String, TextInputEditText> fields = new LinkedHashMap<>();

    /**
     * Single-image picker. A cancelled pick gives a null uri and is ignored; a chosen one is
     * uploaded as the main photo.
     */
    private final ActivityResultLauncher<String> pickMain = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> { if (uri != null) upload(Collections.singletonList(uri), true); });
    /**
     * Multi-image picker. A cancel gives null or an empty list, both ignored; chosen images are
     * uploaded as extra photos.
     */
    private final ActivityResultLauncher<String> pickMore = registerForActivityResult(
            new ActivityResultContracts.GetMultipleContents(),
            uris -> { if (uris != null && !uris.isEmpty()) upload(uris, false); });

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        col = Screen.build(this, "⚙️ Mon compte");
        load();
    }

    /** Relit le profil sur le serveur puis redessine tout l'écran. */
    private void load() {
        // Sends no parameters. A null answer means failure, and err is shown with a retry button.
        Api.get().get("getUserProfile", null, (j, err) -> {
            if (isFinishing()) return;
            col.removeAllViews();
            if (j == null) {
                Screen.note(col, err);
                Screen.button(col, "Réessayer", false, v -> load());
                return;
            }
            // Stays null when the member has no profile yet. render then shows the creation note
            // and leaves out the photo, privacy and share sections.
            profile = RowAdapter.obj(j, "profile");
            render();
        });
    }

    private void render() {
        // The views are rebuilt, so the old entries must go or save would read inputs that are no
        // longer on screen.
        fields.clear();
        // ── Mes informations ──
        Screen.title(col, "Mes informations");
        if (profile == null) Screen.note(col, "Créez votre profil pour apparaître dans les recherches et pouvoir écrire aux membres.");
        field("prenom", "Prénom *", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 1);
        field("age", "Âge *", InputType.TYPE_CLASS_NUMBER, 1);
        choice("ville", "Ville *", Filters.VILLES);
        choice("genre", "Je suis *", Filters.GENRES);
        choice("pays", "Pays", Filters.PAYS);
        choice("situation", "Situation", Filters.SITUATIONS);
        field("profession", "Profession", InputType.TYPE_CLASS_TEXT, 1);
        choice("etudes", "Études", Filters.ETUDES);
        choice("religion", "Religion", Filters.RELIGIONS);
        choice("origine", "Origine", Filters.ORIGINES);
        choice("enfants", "Enfants", Filters.ENFANTS);
        field("taille", "Taille", InputType.TYPE_CLASS_TEXT, 1);
        // Placed here so "langues" takes this position in the form order of fields.
        languages();
        field("interets", "Centres d'intérêt", InputType.TYPE_CLASS_TEXT, 1);
        field("description", "À propos de moi", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 4);
        Screen.button(col, "💾 Enregistrer mes informations", true, v -> save());

        // Photos, visibility and sharing need a saved profile.
        if (profile != null) {
            Screen.title(col, "📸 Photos");
            // The large main image is shown only when Api.absolute gives a non-null URL for the
            // profile's photo.
            String url = Api.absolute(RowAdapter.str(profile, "photo"));
            if (url != null) {
                ImageView main = new ImageView(this);
                main.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(this).load(url).into(main);
                col.addView(main, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 220)));
            }
            // The main photo plus the others.
            int n = (url != null ? 1 : 0) + (profile.has("photos") && profile.get("photos").isJsonArray()
                    ? profile.getAsJsonArray("photos").size() : 0);
            // Example: a main photo plus a photos array of 3 gives n = 4, so "4 photo(s)". No main
            // photo and no array gives 0, so "Aucune photo".
            Screen.note(col, n == 0 ? "Aucune photo pour le moment." : n + " photo(s) sur votre profil.");
            Screen.button(col, "🖼 Photo principale", true, v -> pickMain.launch("image/*"));
            Screen.button(col, "➕ Ajouter des photos", false, v -> pickMore.launch("image/*"));

            Screen.title(col, "🔒 Confidentialité");
            MaterialSwitch sw = new MaterialSwitch(this);
            sw.setText("Profil visible dans les recherches");
            sw.setTextColor(getColor(R.color.mk_text));
            // A profile without the field counts as visible.
            sw.setChecked(!profile.has("visible") || RowAdapter.num(profile, "visible") != 0);
            // The listener is attached after setChecked, so drawing the saved state does not post
            // a change.
            sw.setOnCheckedChangeListener((b, on) -> {
                Map<String, String> p = new HashMap<>();
                p.put("visible", on ? "1" : "0");
                // On success there is no reload. On failure load redraws the screen, which sets
                // the switch back to the server's value.
                Api.get().postForm("setVisibility", p, (r, e) -> {
                    if (isFinishing()) return;
                    if (Api.ok(r)) UiUtil.snack(col, on ? "👁️ Votre profil apparaît dans les recherches" : "🙈 Votre profil est masqué des recherches");
                    else { UiUtil.snack(col, e != null ? e : Api.error(r, "Action impossible.")); load(); }
                });
            });
            col.addView(sw, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Shares the id, first name, age and city of the loaded profile, not unsaved edits in
            // the form.
            Screen.button(col, "📤 Partager mon profil (WhatsApp…)", false, v -> ShareUtil.shareProfile(this,
                    RowAdapter.num(profile, "id"), RowAdapter.str(profile, "prenom"),
                    RowAdapter.num(profile, "age"), RowAdapter.str(profile, "ville"), ShareUtil.Kind.MINE));
        }

        // ── Changer mon mot de passe ──
        Screen.title(col, "🔑 Mot de passe");
        // Password inputs are built with a null key, so they are neither pre-filled nor part of
        // fields, and save never sends them.
        TextInputEditText cur = password("Mot de passe actuel");
        TextInputEditText p1 = password("Nouveau mot de passe");
        TextInputEditText p2 = password("Confirmer le nouveau mot de passe");
        Screen.button(col, "Changer mon mot de passe", false, v -> changePassword(cur, p1, p2));

        Screen.title(col, "Mon compte");
        Screen.button(col, "🗑 Supprimer mon compte", false, v -> confirmDelete());
    }

    /** Vérifie les champs obligatoires puis crée ou met à jour le profil. */
    private void save() {
        UiUtil.hideKeyboard(this);
        // Clears every profile field's old error first. Password errors are separate and are
        // cleared only by changePassword.
        for (TextInputEditText e : fields.values()) til(e).setError(null);
        int age;
        // Text that is not a number counts as 0, which fails the range check below. Example: "abc"
        // or "17" is refused, "18" passes.
        try { age = Integer.parseInt(value("age")); } catch (NumberFormatException e) { age = 0; }
        // Checks run in form order and stop at the first missing field.
        if (value("prenom").isEmpty()) { error("prenom", "Indiquez votre prénom."); return; }
        if (age < 18 || age > 99) { error("age", "Indiquez un âge entre 18 et 99 ans."); return; }
        if (value("ville").isEmpty()) { error("ville", "Choisissez votre ville."); return; }
        if (value("genre").isEmpty()) { error("genre", "Indiquez si vous êtes un homme ou une femme."); return; }
        Map<String, String> p = new HashMap<>();
        // Sends every registered field trimmed, including choice fields left empty.
        for (String k : fields.keySet()) p.put(k, value(k));
        // The languages are shown "Arabe, Français" and sent "Arabe,Français".
        p.put("langues", value("langues").replace(", ", ","));
        Api.get().postForm("saveProfile", p, (r, e) -> {
            if (isFinishing()) return;
            if (!Api.ok(r)) { UiUtil.snack(col, e != null ? e : Api.error(r, "Enregistrement impossible.")); return; }
            // profile still holds the state from before this save, so null here means the profile
            // was just created.
            UiUtil.snack(col, profile == null ? "✅ Profil créé" : "✅ Informations enregistrées");
            load();
        });
    }

    /** Envoie la ou les photos choisies (compressées en JPEG). */
    private void upload(List<Uri> uris, boolean main) {
        List<byte[]> jpegs = new ArrayList<>();
        for (Uri u : uris) {
            byte[] b = ImageUtil.compress(this, u);
            // Photos that cannot be read or compressed are skipped. Example: 3 picked with 1
            // unreadable sends 2.
            if (b != null) jpegs.add(b);
        }
        // Nothing is sent when no photo at all could be compressed.
        if (jpegs.isEmpty()) { UiUtil.snack(col, "Impossible de lire cette photo."); return; }
        Map<String, String> p = new HashMap<>();
        p.put("main", main ? "1" : "0");
        UiUtil.snack(col, "⏳ Envoi…");
        // All the JPEG bytes go in one multipart request under the part name "photos", with the
        // main flag as a form field.
        Api.get().postMultipartMany("uploadPhotos", p, "photos", jpegs, (r, e) -> {
            if (isFinishing()) return;
            if (!Api.ok(r)) { UiUtil.snack(col, e != null ? e : Api.error(r, "Envoi impossible.")); return; }
            UiUtil.snack(col, main ? "✅ Photo principale enregistrée" : "✅ Photos ajoutées");
            load();
        });
    }

    private void changePassword(TextInputEditText cur, TextInputEditText p1, TextInputEditText p2) {
        UiUtil.hideKeyboard(this);
        // The password values are not trimmed, unlike profile fields read through value.
        String c = String.valueOf(cur.getText()), n = String.valueOf(p1.getText());
        til(cur).setError(null); til(p1).setError(null); til(p2).setError(null);
        // Checks run in order: current password present, new one at least 6 characters,
        // confirmation equal. Each check stops at the first failure.
        if (c.isEmpty()) { til(cur).setError("Indiquez votre mot de passe."); return; }
        if (n.length() < 6) { til(p1).setError("Le mot de passe doit contenir au moins 6 caractères."); return; }
        if (!n.equals(String.valueOf(p2.getText()))) { til(p2).setError("Les mots de passe ne correspondent pas."); return; }
        Map<String, String> p = new HashMap<>();
        p.put("current", c);
        p.put("password", n);
        // The server checks the current password.
        Api.get().postForm("changePassword", p, (r, e) -> {
            if (isFinishing()) return;
            if (!Api.ok(r)) { UiUtil.snack(col, e != null ? e : Api.error(r, "Action impossible.")); return; }
            // The three inputs are cleared only after the server accepts the change.
            cur.setText(""); p1.setText(""); p2.setText("");
            UiUtil.snack(col, "✅ Mot de passe modifié");
        });
    }

    private void confirmDelete() {
        // The negative button has no listener, so it only closes the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Supprimer définitivement mon compte ?")
                .setMessage("Votre profil, vos photos et vos échanges seront effacés. Cette action est irréversible.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Supprimer", (d, w) -> Api.get().postForm("deleteAccount", new HashMap<>(), (r, e) -> {
                    if (!Api.ok(r)) { UiUtil.snack(col, e != null ? e : Api.error(r, "Action impossible.")); return; }
                    // Same local cleanup as a logout: push, both cookie stores, notifications, session.
                    Context app = getApplicationContext();
                    Push.unregister(app);
                    Api.get().clearCookies();
                    CookieManager.getInstance().removeAllCookies(null);
                    NotifyWorker.cancel(app);
                    Session.get().logout();
                    Toast.makeText(app, "Compte supprimé", Toast.LENGTH_SHORT).show();
                    // Closes the account screen after the local session has been ended.
                    finish();
                }))
                .show();
    }

    // ── Form helpers ──

    private TextInputEditText field(String key, String hint, int input, int lines) {
        // Screen.field adds the input to the column. A null key means the input is neither
        // registered in fields nor pre-filled.
        TextInputEditText e = Screen.field(col, hint, input, lines);
        if (key != null) {
            fields.put(key, e);
            // "0" (no age, no height yet) shows an empty field.
            String v = RowAdapter.str(profile, key);
            // Example: a stored age "0" shows an empty field, while "34" shows as is.
            e.setText("0".equals(v) ? "" : v);
        }
        return e;
    }

    /** Champ à choix unique dans une liste de Filters (pas de saisie libre). */
    private void choice(String key, String hint, String[] options) {
        // An input type of none and no focus mean no keyboard opens; a tap opens the list instead.
        TextInputEditText e = field(key, hint, InputType.TYPE_NULL, 1);
        e.setFocusable(false);
        e.setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle(hint)
                .setSingleChoiceItems(options, Arrays.asList(options).indexOf(String.valueOf(e.getText())), (d, which) -> {
                    e.setText(options[which]);
                    // A pick clears the error save may have set on this field.
                    til(e).setError(null);
                    d.dismiss();
                })
                .show());
    }

    /** Langues parlées : choix multiple. */
    private void languages() {
        // Registered by hand, not through field's key, because its saved value is a JSON array,
        // not a string.
        TextInputEditText e = field(null, "Langues parlées", InputType.TYPE_NULL, 1);
        fields.put("langues", e);
        List<String> now = new ArrayList<>();
        if (profile != null && profile.has("langues") && profile.get("langues").isJsonArray())
            for (JsonElement l : profile.getAsJsonArray("langues")) now.add(l.getAsString());
        e.setText(String.join(", ", now));
        e.setFocusable(false);
        e.setOnClickListener(v -> {
            String[] all = Filters.LANGUES;
            boolean[] on = new boolean[all.length];
            // Rebuilds the checked states from the displayed text. An empty text splits to one
            // empty string, which matches no language.
            List<String> cur = Arrays.asList(String.valueOf(e.getText()).split(", "));
            for (int i = 0; i < all.length; i++) on[i] = cur.contains(all[i]);
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Langues parlées")
                    .setMultiChoiceItems(all, on, (d, which, checked) -> on[which] = checked)
                    .setPositiveButton("Valider", (d, w) -> {
                        List<String> picked = new ArrayList<>();
                        for (int i = 0; i < all.length; i++) if (on[i]) picked.add(all[i]);
                        // Example: Français and Arabe ticked give both names joined with ", " in
                        // the order of Filters.LANGUES, not the order they were ticked.
                        e.setText(String.join(", ", picked));
                    })
                    .show();
        });
    }

    private TextInputEditText password(String hint) {
        TextInputEditText e = field(null, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 1);
        // Adds the icon that shows or hides the typed password.
        til(e).setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        return e;
    }

    /**
     * Trimmed text of a registered field. The key must be one that render registered.
     */
    private String value(String key) { return String.valueOf(fields.get(key).getText()).trim(); }

    private void error(String key, String msg) { til(fields.get(key)).setError(msg); }

    /** The TextInputLayout around a field (the field sits in its inner frame). */
    private static TextInputLayout til(TextInputEditText e) {
        // The loop has no null check, so every field passed here must sit inside a TextInputLayout
        // somewhere up its parents.
        android.view.ViewParent v = e.getParent();
        while (!(v instanceof TextInputLayout)) v = v.getParent();
        return (TextInputLayout) v;
    }
}
