/*
 * Builds a screen in code for writing a community post: category chips, a multi-line text field,
 * an optional photo and an optional poll of two to five option fields. A chip click stores its key
 * in category and repaints every chip. The picker compresses the chosen image into JPEG bytes held
 * in photo. publish() gathers the text, the non-blank poll options and the photo, checks them, and
 * sends them through Social.post, or through Social.postMultipart when a photo is attached. On
 * success it returns RESULT_OK and closes.
 */
package com.jalvenia.app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Social;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Nouvelle publication de la communauté : catégorie, texte, photo et sondage facultatifs. */
public class ComposePostActivity extends AppCompatActivity {

    /** Options d'un sondage : deux au départ, cinq au plus. */
    private static final int MAX_OPTIONS = 5;

    /**
     * Key of the selected category. It starts at "discussion", and paintCategories compares it
     * with each chip's tag.
     */
    private String category = "discussion";
    private ChipGroup cats;
    private TextInputEditText text;
    /**
     * Compressed JPEG bytes of the attached photo, or null when there is none. It decides both
     * what the photo button does and whether publish sends multipart.
     */
    private byte[] photo;
    private ImageView preview;
    private MaterialButton photoButton;
    private LinearLayout options;
    /**
     * Every poll field in display order. Its size numbers the next placeholder and caps how many
     * fields can be added.
     */
    private final List<TextInputEditText> optionFields = new ArrayList<>();

    /**
     * Created as a field initializer because activity result launchers must be registered before
     * the activity is started.
     */
    private final ActivityResultLauncher<String> pickPhoto = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::photoPicked);

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout body = Screen.build(this, "✍️ Nouvelle publication");

        Screen.title(body, "Catégorie");
        cats = new ChipGroup(this);
        for (Map.Entry<String, String> c : CommunityFragment.CATEGORIES.entrySet()) {
            Chip chip = new Chip(this);
            chip.setText(c.getValue());
            chip.setTag(c.getKey());
            // Not checkable: the selection lives only in category and shows only through
            // paintCategories' colours. A click therefore always selects and never toggles off.
            chip.setCheckable(false);
            chip.setOnClickListener(v -> {
                category = c.getKey();
                paintCategories();
            });
            cats.addView(chip);
        }
        body.addView(cats);
        // Paints once so the default category already appears selected before any click.
        paintCategories();

        text = Screen.field(body, "Partagez une pensée, une question, un conseil…",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 5);

        Screen.title(body, "📷 Photo");
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setVisibility(View.GONE);
        body.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 200)));
        // The same button picks a photo, then removes it once one is attached.
        photoButton = Screen.button(body, "📷 Ajouter une photo", false, v -> {
            if (photo == null) pickPhoto.launch("image/*");
            else showPhoto(null, null);
        });

        Screen.title(body, "📊 Sondage");
        Screen.note(body, "Facultatif : au moins deux options.");
        options = new LinearLayout(this);
        options.setOrientation(LinearLayout.VERTICAL);
        body.addView(options);
        // Two empty fields to start, the minimum a poll needs.
        addOption();
        addOption();
        MaterialButton more = Screen.button(body, "➕ Ajouter une option", false, null);
        more.setOnClickListener(v -> {
            addOption();
            // Hides the button once the fifth field exists; starting from two fields, three clicks
            // reach MAX_OPTIONS.
            if (optionFields.size() >= MAX_OPTIONS) more.setVisibility(View.GONE);
        });

        MaterialButton publish = Screen.button(body, "Publier", true, null);
        publish.setOnClickListener(v -> publish(publish));
    }

    /** Colore la pastille choisie, comme les filtres du fil. */
    private void paintCategories() {
        for (int i = 0; i < cats.getChildCount(); i++) {
            Chip chip = (Chip) cats.getChildAt(i);
            boolean on = category.equals(chip.getTag());
            chip.setChipBackgroundColorResource(on ? R.color.mk_bordeaux : R.color.mk_gold_light);
            chip.setTextColor(getColor(on ? R.color.mk_gold_light : R.color.mk_bordeaux_dark));
        }
    }

    private void addOption() {
        optionFields.add(Screen.field(options, "Option " + (optionFields.size() + 1), InputType.TYPE_CLASS_TEXT, 1));
    }

    private void photoPicked(Uri uri) {
        // A cancelled picker returns null and changes nothing.
        if (uri == null) return;
        // A null result means the file could not be read. It is reported without touching the
        // photo already attached.
        byte[] jpeg = ImageUtil.compress(this, uri);
        if (jpeg == null) { UiUtil.snack(preview, "Impossible de lire ce fichier."); return; }
        showPhoto(jpeg, uri);
    }

    /**
     * Called with two nulls, this removes the photo: it clears and hides the preview and restores
     * the "add" label. With bytes and a uri, it shows the picked image and turns the button into
     * "remove".
     */
    private void showPhoto(byte[] jpeg, Uri uri) {
        photo = jpeg;
        preview.setVisibility(jpeg == null ? View.GONE : View.VISIBLE);
        if (uri != null) Glide.with(this).load(uri).centerCrop().into(preview);
        else Glide.with(this).clear(preview);
        photoButton.setText(jpeg == null ? "📷 Ajouter une photo" : "🗑 Retirer la photo");
    }

    private void publish(MaterialButton button) {
        String content = String.valueOf(text.getText()).trim();
        JsonArray poll = new JsonArray();
        for (TextInputEditText o : optionFields) {
            String option = String.valueOf(o.getText()).trim();
            if (!option.isEmpty()) poll.add(option);
        }
        // Blank fields are skipped, so three fields with only one filled still count as one
        // option. That case is rejected; zero options means no poll, and two or more form a poll.
        if (poll.size() == 1) { UiUtil.snack(button, "Un sondage demande au moins deux options."); return; }
        // A post needs at least one of text, a photo or a poll.
        if (content.isEmpty() && photo == null && poll.size() == 0) {
            UiUtil.snack(button, "Écrivez quelque chose à partager.");
            return;
        }
        UiUtil.hideKeyboard(this);
        Map<String, String> p = new HashMap<>();
        p.put("content", content);
        p.put("category", category);
        // The poll travels as a JSON array of its options, only when there is one.
        if (poll.size() > 0) p.put("poll", poll.toString());
        // Blocks double posting while the request is in flight.
        button.setEnabled(false);
        Api.JsonCallback done = (res, err) -> {
            // The answer can arrive after the user has left. The views are then not touched.
            if (isFinishing()) return;
            // Re-enabled on every outcome so a failed attempt can be sent again.
            button.setEnabled(true);
            if (!Api.ok(res)) {
                UiUtil.snack(button, err != null ? err : Api.error(res, "Publication impossible."));
                return;
            }
            Toast.makeText(this, "✅ Publication partagée", Toast.LENGTH_SHORT).show();
            // RESULT_OK tells the caller that a post was created.
            setResult(RESULT_OK);
            finish();
        };
        if (photo != null) Social.postMultipart("createPost", p, "image", photo, "photo.jpg", "image/jpeg", done);
        else Social.post("createPost", p, done);
    }
}
