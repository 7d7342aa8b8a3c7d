/*
 * Translates the visible text of native screens at runtime, from French source strings into Arabic
 * or English, using a lookup map built from TrDict rows. The chosen language is stored in shared
 * preferences; init or set loads it and rebuilds the map. t looks up the whole trimmed text first,
 * then retries on a core stripped of a leading symbol run and a trailing "›". attach runs apply
 * over the window's view tree once and again after layout changes, so text added later is also
 * translated. When French is active the map stays empty and every translating method returns at
 * once.
 */
package com.jalvenia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traduction du texte des écrans natifs (le français reste la base :
 * les textes affichés sont traduits à l'exécution via TrDict).
 */
public final class Tr {
    private Tr() {}

    /**
     * Shared-preferences file; the language code is stored in it under the key "lang".
     */
    private static final String PREFS = "mk_lang";
    private static String lang = "fr";
    /**
     * Maps French text to the target language. It stays empty for French, and build replaces it
     * rather than mutating it.
     */
    private static Map<String, String> map = new HashMap<>();

    // « Label extra ›   » -> préfixe, cœur, suffixe conservés
    private static final Pattern SPLIT = Pattern.compile("^([^\\p{L}\\p{N}«]*)(.*?)(\\s*›)?$", Pattern.DOTALL);

    public static String lang() { return lang; }

    public static void init(Context c) {
        // Defaults to French when nothing is stored. Until this runs, the map is empty and nothing
        // is translated.
        lang = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lang", "fr");
        build();
    }

    /** Change la langue et l'applique à l'application. */
    public static void set(Context c, String l) {
        // The write is asynchronous, but the in-memory language and map change at once.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lang", l).apply();
        lang = l; build();
        // Sets the AppCompat per-app locale so framework resources follow the chosen language as
        // well.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(l));
    }

    public static String label(String l) {
        // Any code other than "ar" or "en" is labelled as French.
        return "ar".equals(l) ? "العربية" : "en".equals(l) ? "English" : "Français";
    }

    private static void build() {
        map = new HashMap<>();
        // Column 1 holds Arabic and column 2 English; column 0 is the French key, so French builds
        // no map. If a key repeats, the later row wins.
        int col = "ar".equals(lang) ? 1 : "en".equals(lang) ? 2 : 0;
        if (col == 0) return;
        for (String[] row : TrDict.ENTRIES) map.put(row[0], row[col]);
    }

    /** Traduction d'un texte ; repli = préfixe/suffixe d'emoji + cœur traduit. */
    public static String t(CharSequence text) {
        // Null stays null; with an empty map the text comes back unchanged as a String.
        if (text == null || map.isEmpty()) return text == null ? null : text.toString();
        String s = text.toString();
        // A whole-text match returns the bare translation, so any surrounding whitespace is
        // dropped.
        String whole = map.get(s.trim());
        if (whole != null) return whole;
        Matcher m = SPLIT.matcher(s);
        // The fallback keeps the prefix and the arrow. If the core is also unknown, the original
        // text is returned unchanged.
        if (m.matches()) {
            String core = m.group(2).trim();
            String tr = map.get(core);
            if (tr != null) return m.group(1) + tr + (m.group(3) != null ? m.group(3) : "");
        }
        return s;
    }

    /** Traduit toute la vue, puis à nouveau après chaque mise en page. */
    public static void attach(Activity a) {
        // Nothing to translate in French, so no listener is installed.
        if (map.isEmpty()) return;
        View root = a.getWindow().getDecorView();
        apply(root);
        // A tag under R.id.title marks the decor view, so repeated attach calls translate again
        // but add only one layout listener.
        if (root.getTag(com.jalvenia.app.R.id.title) != null) return;
        root.setTag(com.jalvenia.app.R.id.title, Boolean.TRUE);
        Runnable pass = () -> apply(root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Each layout cancels the pending pass and reschedules it 120 ms later, so a burst of
            // layouts gives one pass. Translated text is normally not itself a key, so that pass
            // changes nothing and triggers no further layouts.
            @Override public void onGlobalLayout() { root.removeCallbacks(pass); root.postDelayed(pass, 120); }
        });
    }

    /** Traduit récursivement les textes, indices, titres et menus d'une vue. */
    public static void apply(View v) {
        if (v == null || map.isEmpty()) return;
        // A TextInputLayout is also a ViewGroup, so its own hint is handled here and its children
        // are still visited below.
        if (v instanceof TextInputLayout) {
            TextInputLayout til = (TextInputLayout) v;
            CharSequence h = til.getHint();
            if (h != null) { String tr = t(h); if (!tr.contentEquals(h)) til.setHint(tr); }
        }
        // For edit fields only the hint is translated, never the typed text; the else-if keeps the
        // TextView branch from touching them.
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            CharSequence h = et.getHint();
            if (h != null) { String tr = t(h); if (!tr.contentEquals(h)) et.setHint(tr); }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence txt = tv.getText();
            // Only texts of 1 to 159 characters are looked up; longer ones are left as they are.
            if (txt != null && txt.length() > 0 && txt.length() < 160) {
                String tr = t(txt);
                // setText runs only when the text changed, which avoids extra layouts.
                if (!tr.contentEquals(txt)) tv.setText(tr);
            }
        }
        // The toolbar's title and menu items are translated here; its child views are visited by
        // the ViewGroup walk below.
        if (v instanceof Toolbar) {
            Toolbar tb = (Toolbar) v;
            CharSequence t = tb.getTitle();
            if (t != null) { String tr = t(t); if (!tr.contentEquals(t)) tb.setTitle(tr); }
            menu(tb.getMenu());
        }
        if (v instanceof NavigationBarView) menu(((NavigationBarView) v).getMenu());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) apply(g.getChildAt(i));
        }
    }

    /**
     * Only top-level menu items are translated; submenus are not walked.
     */
    private static void menu(Menu m) {
        if (m == null) return;
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            CharSequence t = it.getTitle();
            if (t != null) { String tr = t(t); if (!tr.contentEquals(t)) it.setTitle(tr); }
        }
    }
}
