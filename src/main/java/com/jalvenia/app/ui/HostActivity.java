/*
 * Hosts several account screens chosen by the "kind" extra: a favourites grid, the notification
 * list, offer packs, testimonials, or a server-computed list whose "type" names an entry of TYPES.
 * onCreate builds the shared note and retry button, then the widgets the kind needs. onResume
 * calls load(), which dispatches to the loader for that kind. Each loader calls the API, ignores
 * the answer if the activity is finishing, lets failed() show a login or retry prompt, then fills
 * the row adapter, the pack box or the testimonial cards. Favourites skip the network and follow
 * Session's listener, which is added in onCreate and removed in onDestroy.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.BuildConfig;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.model.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Écran hôte titré : favoris, notifications, packs, témoignages et listes du compte. */
public class HostActivity extends AppCompatActivity implements Session.Listener {

    /**
     * Intent extra keys shared by open, openList and onCreate.
     */
    private static final String X_KIND = "kind", X_TYPE = "type";

    /** Types of openList and their titles (the account menu's labels), matched by index. */
    static final String[] TYPES = {"matches", "crushes", "intentions", "likes", "visitors", "todo", "news",
            "stats", "alerts", "referral", "subscription", "leaderboard", "events"};
    /**
     * TITLES[i] is the title of TYPES[i], so both arrays must keep the same order and length;
     * "likes" at index 3 gives "💚 Qui m'a aimé".
     */
    static final String[] TITLES = {"✨ Compatibilités", "💘 Mes crushes", "💍 Intentions", "💚 Qui m'a aimé",
            "👁️ Mes visiteurs", "📥 Mes demandes", "✨ Nouveautés", "📈 Mes statistiques", "🔔 Mes alertes",
            "🎁 Parrainer & gagner", "🎫 Mon abonnement", "🏆 Classements", "🗓️ Événements"};

    /** kind : "favorites", "notifs", "packs" ou "testimonials". */
    public static void open(Context c, String kind) {
        c.startActivity(new Intent(c, HostActivity.class).putExtra(X_KIND, kind));
    }

    /** Liste du compte calculée par le serveur (type : voir TYPES). */
    public static void openList(Context c, String type) {
        c.startActivity(new Intent(c, HostActivity.class).putExtra(X_KIND, "list").putExtra(X_TYPE, type));
    }

    private String kind, type;
    private LinearLayout col, box;
    private TextView note;
    private MaterialButton retry;
    private RecyclerView list;
    private TextInputEditText input;
    private final RowAdapter rows = new RowAdapter();
    private final ProfileAdapter favs = new ProfileAdapter();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // String.valueOf turns a missing extra into "null". That value matches no case and falls
        // to the list branches, whereas switching on a null String would throw.
        kind = String.valueOf(getIntent().getStringExtra(X_KIND));
        type = getIntent().getStringExtra(X_TYPE);
        col = Screen.build(this, title());
        note = Screen.note(col, "");
        // This first click handler reloads; say() later rebinds the button's label and click for
        // login or retry.
        retry = Screen.button(col, getString(R.string.retry), false, v -> load());
        // Starts with both the note and the button hidden.
        say(null, null, null);
        // Packs and testimonials get a text input. Every other kind, including favorites, notifs
        // and server lists, gets a RecyclerView.
        switch (kind) {
            case "packs":
                input = Screen.field(col, "Code promo (optionnel)", InputType.TYPE_CLASS_TEXT, 1);
                break;
            case "testimonials":
                Screen.title(col, "Partagez votre histoire de succès ✨");
                input = Screen.field(col, "Témoignage", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1);
                input.setMinLines(3);
                Screen.button(col, "Envoyer mon témoignage", true, v -> sendTestimonial());
                Screen.title(col, "Lire les témoignages publiés");
                break;
            default:
                list = new RecyclerView(this);
                list.setNestedScrollingEnabled(false);
                boolean grid = "favorites".equals(kind);
                list.setLayoutManager(grid ? new GridLayoutManager(this, 2) : new LinearLayoutManager(this));
                list.setAdapter(grid ? favs : rows);
                col.addView(list, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Holds the pack cards and testimonial cards, which their loaders clear and refill on each
        // load.
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        col.addView(box);
        if ("favorites".equals(kind)) {
            Session.get().addListener(this);
            // Fills the grid at once instead of waiting for the first change.
            onFavoritesChanged();
        }
    }

    private String title() {
        switch (kind) {
            case "favorites": return getString(R.string.tab_favorites);
            case "notifs": return getString(R.string.tab_notifs);
            case "packs": return getString(R.string.tab_packs);
            case "testimonials": return getString(R.string.tab_testimonials);
            default:
                // An unknown or missing type falls back to "Maktoub".
                int i = Arrays.asList(TYPES).indexOf(type);
                return i >= 0 ? TITLES[i] : "Maktoub";
        }
    }

    /** Recharge à chaque retour : une discussion ou une action a pu changer la liste. */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        switch (kind) {
            // Favourites arrive through the Session listener, so there is nothing to fetch.
            case "favorites": return;
            case "packs": packs(); break;
            case "testimonials": testimonials(); break;
            case "notifs": notifs(); break;
            default: rows();
        }
    }

    /** Les lignes du type demandé, calculées par le serveur. */
    private void rows() {
        Map<String, String> q = new HashMap<>();
        q.put("type", type);
        Api.get().get("getList", q, (r, e) -> {
            if (isFinishing()) return;
            List<RowAdapter.Row> out = new ArrayList<>();
            // On failure the list is emptied and failed() has already shown its prompt. The
            // empty-state note appears only after a successful answer with no items.
            boolean failed = failed(r, e);
            if (!failed) for (JsonElement el : items(r, "items")) out.add(row(el.getAsJsonObject()));
            rows.set(out);
            if (!failed && out.isEmpty()) say("Rien à afficher pour le moment 🌙", null, null);
        });
    }

    /** Note (et bouton) au-dessus du contenu ; null les cache. */
    private void say(String msg, String button, View.OnClickListener click) {
        // A null message hides the note, and a null button label hides the retry button.
        note.setText(msg);
        note.setVisibility(msg == null ? View.GONE : View.VISIBLE);
        retry.setVisibility(button == null ? View.GONE : View.VISIBLE);
        retry.setText(button);
        retry.setOnClickListener(click);
    }

    /** Affiche l'échec d'un chargement (connexion demandée, ou erreur avec « Réessayer »). */
    private boolean failed(JsonObject r, String e) {
        // A session error is checked first and replaces the retry button with a login button that
        // opens LoginActivity.
        if (Session.handleAuthError(r)) {
            say("Connectez-vous pour accéder à cet espace.", getString(R.string.login),
                    v -> startActivity(new Intent(this, LoginActivity.class)));
            return true;
        }
        if (!Api.ok(r)) {
            // The transport error e takes precedence over the server's error text.
            say(e != null ? e : Api.error(r, "Indisponible pour le moment."), getString(R.string.retry), v -> load());
            return true;
        }
        // Success hides any prompt left from an earlier attempt.
        say(null, null, null);
        return false;
    }

    private static JsonArray items(JsonObject r, String key) {
        // A missing key, or one that is not an array, reads as an empty array, so the callers'
        // loops simply do nothing.
        return r.has(key) && r.get(key).isJsonArray() ? r.getAsJsonArray(key) : new JsonArray();
    }

    /** Ligne de liste : ouvre sa discussion, son profil ou son lien ; ses boutons sont postés puis la liste recharge. */
    private RowAdapter.Row row(JsonObject o) {
        RowAdapter.Row w = new RowAdapter.Row();
        w.title = RowAdapter.str(o, "title");
        w.subtitle = RowAdapter.str(o, "subtitle");
        w.time = RowAdapter.ago(RowAdapter.str(o, "time"));
        w.photo = RowAdapter.str(o, "photo");
        if (!RowAdapter.str(o, "emoji").isEmpty()) w.emoji = RowAdapter.str(o, "emoji");
        w.badge = RowAdapter.num(o, "badge");
        int rid = RowAdapter.num(o, "request_id"), pid = RowAdapter.num(o, "profile_id");
        String link = RowAdapter.str(o, "link");
        // The click target follows a priority: a request id opens the chat, otherwise a profile id
        // opens the profile, otherwise a non-empty link goes through go(). With none of these, the
        // row has no click.
        if (rid > 0) w.click = v -> ChatActivity.open(this, rid, w.title, w.photo, pid);
        else if (pid > 0) w.click = v -> ProfileDetailActivity.openById(this, pid);
        else if (!link.isEmpty()) w.click = v -> go(link);
        for (JsonElement el : items(o, "actions")) {
            JsonObject a = el.getAsJsonObject();
            JsonObject params = RowAdapter.obj(a, "params");
            // Each button posts its own action name with the params captured for that action.
            w.actions.add(new RowAdapter.Action(RowAdapter.str(a, "label"), RowAdapter.bool(a, "primary"),
                    v -> post(RowAdapter.str(a, "action"), params)));
        }
        return w;
    }

    private void post(String action, JsonObject params) {
        Map<String, String> p = new HashMap<>();
        // Every parameter is sent as a string form field; null params send an empty form.
        if (params != null) for (String k : params.keySet()) p.put(k, RowAdapter.str(params, k));
        Api.get().postForm(action, p, (r, e) -> {
            if (isFinishing()) return;
            if (!Api.ok(r)) UiUtil.snack(col, e != null ? e : Api.error(r, "Action impossible."));
            // Reloads after both success and failure so the list reflects the server's current
            // state.
            load();
        });
    }

    /** Ouvre un lien du site : discussion, profil, packs, sinon la page dans le tunnel web. */
    private void go(String link) {
        // Checks in order: chat link, profile link, offer page, then the web page. find() matches
        // anywhere in the string, so "messages.php?c=42" opens chat 42 whether the link is
        // relative or absolute.
        Matcher m = Pattern.compile("messages\\.php\\?c=(\\d+)").matcher(link);
        if (m.find()) { ChatActivity.open(this, Integer.parseInt(m.group(1)), null, null, 0); return; }
        m = Pattern.compile("profil\\.php\\?id=(\\d+)").matcher(link);
        if (m.find()) { ProfileDetailActivity.openById(this, Integer.parseInt(m.group(1))); return; }
        if (WebActivity.isOfferPage(link)) { open(this, "packs"); return; }
        WebActivity.open(this, link, null);
    }

    // ── Notifications ──
    private void notifs() {
        Api.get().get("getNotifications", null, (r, e) -> {
            if (isFinishing()) return;
            List<RowAdapter.Row> out = new ArrayList<>();
            // A failed load empties the list under the prompt.
            if (failed(r, e)) { rows.set(out); return; }
            for (JsonElement el : items(r, "items")) {
                JsonObject n = el.getAsJsonObject();
                RowAdapter.Row w = new RowAdapter.Row();
                w.emoji = "🔔";
                w.title = RowAdapter.str(n, "title");
                w.subtitle = RowAdapter.str(n, "text");
                w.time = RowAdapter.ago(RowAdapter.str(n, "created_at"));
                // Notifications the server has not marked read appear in bold.
                w.bold = !RowAdapter.bool(n, "read");
                String link = RowAdapter.str(n, "link");
                if (!link.isEmpty()) w.click = v -> go(link);
                out.add(w);
            }
            rows.set(out);
            if (out.isEmpty()) say("Aucune notification pour le moment 🌙", null, null);
            // Shown once: the next visit and the bell count see them as read.
            else Api.get().postForm("markNotificationsRead", new HashMap<>(), (x, y) -> {});
        });
    }

    // ── Packs ──
    private void packs() {
        Api.get().get("getPacks", null, (r, e) -> {
            if (isFinishing() || failed(r, e)) return;
            // Cleared before refilling because onResume reloads on every return.
            box.removeAllViews();
            // When the answer does not mark the account premium, a note shows the free offer.
            if (!RowAdapter.bool(r, "premium")) Screen.note(box, "🎫 Votre offre actuelle : gratuite");
            for (JsonElement el : items(r, "packs")) {
                JsonObject k = el.getAsJsonObject();
                View v = LayoutInflater.from(this).inflate(R.layout.item_pack, box, false);
                String name = RowAdapter.str(k, "title"), url = RowAdapter.str(k, "url");
                ((TextView) v.findViewById(R.id.title)).setText(name);
                ((TextView) v.findViewById(R.id.description)).setText(RowAdapter.str(k, "description"));
                ((TextView) v.findViewById(R.id.price)).setText(RowAdapter.str(k, "price"));
                ((TextView) v.findViewById(R.id.duration)).setText(RowAdapter.str(k, "duration"));
                List<String> feats = new ArrayList<>();
                for (JsonElement f : items(k, "features")) feats.add("✓ " + f.getAsString());
                ((TextView) v.findViewById(R.id.features)).setText(String.join("\n", feats));
                TextView ribbon = v.findViewById(R.id.ribbon);
                ribbon.setText(RowAdapter.str(k, "ribbon"));
                // The ribbon is hidden when its text is empty.
                ribbon.setVisibility(RowAdapter.str(k, "ribbon").isEmpty() ? View.GONE : View.VISIBLE);
                View choose = v.findViewById(R.id.choose);
                // Purchase pages are left out of Play-store builds.
                choose.setVisibility(BuildConfig.PLAY_STORE && WebActivity.isOfferPage(url) ? View.GONE : View.VISIBLE);
                choose.setOnClickListener(x -> {
                    // input is the promo field created in onCreate for the packs kind. An empty
                    // code keeps the url as is. Otherwise "pack.php" with code "AB 10" becomes
                    // "pack.php?promo=AB%2010", and a url that already has "?" gets "&promo="
                    // instead.
                    String code = String.valueOf(input.getText()).trim();
                    WebActivity.open(this, code.isEmpty() ? url
                            : url + (url.contains("?") ? "&" : "?") + "promo=" + Uri.encode(code), name);
                });
                box.addView(v);
            }
        });
    }

    // ── Témoignages ──
    private void testimonials() {
        Api.get().get("getTestimonials", null, (r, e) -> {
            if (isFinishing() || failed(r, e)) return;
            box.removeAllViews();
            for (JsonElement el : items(r, "items")) {
                JsonObject t = el.getAsJsonObject();
                LinearLayout card = Screen.card(box);
                Screen.text(card, "« " + RowAdapter.str(t, "text") + " »", 15, false, R.color.mk_text);
                Screen.note(card, "— " + UiUtil.join(", ", RowAdapter.str(t, "prenom"), RowAdapter.str(t, "ville")));
            }
        });
    }

    private void sendTestimonial() {
        String text = String.valueOf(input.getText()).trim();
        // Empty text sends nothing and shows no message.
        if (text.isEmpty()) return;
        Map<String, String> p = new HashMap<>();
        p.put("text", text);
        Api.get().postForm("sendTestimonial", p, (r, e) -> {
            if (isFinishing()) return;
            if (!Api.ok(r)) { UiUtil.snack(col, e != null ? e : Api.error(r, "Envoi impossible.")); return; }
            // After success the field is cleared and the published list is reloaded.
            input.setText("");
            UiUtil.snack(col, "Merci pour votre témoignage ✨");
            testimonials();
        });
    }

    // ── Favoris ──
    /** La grille suit les changements de favoris faits ici ou ailleurs. */
    @Override public void onFavoritesChanged() {
        // Reads the whole list from Session on each change; an empty list shows the no_favorites
        // note.
        List<Profile> f = Session.get().favorites();
        favs.set(f);
        say(f.isEmpty() ? getString(R.string.no_favorites) : null, null, null);
    }

    @Override protected void onDestroy() {
        // Only the favourites kind registered the listener, so only it unregisters.
        if ("favorites".equals(kind)) Session.get().removeListener(this);
        super.onDestroy();
    }
}
