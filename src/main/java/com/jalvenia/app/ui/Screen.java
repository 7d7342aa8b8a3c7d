/*
 * Static builder for pages made in code. build installs a toolbar plus a scrolling vertical
 * container as the activity's content and returns that container. Each other method creates one
 * widget, appends it to the given LinearLayout and returns it for further setup. build must come
 * first, since the other methods only add to a container, and widgets appear in call order.
 */
package com.jalvenia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalvenia.app.R;

/** Fabrique une page simple (barre d'outils + pile verticale). */
final class Screen {
    /**
     * The class only holds static methods, so it cannot be instantiated.
     */
    private Screen() {}

    /** Crée l'arbre d'écran : toolbar + ScrollView dont le contenu est la LinearLayout retournée. */
    static LinearLayout build(Activity a, String title) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(a.getColor(R.color.mk_cream));

        MaterialToolbar tb = new MaterialToolbar(a);
        tb.setBackgroundColor(a.getColor(R.color.mk_bordeaux));
        tb.setTitle(title);
        tb.setTitleTextColor(a.getColor(R.color.mk_gold_light));
        tb.setNavigationIcon(R.drawable.ic_back);
        tb.setNavigationIconTint(a.getColor(R.color.mk_gold_light));
        // The toolbar's back arrow finishes the activity passed to build.
        tb.setNavigationOnClickListener(v -> a.finish());
        root.addView(tb);

        ScrollView sv = new ScrollView(a);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtil.dp(a, 16);
        // Bottom padding is 40 dp against 16 dp on the other sides, leaving extra room below the
        // last item.
        content.setPadding(pad, pad, pad, UiUtil.dp(a, 40));
        sv.addView(content);
        // Height 0 with weight 1 lets the scroll view take all the height left under the toolbar.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // This tree replaces the activity's whole content view, so calling build again discards
        // the previous page.
        a.setContentView(root);
        return content;
    }

    static TextView text(LinearLayout c, String s, int sp, boolean bold, int color) {
        Context ctx = c.getContext();
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(sp);
        // color is a resource id resolved through the context, not an ARGB value.
        t.setTextColor(ctx.getColor(color));
        if (bold) t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, UiUtil.dp(ctx, 6), 0, UiUtil.dp(ctx, 2));
        c.addView(t, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    static TextView title(LinearLayout c, String s) {
        return text(c, s, 19, true, R.color.mk_text);
    }

    static TextView note(LinearLayout c, String s) {
        return text(c, s, 14, false, R.color.mk_text_2);
    }

    static MaterialButton button(LinearLayout c, String label, boolean primary, View.OnClickListener click) {
        Context ctx = c.getContext();
        // Non-primary buttons get the outlined look through the default style attribute passed to
        // the constructor.
        MaterialButton b = primary ? new MaterialButton(ctx)
                : new MaterialButton(ctx, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(label);
        b.setOnClickListener(click);
        // Every button spans the full width at a fixed 52 dp height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(ctx, 52));
        lp.topMargin = UiUtil.dp(ctx, 10);
        c.addView(b, lp);
        return b;
    }

    /** Bloc « carte » vertical sur fond menu_item_bg. */
    static LinearLayout card(LinearLayout c) {
        Context ctx = c.getContext();
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.menu_item_bg);
        int pad = UiUtil.dp(ctx, 14);
        card.setPadding(pad, UiUtil.dp(ctx, 8), pad, UiUtil.dp(ctx, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiUtil.dp(ctx, 10);
        c.addView(card, lp);
        return card;
    }

    /** Champ de saisie Material « outlined » ajouté à la pile ; lines > 1 lui donne une hauteur minimale. */
    static TextInputEditText field(LinearLayout root, String hint, int input, int lines) {
        Context ctx = root.getContext();
        TextInputLayout til = new TextInputLayout(ctx, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        til.setHint(hint);
        // The edit text is created from the layout's context so it takes on the outlined theme.
        TextInputEditText e = new TextInputEditText(til.getContext());
        e.setInputType(input);
        if (lines > 1) e.setMinLines(lines);
        til.addView(e);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiUtil.dp(ctx, 10);
        root.addView(til, lp);
        return e;
    }
}
