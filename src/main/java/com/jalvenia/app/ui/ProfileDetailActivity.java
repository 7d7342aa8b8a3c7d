/*
 * Shows one member's profile and the actions a member can take on it. The screen starts from a
 * full Profile passed in the intent, or from a bare id, and binds it at once. It then fetches the
 * profile's web page, parses it into a ProfilePage and rebinds the name, photos, like state and
 * media buttons from that. Each member action checks needLogin first, posts to Api, then updates
 * its own button from the JSON reply. The contact button runs whatever contactAction holds, which
 * loadContactState swaps once the server reports an existing conversation or request. Contact and
 * block both need page.toUser, so they wait for loadPage.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.model.Profile;
import com.jalvenia.app.model.ProfilePage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fiche complète d'un profil, avec actions de conversation enrichies. */
public class ProfileDetailActivity extends AppCompatActivity implements Session.Listener {

    /**
     * Intent key for a serialized Profile; onCreate tries this before the id key.
     */
    private static final String EXTRA = "profile";
    /**
     * Intent key for a bare int id, used only when no Profile extra is present.
     */
    private static final String EXTRA_ID = "profile_id";
    private Profile profile;
    /**
     * Null until the first loadPage reply arrives; askContact and confirmBlock check it before
     * reading toUser.
     */
    private ProfilePage page;
    private final List<String> photos = new ArrayList<>();
    /**
     * Index into photos; it is reset to 0 whenever the list is replaced, so it stays in range.
     */
    private int photoIdx;
    private ImageView photoView;
    private TextView counter;
    private MaterialButton btnFav, btnLike, btnContact;
    private boolean liked;
    /**
     * Current behaviour of the contact button, read on every click; onCreate sets it to askContact
     * and loadContactState may replace it.
     */
    private View.OnClickListener contactAction;

    /**
     * The Profile goes through the Serializable extra overload, matching getSerializableExtra in
     * onCreate.
     */
    public static void open(Context c, Profile p) {
        c.startActivity(new Intent(c, ProfileDetailActivity.class)
                .putExtra(EXTRA, p));
    }

    /** Ouverture par identifiant seul. */
    public static void openById(Context c, int id) {
        // The id must be positive; otherwise onCreate finishes the activity before any layout is
        // set.
        c.startActivity(new Intent(c, ProfileDetailActivity.class)
                .putExtra(EXTRA_ID, id));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Serializable ser = getIntent().getSerializableExtra(EXTRA);
        // A full Profile from open is used as is; otherwise a Profile holding only the id is
        // built, and loadPage fills its empty fields later.
        if (ser instanceof Profile) {
            profile = (Profile) ser;
        } else {
            int id = getIntent().getIntExtra(EXTRA_ID, 0);
            // A missing id reads as 0, so the screen closes before setContentView and before the
            // Session listener is added.
            if (id <= 0) { finish(); return; }
            profile = new Profile();
            profile.id = id;
        }

        setContentView(R.layout.activity_profile_detail);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(v -> finish());
        // The share item is always shown as an icon; the family item added next sets no
        // showAsAction, so it lands in the overflow menu.
        MenuItem share = tb.getMenu().add("Partager");
        share.setIcon(R.drawable.ic_share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setOnMenuItemClickListener(mi -> {
            ShareUtil.shareProfile(this, profile.id, profile.prenom,
                    profile.age, profile.ville, ShareUtil.Kind.PROFILE);
            return true;
        });
        tb.getMenu().add("👨‍👩‍👧 Demander l'avis de ma famille").setOnMenuItemClickListener(mi -> {
            ShareUtil.shareProfile(this, profile.id, profile.prenom,
                    profile.age, profile.ville, ShareUtil.Kind.FAMILY);
            return true;
        });
        // Tints the overflow icon white to match the share icon on the header; the icon may be
        // null, hence the check.
        if (tb.getOverflowIcon() != null) tb.getOverflowIcon().setTint(Color.WHITE);

        photoView = findViewById(R.id.photo);
        counter = findViewById(R.id.photo_counter);
        // Tapping the photo steps through the gallery; nextPhoto ignores taps when there are fewer
        // than two photos.
        photoView.setOnClickListener(v -> nextPhoto());

        btnFav = findViewById(R.id.btn_fav);
        btnFav.setOnClickListener(v -> {
            if (needLogin()) return;
            Actions.toggleFavorite(v, profile);
        });

        btnLike = findViewById(R.id.btn_like);
        btnLike.setOnClickListener(v -> like());

        btnContact = findViewById(R.id.btn_contact);
        // The listener reads contactAction at click time, so later swaps by loadContactState take
        // effect without rebinding the button.
        btnContact.setOnClickListener(v -> {
            if (needLogin()) return;
            if (contactAction != null) contactAction.onClick(v);
        });
        contactAction = v -> askContact();

        findViewById(R.id.btn_report).setOnClickListener(v -> {
            if (needLogin()) return;
            Actions.report(v, profile);
        });
        findViewById(R.id.btn_block).setOnClickListener(v -> {
            if (needLogin()) return;
            confirmBlock();
        });
        findViewById(R.id.btn_rose).setOnClickListener(v -> {
            if (needLogin()) return;
            simpleAction(v, "sendRose", "🌹 Rose envoyée !");
        });
        findViewById(R.id.btn_crush).setOnClickListener(v -> {
            if (needLogin()) return;
            simpleAction(v, "crushUser", "💘 Crush envoyé en secret");
        });
        findViewById(R.id.btn_intent).setOnClickListener(v -> {
            if (needLogin()) return;
            askIntention(v);
        });
        // Demande d'accès privé auprès du propriétaire du profil.
        findViewById(R.id.btn_private).setOnClickListener(v -> {
            if (needLogin()) return;
            Map<String, String> p = new HashMap<>();
            p.put("owner_profile", String.valueOf(profile.id));
            v.setEnabled(false);
            // The button stays disabled while the request runs and after success; it is re-enabled
            // only on failure, so the request cannot be sent twice.
            Api.get().postForm("requestPrivateAccess", p, (JsonObject r, String e) -> {
                if (Api.ok(r)) {
                    // The state is read from "status", or from "already" when "status" is empty;
                    // only "granted" shows the granted label, and any other value shows pending.
                    String st = RowAdapter.str(r, "status");
                    if (st.isEmpty()) st = RowAdapter.str(r, "already");
                    ((MaterialButton) v).setText("granted".equals(st)
                            ? "✅ Accès accordé — voir sur le profil complet"
                            : "⏳ Demande envoyée — en attente");
                } else {
                    v.setEnabled(true);
                    // A transport error string e is shown as is; otherwise the server's error code
                    // goes through explain.
                    UiUtil.snack(v, e == null ? explain(r, "Demande impossible.") : e);
                }
            });
        });
        findViewById(R.id.btn_full).setOnClickListener(v ->
                WebActivity.open(this, "profil.php?id=" + profile.id,
                        profile.prenom.isEmpty() ? "Profil" : profile.prenom));

        // Binds the intent data first so the screen fills at once, then starts the two network
        // loads, whose callbacks may rebind parts of it.
        bindProfile();
        Session.get().addListener(this);
        bindFav();
        loadPage();
        loadContactState();
    }

    /**
     * Fills the header, chips and info rows from profile; it runs again from loadPage when the
     * name was empty, so every container is cleared first.
     */
    private void bindProfile() {
        CollapsingToolbarLayout t = findViewById(R.id.collapsing);
        // With age 28 the title reads "<prenom>, 28 ans"; a non-positive age drops the suffix, and
        // an empty name gives "Profil".
        t.setTitle(profile.prenom.isEmpty() ? "Profil"
                : (profile.age > 0 ? profile.prenom + ", " + profile.age + " ans" : profile.prenom));

        // Seeds the gallery with the intent's single photo only when it is empty, so a rebind
        // after loadPage keeps the fetched gallery.
        if (photos.isEmpty() && profile.photo != null) photos.add(profile.photo);
        showPhoto();

        TextView status = findViewById(R.id.status);
        String st = UiUtil.join("   ",
                profile.isVerified() ? "✅ Profil vérifié" : "",
                profile.presenceLabel(),
                profile.featured ? "⭐ Coup de cœur" : "");
        status.setText(st);
        // The status line is hidden when the joined text is empty.
        status.setVisibility(st.isEmpty() ? View.GONE : View.VISIBLE);

        TextView loc = findViewById(R.id.location);
        loc.setText(profile.location().isEmpty() ? "" : "📍 " + profile.location());

        ChipGroup chips = findViewById(R.id.chips);
        // Cleared because bindProfile can run twice; without this, chips would pile up.
        chips.removeAllViews();
        String[] tags = { profile.situation, profile.religion, profile.etudes };
        for (String tag : tags) {
            // Null or empty tags get no chip.
            if (tag == null || tag.isEmpty()) continue;
            Chip c = new Chip(this, null, com.google.android.material.R.attr.chipStyle);
            c.setText(tag);
            c.setChipBackgroundColorResource(R.color.mk_gold_light);
            c.setTextColor(getColor(R.color.mk_bordeaux_dark));
            c.setClickable(false);
            chips.addView(c);
        }

        TextView desc = findViewById(R.id.description);
        desc.setText(profile.description.isEmpty() ? "Pas encore de description." : profile.description);

        LinearLayout infos = findViewById(R.id.infos);
        // Clearing infos also drops views added earlier; loadPage calls showMedia and
        // ProfileExtras only after this rebind, so those views survive.
        infos.removeAllViews();
        addInfo(infos, "💼 Profession",  profile.profession);
        addInfo(infos, "🎓 Études",      profile.etudes);
        addInfo(infos, "🕌 Religion",    profile.religion);
        addInfo(infos, "💍 Situation",   profile.situation);
        addInfo(infos, "📏 Taille",      profile.taille);
        addInfo(infos, "🗣 Langues",     String.join(", ", profile.langues));
        addInfo(infos, "🌍 Pays",        profile.pays);
        // A visit count of zero or less becomes an empty string, which addInfo skips.
        addInfo(infos, "👁 Visites",     profile.visits > 0 ? String.valueOf(profile.visits) : "");
    }

    /**
     * Fetches the profile's HTML page; the reply is dropped when the activity is finishing or html
     * is null. It can run several times, since askContact and confirmBlock call it again.
     */
    private void loadPage() {
        Api.get().getText("profil.php?id=" + profile.id, (html, e) -> {
            if (isFinishing() || html == null) return;
            page = ProfilePage.parse(html);
            // An empty name means the screen was opened by id, so the core fields are copied from
            // the parsed page and the header is rebound.
            if (profile.prenom.isEmpty()) {
                profile.prenom = page.name;
                profile.age = page.age;
                profile.ville = page.city;
                profile.situation = page.situation;
                profile.description = page.bio;
                if (!page.photos.isEmpty()) profile.photo = page.photos.get(0);
                bindProfile();
            }
            // The page's gallery replaces the current photos and restarts at the first one; an
            // empty page gallery leaves the current photo in place.
            if (!page.photos.isEmpty()) {
                photos.clear();
                photos.addAll(page.photos);
                photoIdx = 0;
                showPhoto();
            }
            // Like state comes from the page, since the intent's Profile carries none.
            liked = page.liked;
            bindLike();
            showMedia();
            // Informations complémentaires pour les membres connectés.
            if (Session.get().isLoggedIn()) {
                // Extra details for logged-in members are written into the same status and infos
                // views.
                ProfileExtras.load(this, profile.id,
                        findViewById(R.id.status), findViewById(R.id.infos));
            }
        });
    }

    /** Ajoute une seule fois les boutons vidéo et voix quand le profil en a. */
    private void showMedia() {
        LinearLayout infos = findViewById(R.id.infos);
        // The "media" tag makes this run once, even when loadPage repeats.
        if (infos.findViewWithTag("media") != null) return;
        String video = Api.absolute(page.video);
        String audio = Api.absolute(page.audio);
        // A null from Api.absolute is treated as "no media", so the row is not built when both are
        // missing.
        if (video == null && audio == null) return;
        LinearLayout row = new LinearLayout(this);
        row.setTag("media");
        if (video != null) {
            MaterialButton b = new MaterialButton(this);
            b.setText("🎥 Sa vidéo");
            b.setOnClickListener(v -> {
                // Lecteur vidéo du téléphone, sinon ouverture web.
                Intent i = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(video), "video/*");
                try { startActivity(i); }
                catch (Exception e) { UiUtil.openWeb(this, video); }
            });
            // Zero width with weight 1 makes the two buttons share the row equally; only the video
            // button gets an end margin, as the gap between them.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMarginEnd(UiUtil.dp(this, 6));
            row.addView(b, lp);
        }
        if (audio != null) {
            MaterialButton b = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            b.setText("🎙 Sa voix");
            b.setOnClickListener(v -> toggleAudio(audio, b));
            row.addView(b, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Index 0 puts the media row above the info rows.
        infos.addView(row, 0);
    }

    /**
     * Non-null while audio is preparing or playing; onPause and the second tap release it.
     */
    private MediaPlayer player;
    /**
     * Kept so onPause can reset the label of whichever button started playback.
     */
    private MaterialButton voiceButton;
    private void toggleAudio(String url, MaterialButton b) {
        voiceButton = b;
        // A tap during playback stops it: the player is released and the label reset, so the
        // button works as a toggle.
        if (player != null) { player.release(); player = null; b.setText("🎙 Sa voix"); return; }
        try {
            player = new MediaPlayer();
            player.setDataSource(url);
            // prepareAsync keeps the UI thread free; playback starts in the prepared callback, and
            // completion releases the player and clears the field so the next tap starts over.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(p -> { p.release(); player = null;
                b.setText("🎙 Sa voix"); });
            player.prepareAsync();
            // The stop label is set right away, before playback starts.
            b.setText("⏸ Arrêter");
        } catch (Exception e) { player = null; }
    }

    @Override protected void onPause() {
        // Released before super.onPause, so audio does not keep playing off-screen. The button
        // gets its label back, since nothing plays on return.
        if (player != null) { player.release(); player = null; voiceButton.setText("🎙 Sa voix"); }
        super.onPause();
    }

    private void showPhoto() {
        // With no photos the counter is hidden and the image view keeps its current content.
        if (photos.isEmpty()) { counter.setVisibility(View.GONE); return; }
        String url = Api.absolute(photos.get(photoIdx));
        if (url != null) {
            Glide.with(this).load(url).centerCrop().into(photoView);
        }
        // The counter shows only for two or more photos; at index 0 of 3 it reads "📷 1 / 3  ›".
        counter.setVisibility(photos.size() > 1 ? View.VISIBLE : View.GONE);
        counter.setText("📷 " + (photoIdx + 1) + " / " + photos.size() + "  ›");
    }

    private void nextPhoto() {
        if (photos.size() < 2) return;
        // The modulo wraps around: with 3 photos, index 2 goes back to 0.
        photoIdx = (photoIdx + 1) % photos.size();
        showPhoto();
    }

    /**
     * Toggles the like on the server; the button is disabled until the reply so a second request
     * cannot overlap.
     */
    private void like() {
        if (needLogin()) return;
        btnLike.setEnabled(false);
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(profile.id));
        Api.get().get("likeProfile", p, (JsonObject r, String e) -> {
            btnLike.setEnabled(true);
            if (e != null) { UiUtil.snack(btnLike, e); return; }
            // An auth error in the reply sends the user to needLogin instead of showing a message.
            if (Session.handleAuthError(r)) { needLogin(); return; }
            if (!Api.ok(r)) {
                String err = RowAdapter.str(r, "error");
                // "no_profile" gets a specific hint; other errors use Api.error with a fallback.
                UiUtil.snack(btnLike, "no_profile".equals(err)
                        ? "Créez d'abord votre profil pour aimer un membre."
                        : Api.error(r, "Action impossible."));
                return;
            }
            // The new state comes from the server's "liked" flag rather than flipping the local
            // value, so the label matches the server.
            liked = RowAdapter.bool(r, "liked");
            bindLike();
            UiUtil.snack(btnLike, liked
                    ? "💚 Vous aimez ce profil — il en sera informé"
                    : "« J'aime » retiré");
        });
    }

    private void bindLike() {
        btnLike.setText(liked ? "💚 Aimé" : "🤍 J'aime");
    }

    // ── Enrichissements de conversation ──────────────────────────

    /** Vérifie si une demande de contact existe déjà pour adapter le bouton. */
    private void loadContactState() {
        // Guests have no requests to check, so the default askContact action stays.
        if (!Session.get().isLoggedIn()) return;
        Api.get().postForm("getContactRequests", new HashMap<>(), (JsonObject r, String e) -> {
            if (isFinishing() || !Api.ok(r)) return;
            // Looks up this profile in each list; a conversation wins over a received request,
            // which wins over a sent one.
            JsonObject conv = find(r, "conversations");
            JsonObject recv = find(r, "received");
            JsonObject sent = find(r, "sent");
            if (conv != null) {
                btnContact.setText("💬 Écrire à " + (profile.prenom.isEmpty() ? "ce membre" : profile.prenom));
                // The chat opens with the conversation entry's request_id, name and photo.
                contactAction = v -> ChatActivity.open(this,
                        RowAdapter.num(conv, "request_id"), RowAdapter.str(conv, "prenom"),
                        RowAdapter.str(conv, "photo"), profile.id);
            } else if (recv != null) {
                btnContact.setText("💌 Répondre à sa demande de contact");
                // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity on the messages
                // tab instead of stacking a new one.
                contactAction = v -> startActivity(new Intent(this, MainActivity.class)
                        .putExtra("open_tab", "messages")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else if (sent != null) {
                boolean refused = "refused".equals(RowAdapter.str(sent, "status"));
                btnContact.setText(refused ? "🔒 Demande refusée" : "⏳ Demande envoyée — en attente");
                // A sent request disables the button and leaves contactAction unchanged; with no
                // match in any list the button keeps askContact.
                btnContact.setEnabled(false);
            }
        });
    }

    /**
     * Returns the first object in root[key] whose profile_id equals this profile's id; it returns
     * null when the key is missing, is not an array or has no match, and skips elements that are
     * not objects.
     */
    private JsonObject find(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonArray()) return null;
        for (JsonElement el : root.getAsJsonArray(key)) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            if (RowAdapter.num(o, "profile_id") == profile.id) return o;
        }
        return null;
    }

    private void askContact() {
        // toUser comes only from the parsed page; without it the page is reloaded and the user
        // must tap again.
        if (page == null || page.toUser.isEmpty()) {
            UiUtil.snack(btnContact, "Chargement du profil… réessayez dans un instant.");
            loadPage();
            return;
        }
        TextInputLayout til = new TextInputLayout(this);
        til.setHint("Un petit mot (facultatif)");
        int p = UiUtil.dp(this, 20);
        til.setPadding(p, UiUtil.dp(this, 8), p, 0);
        TextInputEditText et = new TextInputEditText(til.getContext());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMaxLines(4);
        til.addView(et);
        new MaterialAlertDialogBuilder(this)
                .setTitle("💌 Demande de contact")
                .setMessage("Si " + (profile.prenom.isEmpty() ? "ce membre" : profile.prenom)
                        + " accepte, une discussion privée s'ouvrira entre vous.")
                .setView(til)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Envoyer", (d, w) -> sendContact(
                        et.getText() == null ? "" : et.getText().toString().trim()))
                .show();
    }

    /**
     * Sends the request to page.toUser; on success the button stays disabled with the pending
     * label, and on failure it is re-enabled with a message chosen by error code.
     */
    private void sendContact(String note) {
        btnContact.setEnabled(false);
        Map<String, String> p = new HashMap<>();
        p.put("to_user", page.toUser);
        p.put("note", note);
        Api.get().postForm("sendContactRequest", p, (JsonObject r, String e) -> {
            // A transport error re-enables the button and shows the error text.
            if (e != null) { btnContact.setEnabled(true); UiUtil.snack(btnContact, e); return; }
            if (Api.ok(r)) {
                btnContact.setText("⏳ Demande envoyée — en attente");
                UiUtil.snack(btnContact, "💌 Demande envoyée !");
            } else {
                btnContact.setEnabled(true);
                String err = RowAdapter.str(r, "error");
                String m;
                // Message adapté au code d'erreur renvoyé.
                if ("no_profile".equals(err)) m = "Créez d'abord votre profil (onglet Compte).";
                else if ("blocked".equals(err)) m = "Contact indisponible.";
                else if ("paused".equals(err)) m = "Ce profil est en pause et n'accepte pas de nouvelles demandes.";
                else m = Api.error(r, "Une erreur est survenue.");
                UiUtil.snack(btnContact, m);
            }
        });
    }

    /**
     * Shared by rose and crush: posts to_profile to the given endpoint, keeps the button disabled
     * after success, and shows the match message when "matched" is true.
     */
    private void simpleAction(View v, String endpoint, String ok) {
        Map<String, String> p = new HashMap<>();
        p.put("to_profile", String.valueOf(profile.id));
        v.setEnabled(false);
        Api.get().postForm(endpoint, p, (JsonObject r, String e) -> {
            if (Api.ok(r)) {
                boolean match = RowAdapter.bool(r, "matched");
                UiUtil.snack(v, match ? "🔥 C'est réciproque : c'est un match !" : ok);
            } else {
                v.setEnabled(true);
                // Failure re-enables the button; the transport error is preferred, otherwise
                // explain maps the code.
                UiUtil.snack(v, e == null ? explain(r, "Action impossible.") : e);
            }
        });
    }

    /**
     * Nothing is sent unless the user confirms; anchor must be a MaterialButton because of the
     * cast on success.
     */
    private void askIntention(View anchor) {
        TextInputLayout til = new TextInputLayout(this);
        til.setHint("Votre message (facultatif)");
        int pd = UiUtil.dp(this, 20);
        til.setPadding(pd, UiUtil.dp(this, 8), pd, 0);
        TextInputEditText et = new TextInputEditText(til.getContext());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        til.addView(et);
        new MaterialAlertDialogBuilder(this)
                .setTitle("💍 Intention sérieuse")
                .setMessage("Exprimez une intention sérieuse de mariage. Si elle est acceptée, une discussion s'ouvre.")
                .setView(til)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Envoyer", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("to_profile", String.valueOf(profile.id));
                    p.put("message", et.getText() == null ? "" : et.getText().toString().trim());
                    Api.get().postForm("sendIntention", p, (JsonObject r, String e) -> {
                        // Only success disables the button and relabels it; on failure it stays
                        // usable.
                        if (Api.ok(r)) { anchor.setEnabled(false);
                            ((MaterialButton) anchor).setText("💍 Envoyée");
                            UiUtil.snack(anchor, "💍 Intention envoyée"); }
                        else UiUtil.snack(anchor, e == null ? explain(r, "Envoi impossible.") : e);
                    });
                })
                .show();
    }

    /**
     * Maps known server error codes to messages; any other code falls back to Api.error with the
     * caller's default.
     */
    private String explain(JsonObject r, String fallback) {
        switch (RowAdapter.str(r, "error")) {
            case "premium": return "Réservé aux membres Premium 💎";
            case "limit":   return "Limite atteinte pour aujourd'hui.";
            case "blocked": return "Action indisponible avec ce membre.";
            case "no_profile": return "Créez d'abord votre profil (Compte → Mon compte).";
            case "invalid": return "Action impossible sur ce profil.";
            default: return Api.error(r, fallback);
        }
    }

    // ── Blocage ────────────────────────────────────────────────

    private void confirmBlock() {
        // Blocking needs page.toUser too, so a missing page triggers a reload and the user must
        // retry.
        if (page == null || page.toUser.isEmpty()) {
            UiUtil.snack(btnContact, "Réessayez dans un instant.");
            loadPage();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Bloquer ce membre ?")
                .setMessage("Vous ne verrez plus son profil et il ne pourra plus vous contacter. "
                        + "Vous pourrez le débloquer depuis votre compte.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Bloquer", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("to_user", page.toUser);
                    Api.get().postForm("blockUser", p, (JsonObject r, String e) -> {
                        if (Api.ok(r)) {
                            Toast.makeText(this, "🚫 Membre bloqué",
                                    Toast.LENGTH_SHORT).show();
                            // Success closes the screen, since the blocked profile should no
                            // longer be shown.
                            finish();
                        } else UiUtil.snack(btnContact,
                                e == null ? "Blocage impossible, réessayez." : e);
                    });
                })
                .show();
    }

    // ── Divers ───────────────────────────────────────────────────

    private boolean needLogin() {
        // Guests are sent to LoginActivity and get true, which tells the caller to stop.
        if (Session.get().isLoggedIn()) return false;
        startActivity(new Intent(this, LoginActivity.class));
        return true;
    }

    /**
     * Blank or null values add no row; the row is inflated with attachToRoot false and then added
     * explicitly.
     */
    private void addInfo(LinearLayout parent, String label, String value) {
        if (value == null || value.trim().isEmpty()) return;
        View row = LayoutInflater.from(this).inflate(R.layout.row_info, parent, false);
        ((TextView) row.findViewById(R.id.label)).setText(label);
        ((TextView) row.findViewById(R.id.value)).setText(value);
        parent.addView(row);
    }

    private void bindFav() {
        // The favorite label and icon follow Session's state, so this runs at start and on each
        // favorites change.
        boolean fav = Session.get().isFavorite(profile.id);
        btnFav.setText(fav ? "Favori ❤️" : "Favoris");
        btnFav.setIconResource(fav ? R.drawable.ic_heart : R.drawable.ic_heart_outline);
    }

    /**
     * Session.Listener callback, active between addListener in onCreate and removeListener in
     * onDestroy.
     */
    @Override public void onFavoritesChanged() { bindFav(); }

    @Override protected void onDestroy() {
        // profile stays null only when onCreate returned before registering, so the listener is
        // removed only when it may have been added.
        if (profile != null) Session.get().removeListener(this);
        super.onDestroy();
    }
}
