/*
 * RecyclerView adapter that renders a flat list of Row records into the item_row layout. It also
 * holds static helpers that read strings, numbers, booleans and nested objects from Gson JSON
 * without throwing, and that format server timestamps as relative or clock text. Callers build
 * Rows and call set to replace the whole list. onBindViewHolder maps each field to a view: bold
 * changes title weight and subtitle colour, a zero badge is hidden, a photo URL takes priority
 * over emoji or initial, and actions become equal-width buttons.
 */
package com.jalvenia.app.ui;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Liste générique avec option de boutons d'action. */
public class RowAdapter extends RecyclerView.Adapter<RowAdapter.VH> {

    /**
     * One button under a row. primary picks the filled style; otherwise the button is outlined.
     */
    public static class Action {
        final String label; final boolean primary; final View.OnClickListener click;
        public Action(String label, boolean primary, View.OnClickListener click) {
            this.label = label; this.primary = primary; this.click = click;
        }
    }

    public static class Row {
        /**
         * title, subtitle and time start empty, so binding never shows null text. initial, emoji
         * and photo start null, which binding treats as absent.
         */
        public String title = "", subtitle = "", time = "", initial, emoji, photo;
        public boolean bold;
        /**
         * The counter is shown only when positive, and values above 99 display as "99+".
         */
        public int badge;
        public View.OnClickListener click;
        /**
         * The list is final, so callers add actions to it rather than replacing it.
         */
        public final List<Action> actions = new ArrayList<>();
    }

    private final List<Row> rows = new ArrayList<>();

    /**
     * Copies the items into the adapter's own list, so later edits to the caller's list go unseen
     * until set is called again. Every row is rebound afterwards.
     */
    public void set(List<Row> data) {
        rows.clear(); rows.addAll(data); notifyDataSetChanged();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Row r = rows.get(pos);
        h.title.setText(r.title);
        h.title.setTypeface(null, r.bold ? Typeface.BOLD : Typeface.NORMAL);
        h.subtitle.setText(r.subtitle);
        h.subtitle.setVisibility(r.subtitle == null || r.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        h.subtitle.setTextColor(h.itemView.getContext()
                .getColor(r.bold ? R.color.mk_text : R.color.mk_text_2));
        h.time.setText(r.time);
        h.badge.setVisibility(r.badge > 0 ? View.VISIBLE : View.GONE);
        h.badge.setText(r.badge > 99 ? "99+" : String.valueOf(r.badge));

        /* Avatar : photo si URL, sinon émoji ou initiale */
        String url = Api.absolute(r.photo);
        // The fallback text is set even when a photo loads. The order is emoji, then initial, then
        // the first letter of title.
        h.initial.setText(r.emoji != null ? r.emoji : (r.initial != null ? r.initial : initialOf(r.title)));
        if (url != null) {
            h.avatar.setVisibility(View.VISIBLE);
            Glide.with(h.avatar).load(url).circleCrop().into(h.avatar);
        } else {
            // Clearing cancels any earlier load on this recycled view, so a previous row's photo
            // cannot show up in a row without one.
            Glide.with(h.avatar).clear(h.avatar);
            h.avatar.setVisibility(View.GONE);
        }

        // A recycled holder still holds the buttons of its last row, so they are removed before
        // rebuilding.
        h.actions.removeAllViews();
        h.actions.setVisibility(r.actions.isEmpty() ? View.GONE : View.VISIBLE);
        for (Action a : r.actions) {
            MaterialButton btn;
            if (a.primary) {
                btn = new MaterialButton(h.itemView.getContext());
            } else {
                btn = new MaterialButton(h.itemView.getContext(), null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
            }
            btn.setText(a.label);
            btn.setOnClickListener(a.click);
            // Width 0 with weight 1 makes every action button take an equal share of the row
            // width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMarginEnd(UiUtil.dp(h.itemView.getContext(), 8));
            h.actions.addView(btn, lp);
        }
        // setOnClickListener(null) would leave a recycled view clickable, so clickable is set
        // explicitly from whether a listener exists.
        h.itemView.setOnClickListener(r.click);
        h.itemView.setClickable(r.click != null);
    }

    @Override public int getItemCount() { return rows.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView title, subtitle, time, badge, initial;
        final ImageView avatar;
        final LinearLayout actions;
        VH(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            subtitle = v.findViewById(R.id.subtitle);
            time = v.findViewById(R.id.time);
            badge = v.findViewById(R.id.badge);
            initial = v.findViewById(R.id.initial);
            avatar = v.findViewById(R.id.avatar);
            actions = v.findViewById(R.id.actions);
        }
    }

    /* === Extraction défensive de champs JSON === */
    static String initialOf(String s) {
        // Null or blank input gives "?". Otherwise the result is the first char of the trimmed
        // text, upper-cased under French rules, e.g. " élan" → "É".
        if (s == null || s.trim().isEmpty()) return "?";
        return s.trim().substring(0, 1).toUpperCase(Locale.FRENCH);
    }

    static String str(JsonObject o, String k) {
        if (o == null || !o.has(k)) return "";
        JsonElement e = o.get(k);
        // Arrays, objects, JSON null and missing keys all give "", so callers never need to catch
        // anything.
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return "";
        return e.getAsString();
    }

    static int num(JsonObject o, String k) {
        try {
            String s = str(o, k);
            // Parsing as a double accepts "3", "3.0" and "3.7", then truncates toward zero, so
            // "3.7" → 3. Non-numeric text gives 0.
            return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) { return 0; }
    }

    static boolean bool(JsonObject o, String k) {
        String s = str(o, k);
        // Only "true" (any case) or "1" counts as true. "yes", "0" and missing keys are false.
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static JsonObject obj(JsonObject o, String k) {
        // Returns null rather than an empty object when the key is absent or holds something other
        // than an object, so callers must null-check.
        if (o == null || !o.has(k) || !o.get(k).isJsonObject()) return null;
        return o.getAsJsonObject(k);
    }

    /** Temps écoulé : "5 min", "2 h", "3 j", sinon la date "12/07". */
    static String ago(String dt) {
        Date d = parse(dt);
        if (d == null) return "";
        // Elapsed minutes are rounded, so 89 s (1.48 min) counts as 1 min. A future timestamp
        // gives a negative value and falls into the just-now case.
        long min = Math.round((System.currentTimeMillis() - d.getTime()) / 60000.0);
        if (min < 1) return "à l'instant";
        if (min < 60) return min + " min";
        // Hours and days are rounded as well. For example, 150 min → round(2.5) = 3 h and 2000 min
        // → round(1.39) = 1 j. From 10080 min (seven days) on, the day/month date is shown
        // instead.
        if (min < 1440) return Math.round(min / 60.0) + " h";
        if (min < 10080) return Math.round(min / 1440.0) + " j";
        return new SimpleDateFormat("dd/MM", Locale.FRENCH).format(d);
    }

    /** Horaire "14:35" si aujourd'hui, sinon "12/07 14:35". */
    static String clock(String dt) {
        Date d = parse(dt);
        if (d == null) return "";
        // Same-day is decided by comparing yyyyMMdd strings in the local zone, so 23:59 yesterday
        // is shown with its date.
        boolean today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(d)
                .equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        return new SimpleDateFormat(today ? "HH:mm" : "dd/MM HH:mm", Locale.FRENCH).format(d);
    }

    private static Date parse(String dt) {
        // Null, empty or badly formatted input gives null, which ago and clock turn into empty
        // text.
        if (dt == null || dt.isEmpty()) return null;
        try {
            // Horodatage serveur, parsé dans le fuseau local
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dt);
        } catch (Exception e) { return null; }
    }
}
