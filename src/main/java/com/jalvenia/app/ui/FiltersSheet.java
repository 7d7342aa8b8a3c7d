/*
 * Shows a bottom sheet that edits a copy of the caller's search filters, so the caller's Filters
 * stays unchanged until Apply. show() lays out a title, a reset button, a body of criteria and an
 * apply button whose label counts the active criteria. fill() rebuilds the body from one Filters
 * instance, binding each chip group, age field and switch to a field of it through a setter plus
 * the shared count callback. Reset swaps in a fresh Filters and rebuilds the body; Apply dismisses
 * the sheet and hands the working copy to the listener.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalvenia.app.R;
import com.jalvenia.app.data.Filters;

import java.util.function.Consumer;

/** Feuille « Filtres de recherche » : modifie une copie des filtres, rendue à l'application. */
final class FiltersSheet {

    /** Reçoit les filtres appliqués. */
    interface Listener { void onApply(Filters f); }

    private FiltersSheet() {}

    /** Ouvre la feuille sur une copie de {@code current} ; « Appliquer » la rend au listener. */
    static void show(Fragment host, Filters current, Listener listener) {
        // requireContext throws when the fragment is not attached, so show must be called while
        // the host fragment is attached.
        Context ctx = host.requireContext();
        BottomSheetDialog d = new BottomSheetDialog(ctx);
        ScrollView sv = new ScrollView(ctx);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtil.dp(ctx, 16);
        col.setPadding(pad, pad, pad, UiUtil.dp(ctx, 24));
        sv.addView(col);
        Screen.title(col, "Filtres de recherche");
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        col.addView(body);

        // One slot so that reset can swap in a cleared copy.
        Filters[] f = { current.copy() };
        // The apply button is created after count is defined, so count reaches it through this
        // one-slot array. count must not run before apply[0] is assigned.
        MaterialButton[] apply = new MaterialButton[1];
        // When activeCount returns 2, the label becomes the apply string followed by " (2)". At 0
        // it is the plain apply string.
        Runnable count = () -> {
            int n = f[0].activeCount();
            apply[0].setText(n > 0 ? ctx.getString(R.string.apply) + " (" + n + ")" : ctx.getString(R.string.apply));
        };
        Screen.button(col, ctx.getString(R.string.reset), false, v -> {
            Filters blank = new Filters();
            // Reset clears the criteria only: the typed search and the sort stay.
            blank.q = f[0].q; blank.sort = f[0].sort;
            f[0] = blank;
            // The body has to be rebuilt because the old views still write into the discarded
            // copy; the new views read from and write to blank.
            fill(body, f[0], count);
            count.run();
        });
        apply[0] = Screen.button(col, ctx.getString(R.string.apply), true, v -> {
            d.dismiss();
            // The listener receives the working copy, never the original current object.
            listener.onApply(f[0]);
        });
        // Builds the criteria first; count.run then sets the initial apply label.
        fill(body, f[0], count);
        count.run();
        d.setContentView(sv);
        d.show();
    }

    /** (Re)construit les critères sur {@code f}. */
    private static void fill(LinearLayout body, Filters f, Runnable changed) {
        // Removes the previous views so that a reset does not stack a second set below the first.
        body.removeAllViews();
        choice(body, "Ville", Filters.VILLES, f.ville, v -> f.ville = v, changed);
        choice(body, "Pays", Filters.PAYS, f.pays, v -> f.pays = v, changed);
        choice(body, "Situation", Filters.SITUATIONS, f.situation, v -> f.situation = v, changed);
        choice(body, "Genre", Filters.GENRES, f.genre, v -> f.genre = v, changed);
        choice(body, "Études", Filters.ETUDES, f.etudes, v -> f.etudes = v, changed);
        choice(body, "Religion", Filters.RELIGIONS, f.religion, v -> f.religion = v, changed);
        choice(body, "Langue", Filters.LANGUES, f.langue, v -> f.langue = v, changed);
        choice(body, "Origine", Filters.ORIGINES, f.origine, v -> f.origine = v, changed);
        choice(body, "Enfants", Filters.ENFANTS, f.enfants, v -> f.enfants = v, changed);

        // The row is horizontal by default, so the two age fields sit side by side.
        LinearLayout ages = new LinearLayout(body.getContext());
        body.addView(ages);
        age(ages, "Âge min", f.ageMin, v -> f.ageMin = v, changed);
        age(ages, "Âge max", f.ageMax, v -> f.ageMax = v, changed);

        flag(body, "🟢 En ligne", f.online, v -> f.online = v, changed);
        flag(body, "🆕 Nouveaux profils", f.isNew, v -> f.isNew = v, changed);
        flag(body, "✅ Profils vérifiés", f.verified, v -> f.verified = v, changed);
        flag(body, "📷 Avec photo", f.hasPhoto, v -> f.hasPhoto = v, changed);
    }

    /** Une liste à choix unique ; retoucher la puce choisie la désélectionne (critère vide). */
    private static void choice(LinearLayout body, String label, String[] options, String value,
                               Consumer<String> set, Runnable changed) {
        Context ctx = body.getContext();
        Screen.text(body, label, 14, true, R.color.mk_text);
        ChipGroup g = new ChipGroup(ctx);
        g.setSingleSelection(true);
        for (String o : options) {
            Chip c = new Chip(ctx);
            // A unique id is needed because the checked-state listener reports chips by id.
            c.setId(View.generateViewId());
            c.setText(o);
            // The value rides in the tag: the shown text may be translated.
            c.setTag(o);
            c.setCheckable(true);
            // Presets the chip equal to the stored value; a stored value outside options leaves no
            // chip checked.
            c.setChecked(o.equals(value));
            g.addView(c);
        }
        // The listener is attached after the presets, so building the group neither writes back
        // nor recounts. With single selection, tapping the checked chip empties ids and stores "".
        // Otherwise the tag of the one checked chip is stored.
        g.setOnCheckedStateChangeListener((group, ids) -> {
            set.accept(ids.isEmpty() ? "" : (String) group.findViewById(ids.get(0)).getTag());
            changed.run();
        });
        body.addView(g);
    }

    /** Champ d'âge ; vide ou illisible = pas de borne (0). */
    private static void age(LinearLayout row, String hint, int value, Consumer<Integer> set, Runnable changed) {
        Context ctx = row.getContext();
        TextInputLayout til = new TextInputLayout(ctx, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        til.setHint(hint);
        TextInputEditText e = new TextInputEditText(til.getContext());
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Zero or a negative value shows an empty field.
        if (value > 0) e.setText(String.valueOf(value));
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                int v;
                // Empty text or text that will not parse stores 0, meaning no bound. Every edit
                // writes the value and refreshes the apply count.
                try { v = Integer.parseInt(s.toString().trim()); } catch (NumberFormatException x) { v = 0; }
                set.accept(v);
                changed.run();
            }
        });
        til.addView(e);
        // Zero width with weight 1 splits the row evenly between the two age fields.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginEnd(UiUtil.dp(ctx, 8));
        lp.topMargin = UiUtil.dp(ctx, 10);
        row.addView(til, lp);
    }

    private static void flag(LinearLayout body, String label, boolean value, Consumer<Boolean> set, Runnable changed) {
        MaterialSwitch s = new MaterialSwitch(body.getContext());
        s.setText(label);
        // Preset before the listener is set, so the initial state does not trigger a write or a
        // recount.
        s.setChecked(value);
        s.setOnCheckedChangeListener((b, on) -> { set.accept(on); changed.run(); });
        body.addView(s, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
