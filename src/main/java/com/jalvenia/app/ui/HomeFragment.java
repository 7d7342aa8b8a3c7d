/*
 * Builds the home screen in code and refills it on demand. onCreateView creates a
 * SwipeRefreshLayout that wraps a ScrollView and one vertical column, col. load() rebuilds that
 * column on resume, when the tab is unhidden, on tab reselection, on pull-to-refresh, and after a
 * successful answer or boost. Guests get renderGuest. Logged-in users get one "home" request whose
 * JSON drives render; if it fails, a profile call and a stats call are fused into the same shape.
 * Every helper appends to col, so call order is display order. Some sections fetch their own data
 * and fill their views when the callback arrives.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.model.Profile;

import java.util.HashMap;
import java.util.Map;

/**
 * Accueil portail (écran principal) :
 * <ul>
 *   <li>compteur de notifications non lues (cloche) ;</li>
 *   <li>encart Ramadan (jour, Iftar) si le calendrier l'indique ;</li>
 *   <li>fiche de complétion du profil (barre de progression) ;</li>
 *   <li>question du jour ;</li>
 *   <li>boost de profil ;</li>
 *   <li>bandeau « profil du jour » ;</li>
 *   <li>raccourcis principaux + nouveaux profils.</li>
 * </ul>
 * Recharge à l'affichage et quand l'onglet actif est retouché.
 */
public class HomeFragment extends Fragment implements MainActivity.Reselectable {

    /**
     * Root view. load turns its spinner on, and each branch that finishes loading turns it off.
     */
    private SwipeRefreshLayout swipe;
    /**
     * The single column every helper appends to. It is null until onCreateView runs, and load uses
     * that as its guard.
     */
    private LinearLayout col;
    /**
     * Badge view, replaced each time header runs for a logged-in user. A guest header leaves it
     * pointing at the previous badge, or null if none was ever built.
     */
    private TextView bellCount;
    /**
     * Last known unread count, kept across rebuilds so each new badge starts with it.
     */
    private int notifCount;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
        // inflater and container are unused because the whole hierarchy is built here in code.
        Context ctx = requireContext();
        swipe = new SwipeRefreshLayout(ctx);
        swipe.setColorSchemeResources(R.color.mk_bordeaux, R.color.mk_gold);
        swipe.setBackgroundColor(ctx.getColor(R.color.mk_cream));

        ScrollView sv = new ScrollView(ctx);
        col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtil.dp(ctx, 16);
        // The bottom padding is larger than the other sides, so the last row does not sit flush
        // with the screen edge.
        col.setPadding(pad, pad, pad, UiUtil.dp(ctx, 32));
        sv.addView(col);
        swipe.addView(sv);

        // A pull rebuilds the whole screen, not just one section.
        swipe.setOnRefreshListener(this::load);
        return swipe;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs for a tab hidden through show/hide. The check avoids loading an
        // invisible tab; onHiddenChanged loads it once it is shown.
        if (!isHidden()) load();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) load();
    }

    /** Onglet déjà actif retouché → on rafraîchit. */
    @Override
    public void onReselected() {
        load();
    }

    /** Met à jour la pastille de la cloche. */
    void setNotifCount(int n) {
        // The count is stored even when no badge exists yet, so the next header can apply it.
        notifCount = n;
        if (bellCount != null) {
            // For example, 150 shows "99+", 7 shows "7", and 0 hides the badge.
            bellCount.setText(n > 99 ? "99+" : String.valueOf(n));
            bellCount.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void load() {
        // Called before the view exists, for example from onReselected, there is nothing to fill
        // yet.
        if (col == null) return;
        if (getActivity() instanceof MainActivity) {
            // Refreshes the stored count from the activity before header rebuilds the badge.
            notifCount = ((MainActivity) getActivity()).notifCount();
        }
        // Guests skip the network for this screen, apart from the new-profiles strip.
        if (!Session.get().isLoggedIn()) {
            swipe.setRefreshing(false);
            renderGuest();
            return;
        }
        swipe.setRefreshing(true);
        // A successful "home" response is passed to render unchanged.
        Api.get().getAt("backend/app-api.php", "home", new HashMap<>(), (r, e) -> {
            // The fragment may have been detached while the request was pending. Going on would
            // reach requireContext, which throws when detached.
            if (!isAdded()) return;
            // An auth failure falls back to the guest layout, like a logged-out session.
            if (Session.handleAuthError(r)) { swipe.setRefreshing(false); renderGuest(); return; }
            if (Api.ok(r)) {
                swipe.setRefreshing(false);
                render(r);
                return;
            }
            // Repli : profil séparé + stats.
            Api.get().get("getUserProfile", null, (p, e2) -> {
                if (!isAdded()) return;
                JsonObject fused = new JsonObject();
                fused.addProperty("success", true);
                JsonObject profile = RowAdapter.obj(p, "profile");
                // With no profile object, has_profile is false, and render shows only the creation
                // card among the profile sections.
                fused.addProperty("has_profile", profile != null);
                if (profile != null) {
                    fused.addProperty("prenom", RowAdapter.str(profile, "prenom"));
                    fused.addProperty("photo", RowAdapter.str(profile, "photo"));
                    fused.addProperty("validated", RowAdapter.num(profile, "validated"));
                    fused.addProperty("boost_until", RowAdapter.str(profile, "boost_until"));
                }
                Api.get().getAt("backend/app-api.php", "stats", new HashMap<>(), (s, e3) -> {
                    // This is the last step of the fallback chain, so the spinner stops here.
                    swipe.setRefreshing(false);
                    if (!isAdded()) return;
                    if (Api.ok(s)) fused.addProperty("completion", RowAdapter.num(s, "completion"));
                    else           fused.addProperty("completion", -1);
                    render(fused);
                });
            });
        });
    }

    private void renderGuest() {
        Context ctx = requireContext();
        // load can run many times, so earlier content is cleared before rebuilding.
        col.removeAllViews();
        header(ctx, "Bienvenue sur Maktoub \uD83C\uDF19", null);
        text(ctx, "Rencontres sérieuses en vue du mariage, dans le respect des valeurs.", false);
        primary(ctx, getString(R.string.register), v -> startActivity(new Intent(ctx, RegisterActivity.class)));
        outlined(ctx, getString(R.string.login), v -> startActivity(new Intent(ctx, LoginActivity.class)));
        // Guests also see the strip of recent profiles.
        newProfiles(ctx);
    }

    private void render(@NonNull JsonObject d) {
        Context ctx = requireContext();
        col.removeAllViews();
        String prenom = RowAdapter.str(d, "prenom");
        // With an empty prenom, no space or name is inserted after the greeting word.
        header(ctx, "Salam" + (prenom.isEmpty() ? "" : " " + prenom) + " \uD83D\uDC4B", RowAdapter.str(d, "photo"));

        // Encart Ramadan (jour + Iftar).
        int ramDay = Ramadan.dayOfRamadan(java.util.Calendar.getInstance());
        if (ramDay > 0) {
            View rv = card(ctx, "\uD83C\uDF19 Ramadan Moubarak — jour " + ramDay,
                    "Iftar à " + Ramadan.cityName(ctx) + " vers "
                            + Ramadan.time(ctx, Ramadan.iftarMillis(ctx, java.util.Calendar.getInstance()))
                            + " (indicatif)");
            rv.setOnClickListener(v -> RamadanActivity.open(ctx));
        }

        boolean hasProfile = RowAdapter.bool(d, "has_profile");
        // Completion, question, profile of the day and boost all need an existing profile, so a
        // user without one sees only the creation card here.
        if (!hasProfile) {
            View pcard = card(ctx, "\u2728 Créez votre profil",
                    "Pour apparaître dans les recherches et pouvoir écrire aux membres.");
            pcard.setOnClickListener(v -> startActivity(new Intent(ctx, MyProfileActivity.class)));
        } else {
            // A validated value of 0 means the profile is still awaiting review. The card has no
            // click action.
            if (RowAdapter.num(d, "validated") == 0) {
                card(ctx, "\u23F3 Profil en attente de validation",
                        "L'équipe le vérifie : il sera bientôt visible.");
            }
            int completion = RowAdapter.num(d, "completion");
            // For example, 60 shows the bar, while 100 (complete) and -1 (unknown, from the
            // fallback) hide it.
            if (completion >= 0 && completion < 100) completion(ctx, completion);

            JsonObject q = RowAdapter.obj(d, "daily_question");
            if (q != null) dailyQuestion(ctx, q);

            // dailyCrush adds its box right away, hidden. That fixes its place between the
            // question and the boost even though its data arrives later.
            dailyCrush(ctx);
            boost(ctx, RowAdapter.str(d, "boost_until"));
        }

        shortcuts(ctx);
        newProfiles(ctx);
    }

    // ---------- En-tête avec cloche & compteur ----------
    private void header(Context ctx, String title, @Nullable String photo) {
        LinearLayout h = new LinearLayout(ctx);
        h.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = new ImageView(ctx);
        av.setBackgroundResource(R.drawable.avatar_bg);
        // When absolute gives null, the launcher icon is used instead of a remote photo.
        String url = Api.absolute(photo);
        if (url != null) Glide.with(av).load(url).circleCrop().into(av);
        else av.setImageResource(R.mipmap.ic_launcher);
        int s = UiUtil.dp(ctx, 46);
        h.addView(av, new LinearLayout.LayoutParams(s, s));

        TextView t = new TextView(ctx);
        t.setText(title);
        t.setTextAppearance(R.style.Mk_Title);
        t.setPadding(UiUtil.dp(ctx, 12), 0, 0, 0);
        h.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Only logged-in users get a bell. That is why bellCount is assigned only inside this
        // branch.
        if (Session.get().isLoggedIn()) {
            FrameLayout bell = new FrameLayout(ctx);
            TextView bi = new TextView(ctx);
            bi.setText("\uD83D\uDD14");
            bi.setTextSize(24);
            bi.setGravity(Gravity.CENTER);
            bell.addView(bi, new FrameLayout.LayoutParams(UiUtil.dp(ctx, 48), UiUtil.dp(ctx, 48)));
            bellCount = new TextView(ctx);
            bellCount.setBackgroundResource(R.drawable.count_bg);
            bellCount.setTextColor(0xFFFFFFFF);
            bellCount.setTextSize(11);
            bellCount.setGravity(Gravity.CENTER);
            bellCount.setMinWidth(UiUtil.dp(ctx, 20));
            bellCount.setPadding(UiUtil.dp(ctx, 4), 0, UiUtil.dp(ctx, 4), 0);
            FrameLayout.LayoutParams brp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, UiUtil.dp(ctx, 20),
                    Gravity.TOP | Gravity.END);
            bell.addView(bellCount, brp);
            bell.setOnClickListener(v -> HostActivity.open(ctx, "notifs"));
            h.addView(bell);
            // Applies the stored count to the freshly built badge. Without this step a rebuilt
            // header would show an empty badge.
            setNotifCount(notifCount);
        }
        col.addView(h);
    }

    // ---------- Complétion du profil ----------
    private void completion(Context ctx, int pct) {
        LinearLayout box = box(ctx);
        TextView t = new TextView(ctx);
        t.setText("\uD83D\uDCAF Votre profil est complet à " + pct + " %");
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(ctx.getColor(R.color.mk_text));
        box.addView(t);
        LinearProgressIndicator bar = new LinearProgressIndicator(ctx);
        bar.setMax(100);
        // Given render's filter, pct is between 0 and 99 here, so the bar is never full.
        bar.setProgress(pct);
        bar.setIndicatorColor(ctx.getColor(R.color.mk_gold));
        bar.setPadding(0, UiUtil.dp(ctx, 8), 0, UiUtil.dp(ctx, 4));
        box.addView(bar);
        TextView sub = new TextView(ctx);
        sub.setText("Un profil complet reçoit beaucoup plus de visites. Touchez pour le compléter ›");
        sub.setTextColor(ctx.getColor(R.color.mk_text_2));
        box.addView(sub);
        box.setOnClickListener(v -> startActivity(new Intent(ctx, MyProfileActivity.class)));
    }

    // ---------- Question du jour ----------
    private void dailyQuestion(Context ctx, @NonNull JsonObject q) {
        LinearLayout box = box(ctx);
        TextView t = new TextView(ctx);
        t.setText("\u2753 Question du jour");
        t.setTextColor(ctx.getColor(R.color.mk_gold));
        t.setTypeface(null, Typeface.BOLD);
        box.addView(t);
        TextView qt = new TextView(ctx);
        qt.setText(RowAdapter.str(q, "q"));
        qt.setTextSize(17);
        qt.setTypeface(Typeface.SERIF, Typeface.BOLD);
        qt.setTextColor(ctx.getColor(R.color.mk_text));
        qt.setPadding(0, UiUtil.dp(ctx, 4), 0, UiUtil.dp(ctx, 6));
        box.addView(qt);

        // A non-empty "mine" means the user has already answered. The box then shows that answer
        // and the others' answers; otherwise it shows an input field.
        String mine = RowAdapter.str(q, "mine");
        if (!mine.isEmpty()) {
            TextView ans = new TextView(ctx);
            ans.setText("Votre réponse : « " + mine + " »");
            ans.setTextColor(ctx.getColor(R.color.mk_text_2));
            box.addView(ans);
            // If "others" is missing or not an array, an empty array is used, so the loop simply
            // adds no lines.
            JsonArray others = q.has("others") && q.get("others").isJsonArray()
                    ? q.getAsJsonArray("others") : new JsonArray();
            for (JsonElement oe : others) {
                JsonObject o = oe.getAsJsonObject();
                TextView line = new TextView(ctx);
                line.setText("\uD83D\uDCAC " + RowAdapter.str(o, "prenom") + ", "
                        + RowAdapter.num(o, "age") + " : « " + RowAdapter.str(o, "answer") + " »");
                line.setTextColor(ctx.getColor(R.color.mk_text));
                line.setPadding(0, UiUtil.dp(ctx, 6), 0, 0);
                // Only entries with a positive pid become clickable links to that profile.
                int otherPid = RowAdapter.num(o, "pid");
                if (otherPid > 0) {
                    line.setOnClickListener(v -> ProfileDetailActivity.openById(ctx, otherPid));
                }
                box.addView(line);
            }
            TextView count = new TextView(ctx);
            count.setText(RowAdapter.num(q, "count") + " réponse(s) aujourd'hui");
            count.setTextSize(12);
            count.setTextColor(ctx.getColor(R.color.mk_text_2));
            count.setPadding(0, UiUtil.dp(ctx, 6), 0, 0);
            box.addView(count);
        } else {
            TextInputLayout til = new TextInputLayout(ctx);
            til.setHint("Votre réponse…");
            TextInputEditText et = new TextInputEditText(til.getContext());
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            til.addView(et);
            box.addView(til);
            MaterialButton send = new MaterialButton(ctx);
            send.setText("Répondre et voir les réponses des autres");
            send.setOnClickListener(v -> {
                String ans = String.valueOf(et.getText()).trim();
                // Blank or whitespace-only input is ignored without sending a request.
                if (ans.isEmpty()) return;
                Map<String, String> p = new HashMap<>();
                p.put("answer", ans);
                // The button stays disabled until the callback runs, which blocks duplicate
                // submissions.
                send.setEnabled(false);
                Api.get().postForm("dailyQAnswer", p, (r, e) -> {
                    send.setEnabled(true);
                    // On success the screen is reloaded, so the box switches to the answered
                    // layout with the others' answers.
                    if (Api.ok(r)) load();
                    else UiUtil.snack(col, e != null ? e : Api.error(r, "Réponse non enregistrée."));
                });
            });
            box.addView(send);
        }
    }

    // ---------- Profil du jour ----------
    private void dailyCrush(Context ctx) {
        LinearLayout box = box(ctx);
        // The box stays hidden if the request fails or returns no "crush", so it never shows
        // empty.
        box.setVisibility(View.GONE);
        Api.get().postForm("getDailyCrush", new HashMap<>(), (r, e) -> {
            if (!isAdded() || !Api.ok(r)) return;
            JsonObject c = RowAdapter.obj(r, "crush");
            if (c == null) return;
            box.setVisibility(View.VISIBLE);
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView av = new ImageView(ctx);
            av.setBackgroundResource(R.drawable.avatar_bg);
            String url = Api.absolute(RowAdapter.str(c, "photo"));
            if (url != null) Glide.with(av).load(url).centerCrop().into(av);
            int s = UiUtil.dp(ctx, 72);
            row.addView(av, new LinearLayout.LayoutParams(s, s));
            TextView t = new TextView(ctx);
            t.setText("\u2728 Votre profil du jour\n" + RowAdapter.str(c, "prenom")
                    + ", " + RowAdapter.num(c, "age") + " \u00B7 " + RowAdapter.str(c, "ville")
                    + "\n\uD83D\uDC9A " + RowAdapter.num(c, "score") + " % compatible");
            t.setTextColor(ctx.getColor(R.color.mk_text));
            t.setPadding(UiUtil.dp(ctx, 12), 0, 0, 0);
            row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            box.addView(row);
            // The whole box is the tap target, not only the photo or the text.
            box.setOnClickListener(v -> SwipeActivity.open(ctx, "daily"));
        });
    }

    // ---------- Boost de profil ----------
    private void boost(Context ctx, String boostUntil) {
        LinearLayout box = box(ctx);
        TextView t = new TextView(ctx);
        // The boost counts as active only when boostUntil parses as a time later than now. Null or
        // malformed values count as inactive.
        boolean active = isFuture(boostUntil);
        t.setText(active
                ? "\uD83D\uDE80 Profil boosté jusqu'au " + boostUntil.substring(0, Math.min(16, boostUntil.length()))
                : "\uD83D\uDE80 Booster mon profil\nApparaissez en tête des recherches pendant 24 h (48 h en Premium), une fois par semaine.");
        t.setTextColor(ctx.getColor(R.color.mk_text));
        box.addView(t);
        // The button appears only while no boost is active.
        if (!active) {
            MaterialButton b = new MaterialButton(ctx);
            b.setText("Booster maintenant");
            b.setOnClickListener(v -> Api.get().postForm("boostProfile", new HashMap<>(), (r, e) -> {
                if (Api.ok(r)) {
                    UiUtil.snack(col, "\uD83D\uDE80 Profil boosté pendant " + RowAdapter.num(r, "hours") + " h !");
                    // Reloading rebuilds this box as active, which removes the button.
                    load();
                } else {
                    String err = RowAdapter.str(r, "error");
                    // The "cooldown" error code gets its own weekly-limit message, whatever the
                    // server text says.
                    if ("cooldown".equals(err)) {
                        UiUtil.snack(col, "Boost déjà utilisé cette semaine. Réessayez plus tard.");
                    } else {
                        UiUtil.snack(col, e != null ? e : Api.error(r, "Boost impossible."));
                    }
                }
            }));
            box.addView(b);
        }
    }

    /**
     * Parses with a US-locale pattern in the device's default time zone. Null, empty or malformed
     * input throws, and the catch turns that into false.
     */
    private static boolean isFuture(@Nullable String s) {
        try {
            java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    java.util.Locale.US).parse(s);
            return d != null && d.getTime() > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    // ---------- Raccourcis ----------
    private void shortcuts(Context ctx) {
        // Array order matters: the switch below maps index 0 to 3 onto these entries. Any other
        // index goes to matches.
        String[][] items = {
                {"\uD83D\uDD25", "Découvrir"}, {"\uD83D\uDC9A", "Qui m'a aimé"},
                {"\uD83D\uDC41\uFE0F", "Visiteurs"}, {"\u2728", "Compatibles"}
        };
        LinearLayout grid = new LinearLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiUtil.dp(ctx, 14);
        col.addView(grid, lp);
        for (int i = 0; i < items.length; i++) {
            // The loop variable is copied into idx because the lambda needs an effectively final
            // value.
            int idx = i;
            TextView item = new TextView(ctx);
            item.setText(items[i][0] + "\n" + items[i][1]);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(ctx.getColor(R.color.mk_text));
            item.setTextSize(13);
            item.setBackgroundResource(R.drawable.menu_item_bg);
            item.setPadding(0, UiUtil.dp(ctx, 10), 0, UiUtil.dp(ctx, 10));
            item.setOnClickListener(v -> {
                // Shortcuts are built only for logged-in users, but the session may end before a
                // tap, so the check runs again at click time.
                if (!Session.get().isLoggedIn()) {
                    startActivity(new Intent(ctx, LoginActivity.class));
                    return;
                }
                switch (idx) {
                    case 0: SwipeActivity.open(ctx, "discover"); break;
                    case 1: HostActivity.openList(ctx, "likes"); break;
                    case 2: HostActivity.openList(ctx, "visitors"); break;
                    default: HostActivity.openList(ctx, "matches"); break;
                }
            });
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Every cell except the last gets an end margin. With weight 1 each, the four cells
            // share the width equally.
            ip.setMarginEnd(UiUtil.dp(ctx, i < 3 ? 6 : 0));
            grid.addView(item, ip);
        }
    }

    // ---------- Nouveaux profils ----------
    private void newProfiles(Context ctx) {
        TextView title = new TextView(ctx);
        title.setText("\uD83C\uDD95 Nouveaux profils");
        title.setTextAppearance(R.style.Mk_Title);
        title.setTextSize(18);
        title.setPadding(0, UiUtil.dp(ctx, 20), 0, UiUtil.dp(ctx, 6));
        col.addView(title);

        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = new LinearLayout(ctx);
        hs.addView(strip);
        col.addView(hs);

        // Requests only the first page of profiles, sorted by recency.
        Map<String, String> p = new HashMap<>();
        p.put("sort", "recent");
        p.put("page", "1");
        Api.get().get("searchProfiles", p, (r, e) -> {
            if (!isAdded() || !Api.ok(r)) return;
            JsonArray list = r.has("profiles") && r.get("profiles").isJsonArray()
                    ? r.getAsJsonArray("profiles") : new JsonArray();
            int shown = 0;
            for (JsonElement el : list) {
                // Stops after 12 cells: shown is tested before it is incremented, so the 13th
                // element triggers the break.
                if (shown++ >= 12) break;
                Profile m = Profile.from(el.getAsJsonObject());
                LinearLayout cell = new LinearLayout(ctx);
                cell.setOrientation(LinearLayout.VERTICAL);
                ImageView img = new ImageView(ctx);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setBackgroundColor(ctx.getColor(R.color.mk_gold_light));
                String url = Api.absolute(m.photo);
                if (url != null) Glide.with(img).load(url).centerCrop().into(img);
                cell.addView(img, new LinearLayout.LayoutParams(
                        UiUtil.dp(ctx, 110), UiUtil.dp(ctx, 140)));
                TextView n = new TextView(ctx);
                n.setText(m.prenom + (m.age > 0 ? ", " + m.age : ""));
                n.setTextColor(ctx.getColor(R.color.mk_text));
                n.setTypeface(null, Typeface.BOLD);
                cell.addView(n);
                TextView sub = new TextView(ctx);
                sub.setText(m.ville);
                sub.setTextSize(12);
                sub.setTextColor(ctx.getColor(R.color.mk_text_2));
                cell.addView(sub);
                // Passes the parsed Profile itself, rather than an id as in the question lines.
                cell.setOnClickListener(v -> ProfileDetailActivity.open(ctx, m));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cp.setMarginEnd(UiUtil.dp(ctx, 10));
                strip.addView(cell, cp);
            }
        });
    }

    /**
     * The box adds itself to col before it is returned. Each call therefore fixes its position at
     * once, even if the caller fills it later.
     */
    private LinearLayout box(Context ctx) {
        LinearLayout b = new LinearLayout(ctx);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackgroundResource(R.drawable.menu_item_bg);
        int p = UiUtil.dp(ctx, 14);
        b.setPadding(p, p, p, p);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = UiUtil.dp(ctx, 12);
        col.addView(b, bp);
        return b;
    }

    /**
     * Returns the box so the caller can attach a click action, as the Ramadan and create-profile
     * cards do.
     */
    private View card(Context ctx, String title, String body) {
        LinearLayout box = box(ctx);
        TextView t = new TextView(ctx);
        t.setText(title);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(ctx.getColor(R.color.mk_text));
        box.addView(t);
        TextView b = new TextView(ctx);
        b.setText(body);
        b.setTextColor(ctx.getColor(R.color.mk_text_2));
        box.addView(b);
        return box;
    }

    /**
     * Plain secondary-colour paragraph. The bold flag only changes the typeface.
     */
    private void text(Context ctx, String s, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(ctx.getColor(R.color.mk_text_2));
        if (bold) t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, UiUtil.dp(ctx, 8), 0, 0);
        col.addView(t);
    }

    private void primary(Context ctx, String label, View.OnClickListener l) {
        MaterialButton b = new MaterialButton(ctx);
        b.setText(label);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(ctx, 52));
        lp.topMargin = UiUtil.dp(ctx, 14);
        col.addView(b, lp);
    }

    private void outlined(Context ctx, String label, View.OnClickListener l) {
        MaterialButton b = new MaterialButton(ctx, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(label);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(ctx, 52));
        lp.topMargin = UiUtil.dp(ctx, 8);
        col.addView(b, lp);
    }
}
