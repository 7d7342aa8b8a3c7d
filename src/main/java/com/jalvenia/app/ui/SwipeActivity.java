package com.jalvenia.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Filters;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.model.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Profils un par un : « discover » (recherche) ou « daily » (crush du jour) ; passer, aimer, ouvrir. */
public class SwipeActivity extends AppCompatActivity {

    private static final String X_MODE = "mode";

    /** mode : "discover" ou "daily". */
    public static void open(Context c, String mode) {
        c.startActivity(new Intent(c, SwipeActivity.class).putExtra(X_MODE, mode));
    }

    private String mode;
    private LinearLayout col;
    private final List<Profile> deck = new ArrayList<>();
    /** Last search page dealt and the server's page count (discover only). */
    private int page, pages = 1;
    /** Compatibility of the daily profile, 0 when unknown. */
    private int score;
    private boolean busy;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        mode = getIntent().getStringExtra(X_MODE);
        col = Screen.build(this, "daily".equals(mode) ? "💌 Crush du jour" : "🔥 Découvrir (swipe)");
        load();
    }

    /** Charge la page suivante (discover) ou le profil du jour. */
    private void load() {
        col.removeAllViews();
        Api.JsonCallback cb = (r, e) -> {
            if (isFinishing()) return;
            if (Session.handleAuthError(r)) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
            if (!Api.ok(r)) {
                Screen.note(col, e != null ? e : "no_profile".equals(RowAdapter.str(r, "error"))
                        ? "Créez d'abord votre profil (Compte → Mon compte)." : Api.error(r, "Indisponible pour le moment."));
                Screen.button(col, getString(R.string.retry), false, v -> load());
                return;
            }
            if ("daily".equals(mode)) {
                JsonObject c = RowAdapter.obj(r, "crush");
                pages = 0;
                if (c != null) { deck.add(Profile.from(c)); score = RowAdapter.num(c, "score"); }
            } else {
                page++;
                pages = r.has("pages") ? RowAdapter.num(r, "pages") : 1;
                if (r.has("profiles") && r.get("profiles").isJsonArray())
                    for (JsonElement el : r.getAsJsonArray("profiles"))
                        if (el.isJsonObject()) deck.add(Profile.from(el.getAsJsonObject()));
            }
            show();
        };
        if ("daily".equals(mode)) Api.get().postForm("getDailyCrush", new HashMap<>(), cb);
        else Api.get().get("searchProfiles", new Filters().toQuery(page + 1), cb);
    }

    /** Affiche la carte du dessus, ou la fin du paquet. */
    @SuppressLint("ClickableViewAccessibility")
    private void show() {
        col.removeAllViews();
        if (deck.isEmpty()) {
            // An empty deck asks for the next page while the server has more.
            if (page > 0 && page < pages) { load(); return; }
            Screen.title(col, getString(R.string.end_of_list));
            return;
        }
        Profile p = deck.get(0);
        LinearLayout card = Screen.card(col);
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setBackgroundColor(getColor(R.color.mk_gold_light));
        String url = Api.absolute(p.photo);
        if (url != null) Glide.with(photo).load(url).centerCrop().into(photo);
        else photo.setImageResource(R.drawable.ic_person);
        card.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 380)));
        Screen.text(card, p.age > 0 ? p.prenom + ", " + p.age : p.prenom, 20, true, R.color.mk_text);
        if (!p.location().isEmpty()) Screen.note(card, "📍 " + p.location());
        String facts = UiUtil.join(" · ", p.presenceLabel(), p.isVerified() ? "✅ Profil vérifié" : "",
                p.situation, p.profession);
        if (!facts.isEmpty()) Screen.note(card, facts);
        if (score > 0) Screen.note(card, "💚 " + score + " % compatible");
        card.setOnClickListener(v -> ProfileDetailActivity.open(this, p));

        // Swipe right likes, left passes; a tap opens the profile.
        GestureDetector g = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { ProfileDetailActivity.open(SwipeActivity.this, p); return true; }
            @Override public boolean onFling(MotionEvent a, MotionEvent z, float vx, float vy) {
                if (a == null || Math.abs(vx) < Math.abs(vy)) return false;
                if (vx > 0) like(p); else pass();
                return true;
            }
        });
        photo.setOnTouchListener((v, e) -> g.onTouchEvent(e));

        LinearLayout row = new LinearLayout(this);
        col.addView(row);
        MaterialButton pass = Screen.button(row, "✕ Passer", false, v -> pass());
        MaterialButton like = Screen.button(row, "💚 J'aime", true, v -> like(p));
        for (MaterialButton btn : new MaterialButton[]{pass, like}) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
            lp.width = 0; lp.weight = 1; lp.setMarginEnd(UiUtil.dp(this, 8));
        }
    }

    private void pass() {
        if (!deck.isEmpty()) deck.remove(0);
        show();
    }

    /** « J'aime » puis carte suivante ; un refus laisse la carte en place. */
    private void like(Profile p) {
        if (busy) return;
        busy = true;
        Map<String, String> q = new HashMap<>();
        q.put("id", String.valueOf(p.id));
        Api.get().get("likeProfile", q, (r, e) -> {
            busy = false;
            if (isFinishing()) return;
            if (e != null) { UiUtil.snack(col, e); return; }
            if (Session.handleAuthError(r)) { startActivity(new Intent(this, LoginActivity.class)); return; }
            if (!Api.ok(r)) {
                UiUtil.snack(col, "no_profile".equals(RowAdapter.str(r, "error"))
                        ? "Créez d'abord votre profil pour aimer un membre."
                        : Api.error(r, "Action impossible."));
                return;
            }
            UiUtil.snack(col, RowAdapter.bool(r, "liked")
                    ? "💚 Vous aimez ce profil — il en sera informé" : "« J'aime » retiré");
            pass();
        });
    }
}
