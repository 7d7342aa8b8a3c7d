/*
 * Shows the Ramadan page and rebuilds all of its content in render(). The header shows today's day
 * of Ramadan, or else the next planned start. Below it come today's iftar time for the stored
 * city, a reminder switch and a tip of the day. Changing the reminder or the city writes the
 * preference, reschedules RamadanWorker and, for the city, redraws the page. The public static
 * helpers expose Ramadan's package-private settings to callers in other packages.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.jalvenia.app.R;
import com.jalvenia.app.notify.RamadanWorker;

import java.util.Calendar;

/** Page Mode Ramadan : bannière, Iftar local, rappel, ville, conseil du jour. */
public class RamadanActivity extends AppCompatActivity {

    /** Ouvre la page. */
    public static void open(Context cx) {
        cx.startActivity(new Intent(cx, RamadanActivity.class));
    }

    /** État du rappel. */
    public static boolean reminderOn(Context cx) { return Ramadan.reminder(cx); }
    /** Libellé de la ville choisie. */
    public static String cityLabel(Context cx) { return Ramadan.cityName(cx); }
    /** Heure formatée dans le fuseau de la ville. */
    public static String timeLabel(Context cx, long ms) { return Ramadan.time(cx, ms); }

    /**
     * Content column returned by Screen.build; render() empties and refills it.
     */
    private LinearLayout col;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        col = Screen.build(this, "🌙 Mode Ramadan");
        render();
    }

    private void render() {
        // Clearing first lets render() run again after a city change without duplicating the
        // cards.
        col.removeAllViews();
        Calendar now = Calendar.getInstance();
        // 0 means today falls outside every listed period.
        int day = Ramadan.dayOfRamadan(now);
        if (day > 0) {
            Screen.text(col, "Ramadan Moubarak 🌙", 22, true, R.color.mk_bordeaux);
            Screen.note(col, "Jour " + day + " du Ramadan");
        } else {
            Screen.title(col, "Le Ramadan n'a pas encore commencé");
            String next = Ramadan.nextStart(now);
            // nextStart returns an empty string when no listed period starts after today.
            if (!next.isEmpty())
                Screen.note(col, "Début prévu autour du " + next
                        + " (selon l'observation du croissant).");
        }

        // ── Iftar local ──
        LinearLayout card = Screen.card(col);
        // Epoch milliseconds for the stored city; Ramadan.time formats them in that city's time
        // zone.
        long iftar = Ramadan.iftarMillis(this, now);
        Screen.text(card, "🍽 Iftar aujourd'hui à " + Ramadan.cityName(this)
                + " : vers " + Ramadan.time(this, iftar), 16, true, R.color.mk_text);
        Screen.note(card, "Horaire indicatif, calculé d'après le coucher du soleil. "
                + "Fiez-vous à l'appel à la prière de votre mosquée.");
        Screen.button(card, "📍 Changer de ville", false, v -> pickCity());
        MaterialSwitch sw = new MaterialSwitch(this);
        sw.setText("🔔 Me rappeler 15 minutes avant l'iftar");
        sw.setTextColor(getColor(R.color.mk_text));
        // The initial state is set before the listener is attached, so opening the page does not
        // save or reschedule anything.
        sw.setChecked(Ramadan.reminder(this));
        sw.setOnCheckedChangeListener((b, on) -> {
            Ramadan.setReminder(this, on);
            // Runs after the preference is written, so the rescheduling sees the new setting.
            RamadanWorker.scheduleNext(this);
            UiUtil.snack(col, on ? "✅ Rappel activé pendant le Ramadan" : "Rappel désactivé");
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiUtil.dp(this, 12);
        col.addView(sw, lp);

        // ── Conseil du jour ──
        LinearLayout tip = Screen.card(col);
        Screen.text(tip, "💡 Conseil du jour", 15, true, R.color.mk_gold);
        // Changes once per calendar day and wraps, e.g. day 45 with 10 tips shows index 5.
        Screen.note(tip, Ramadan.TIPS[now.get(Calendar.DAY_OF_YEAR) % Ramadan.TIPS.length]);
    }

    private void pickCity() {
        String[] names = new String[Ramadan.CITIES.length];
        for (int i = 0; i < names.length; i++) names[i] = (String) Ramadan.CITIES[i][0];
        new MaterialAlertDialogBuilder(this)
                .setTitle("📍 Votre ville")
                .setSingleChoiceItems(names, Ramadan.cityIndex(this), (d, which) -> {
                    Ramadan.setCity(this, which);
                    RamadanWorker.scheduleNext(this); // replanifie le rappel
                    d.dismiss();
                    // Redraws with the new city's iftar time; the switch is rebuilt too.
                    render();
                })
                .show();
    }
}
