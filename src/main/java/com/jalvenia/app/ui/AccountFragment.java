/*
 * Builds the account tab as a scroll view holding one vertical column, which render() empties and
 * refills whenever the fragment resumes or becomes visible again. The content depends on whether
 * Session reports a logged-in user. Guests see a welcome text, register and login buttons and a
 * short discovery menu. Members get grouped sections of menu rows and a logout button. The text,
 * section, item and button helpers all append to the shared col field, so their order of calls in
 * render() is the order on screen.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.notify.NotifyWorker;
import com.jalvenia.app.notify.Push;

import java.util.Arrays;
import java.util.HashMap;

/** Onglet « Compte » : menu construit dynamiquement selon l'état de connexion. */
public class AccountFragment extends Fragment {

    /**
     * Column created in onCreateView and refilled by render(). It is null until the view exists,
     * which is why render() checks it first.
     */
    private LinearLayout col;

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        // The whole view tree is built in code: one scroll view around one vertical column, so
        // long member menus can scroll.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(requireContext().getColor(R.color.mk_cream));
        col = new LinearLayout(requireContext());
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // 20 dp of padding on all four sides, converted to pixels for the current screen density.
        int p = UiUtil.dp(requireContext(), 20);
        col.setPadding(p, p, p, p);
        scroll.addView(col);
        return scroll;
    }

    /**
     * Rebuilding on each resume picks up a login state or lock setting that changed while another
     * screen was in front, because the menu reads them only at build time.
     */
    @Override public void onResume() { super.onResume(); render(); }

    /**
     * A fragment switched with show/hide does not get onResume, so becoming visible again also
     * triggers a rebuild.
     */
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) render();
    }

    private void render() {
        // Guards against a call made before onCreateView has created the column.
        if (col == null) return;
        Context ctx = requireContext();
        // Clearing first lets render() run any number of times and replace the menu, instead of
        // appending duplicate rows.
        col.removeAllViews();

        // Logo
        ImageView logo = new ImageView(ctx);
        logo.setImageResource(R.mipmap.ic_launcher);
        int sz = UiUtil.dp(ctx, 76);
        col.addView(logo, new LinearLayout.LayoutParams(sz, sz));

        // The logged-in flag is read once per render. The two branches below produce entirely
        // different menus.
        boolean logged = Session.get().isLoggedIn();
        if (!logged) {
            text(ctx, "Bienvenue sur Maktoub", true);
            text(ctx, "Il était écrit… Créez votre compte gratuitement et trouvez votre moitié dans le respect des valeurs.", false);
            button(ctx, getString(R.string.register), true, v -> startActivity(new Intent(ctx, RegisterActivity.class)));
            button(ctx, getString(R.string.login), false, v -> startActivity(new Intent(ctx, LoginActivity.class)));

            section(ctx, "Découvrir");
            item(ctx, "⭐ Nos packs", v -> HostActivity.open(ctx, "packs"));
            item(ctx, "💍 Témoignages", v -> HostActivity.open(ctx, "testimonials"));
            item(ctx, "💍 Annuaire mariage", v -> AnnuaireActivity.open(ctx));
            // The row label shows the current language through Tr.label. The click goes through
            // chooseLanguage(), which only calls Tr.set on a real change.
            item(ctx, "🌐 " + Tr.t("Langue") + " : " + Tr.label(Tr.lang()),
                v -> chooseLanguage());
        } else {
            text(ctx, "Mon espace", true);
            text(ctx, Session.get().email(), false);

            section(ctx, "Rencontres");
            item(ctx, "🔥 Découvrir (swipe)", v -> SwipeActivity.open(ctx, "discover"));
            item(ctx, "💌 Crush du jour", v -> SwipeActivity.open(ctx, "daily"));
            // list(type) opens the generic list screen for a type key. web(path, title) opens a
            // page in WebActivity.
            item(ctx, "✨ Compatibilités", v -> list("matches"));
            item(ctx, "💘 Mes crushes", v -> list("crushes"));
            item(ctx, "💍 Intentions", v -> list("intentions"));
            item(ctx, "💚 Qui m'a aimé", v -> list("likes"));
            item(ctx, "👁️ Mes visiteurs", v -> list("visitors"));
            item(ctx, "🤖 Assistant", v -> web("assistant.php", "Assistant"));
            item(ctx, "🎥 Soirées vidéo de groupe", v -> SoireesActivity.open(ctx));
            item(ctx, "🤝 Conseiller matrimonial", v -> CoachActivity.open(ctx));
            item(ctx, "🌙 Mode Ramadan", v -> RamadanActivity.open(ctx));

            section(ctx, "Messagerie");
            item(ctx, "📥 Mes demandes", v -> list("todo"));
            item(ctx, "✨ Nouveautés", v -> list("news"));

            section(ctx, "Mon espace");
            item(ctx, "❤️ Mes favoris", v -> HostActivity.open(ctx, "favorites"));
            item(ctx, "⚙️ Mon compte (profil, photos, confidentialité)",
                v -> startActivity(new Intent(ctx, MyProfileActivity.class)));
            item(ctx, "📈 Mes statistiques", v -> list("stats"));
            item(ctx, "🚀 Mon parcours", v -> web("mon-parcours.php", "Mon parcours"));
            item(ctx, "💬 Mes réponses", v -> MemberToolsActivity.open(ctx, "prompts"));
            item(ctx, "🎙 Mes questions vocales", v -> VoiceAnswersActivity.open(ctx));
            item(ctx, "🔕 Préférences notifs", v -> MemberToolsActivity.open(ctx, "notifs"));
            item(ctx, "✅ Vérifier mon profil", v -> MemberToolsActivity.open(ctx, "verify"));
            item(ctx, "👳 Mon wali", v -> MemberToolsActivity.open(ctx, "wali"));
            item(ctx, "🚫 Membres bloqués", v -> MemberToolsActivity.open(ctx, "blocked"));
            item(ctx, "🔔 Mes alertes", v -> list("alerts"));
            item(ctx, "🖼️ Mes photos privées", v -> MemberToolsActivity.open(ctx, "gallery"));
            item(ctx, "🎁 Parrainer & gagner", v -> list("referral"));
            item(ctx, "🎫 Mon abonnement", v -> list("subscription"));

            section(ctx, "Découvrir");
            item(ctx, "🌍 Communauté et stories", v -> {
                // Switches the host's tab instead of starting a new screen. Nothing happens when
                // the host is another activity.
                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).selectTab(R.id.nav_community);
            });
            item(ctx, "🎬 Reels", v -> web("reels.php", "Reels"));
            item(ctx, "💍 Annuaire mariage", v -> AnnuaireActivity.open(ctx));
            item(ctx, "🏆 Classements", v -> list("leaderboard"));
            item(ctx, "🗓️ Événements", v -> list("events"));
            item(ctx, "📰 Blog", v -> web("blog.php", "Blog"));
            item(ctx, "⭐ Témoignages", v -> HostActivity.open(ctx, "testimonials"));
            item(ctx, "💎 Nos packs", v -> HostActivity.open(ctx, "packs"));

            section(ctx, "Application");
            // The lock state is captured once, so the row label and the click behaviour agree
            // until the next render.
            boolean lockOn = LockActivity.isEnabled(ctx);
            item(ctx, lockOn ? "🔒 Verrouillage par empreinte / code : activé"
                             : "🔓 Verrouiller l'app (empreinte / code)", v -> {
                // There are three outcomes. When the lock is on, it is disabled. When
                // LockActivity.available reports no usable lock, a hint is shown. Otherwise the
                // lock is enabled.
                if (lockOn) { LockActivity.setEnabled(ctx, false); UiUtil.snack(col, "Verrouillage désactivé"); }
                else if (!LockActivity.available(ctx))
                    UiUtil.snack(col, "Configurez d'abord une empreinte ou un code de verrouillage dans les réglages du téléphone.");
                else { LockActivity.setEnabled(ctx, true); UiUtil.snack(col, "🔒 L'app sera verrouillée à chaque ouverture"); }
                // Rebuilds the menu so the row shows the new state. This also runs when enabling
                // was refused, and then the row is unchanged.
                render();
            });
            item(ctx, "🔄 Rechercher une mise à jour", v ->
                    UpdateChecker.check(requireActivity(), true));
            item(ctx, "👋 Revoir le tutoriel",
                    v -> OnboardingActivity.show(ctx));
            item(ctx, "🌐 " + Tr.t("Langue") + " : " + Tr.label(Tr.lang()),
                    v -> chooseLanguage());

            // Logout goes through a confirmation dialog rather than acting at once.
            button(ctx, getString(R.string.logout), false, v -> confirmLogout());
        }

        // The footer is appended after either branch, so it is always the last child of the
        // column.
        TextView footer = new TextView(ctx);
        footer.setText("Maktoub Maghreb · version 4.2.0");
        footer.setTextColor(ctx.getColor(R.color.mk_text_2));
        footer.setTextSize(12);
        footer.setPadding(0, UiUtil.dp(ctx, 24), 0, 0);
        col.addView(footer);
    }

    /**
     * Push registration is dropped first and then the server logout is posted. Cookies, scheduled
     * notification work and the session are cleared in the callback. That callback never reads r
     * or e, so the clearing runs whether the request succeeded or failed.
     */
    private void confirmLogout() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Se déconnecter ?")
                .setNegativeButton("Annuler", null)
                .setPositiveButton(R.string.logout, (d, w) -> {
                    // The application context is taken now because the callback can run after the
                    // fragment is detached, when requireContext() would throw.
                    Context app = requireContext().getApplicationContext();
                    Push.unregister(app);
                    // D'abord l'invalidation SERVEUR du cookie (avant d'effacer
                    // localement), puis le nettoyage.
                    Api.get().postForm("userLogout", new HashMap<>(), (r, e) -> {
                        // Clears cookies in the API client and, separately, in the WebView cookie
                        // store. The null callback means the removal is not awaited.
                        Api.get().clearCookies();
                        CookieManager.getInstance().removeAllCookies(null);
                        NotifyWorker.cancel(app);
                        Session.get().logout();
                        // Badges are refreshed only when the host is MainActivity.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).refreshBadges();
                        }
                        // render() calls requireContext(), so it is skipped when the fragment has
                        // been detached before the response arrives.
                        if (isAdded()) render();
                    });
                })
                .show();
    }

    private void list(String type) { HostActivity.openList(requireContext(), type); }

    private void web(String path, String t) { WebActivity.open(requireContext(), path, t); }

    // --- Helpers d'interface ----------------------------------------------

    private void chooseLanguage() {
        // codes and labels are parallel arrays, so the dialog position "which" selects from both.
        final String[] codes = {"fr", "ar", "en"};
        final String[] labels = {"Français", "العربية", "English"};
        // indexOf returns -1 for a language outside the list, and Math.max turns that into 0. For
        // example, an unknown code preselects Français.
        int cur = Arrays.asList(codes).indexOf(Tr.lang());
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("🌐 Langue · اللغة · Language")
                .setSingleChoiceItems(labels, Math.max(cur, 0), (d, which) -> {
                    d.dismiss();
                    // Tr.set is called only on a real change, so tapping the current language just
                    // closes the dialog.
                    if (!codes[which].equals(Tr.lang()))
                        Tr.set(requireContext(), codes[which]);
                })
                .show();
    }

    /**
     * Appends a centred full-width line. Titles use the Mk_Title style with 12 dp above, and other
     * lines use the secondary colour with 4 dp above.
     */
    private void text(Context c, String s, boolean title) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        if (title) tv.setTextAppearance(R.style.Mk_Title);
        else tv.setTextColor(c.getColor(R.color.mk_text_2));
        tv.setPadding(0, UiUtil.dp(c, title ? 12 : 4), 0, 0);
        col.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends a small bold gold heading, with 22 dp above and 4 dp below, that separates groups of
     * items.
     */
    private void section(Context c, String label) {
        TextView tv = new TextView(c);
        // The label stays as written so that Tr finds it; capitals are applied at display time.
        tv.setText(label);
        tv.setAllCaps(true);
        tv.setTextColor(c.getColor(R.color.mk_gold));
        tv.setTextSize(12);
        tv.setLetterSpacing(0.08f);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setPadding(UiUtil.dp(c, 4), UiUtil.dp(c, 22), 0, UiUtil.dp(c, 4));
        col.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends a tappable full-width row at least 50 dp high, with a chevron added to the label and
     * 6 dp above it. The foreground selector draws touch feedback over the menu_item_bg
     * background.
     */
    private void item(Context c, String label, View.OnClickListener click) {
        TextView tv = new TextView(c);
        tv.setText(label + "   ›");
        tv.setTextColor(c.getColor(R.color.mk_text));
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setMinHeight(UiUtil.dp(c, 50));
        tv.setPadding(UiUtil.dp(c, 14), 0, UiUtil.dp(c, 14), 0);
        tv.setBackgroundResource(R.drawable.menu_item_bg);
        tv.setForeground(c.getDrawable(android.R.drawable.list_selector_background));
        tv.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiUtil.dp(c, 6);
        col.addView(tv, lp);
    }

    /**
     * Primary buttons use the default filled style and the others use the outlined style through
     * the theme attribute. Each button is 54 dp tall with 16 dp above it.
     */
    private void button(Context c, String text, boolean primary, View.OnClickListener click) {
        MaterialButton b = primary ? new MaterialButton(c)
                : new MaterialButton(c, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(text);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(c, 54));
        lp.topMargin = UiUtil.dp(c, 16);
        col.addView(b, lp);
    }
}
