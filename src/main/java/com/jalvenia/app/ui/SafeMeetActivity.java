/*
 * Pre-meeting screen. It shows a checklist and collects the place, date-time and the relative's
 * first name, then builds a share text for the chooser and schedules SafeCheckWorker for two hours
 * after the meeting. pickDate fills the Calendar field when and sets whenSet. The share button
 * does nothing but warn until a place is typed and whenSet is true. The worker receives the name,
 * pid, relative and place, so the later check can reuse them.
 */
package com.jalvenia.app.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalvenia.app.R;
import com.jalvenia.app.notify.SafeCheckWorker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** « Rencontre sécurisée » : consignes de sécurité + la rencontre annoncée au proche de confiance,
 *  avec un rappel qui vérifie que tout s'est bien passé. Tout reste sur le téléphone. */
public class SafeMeetActivity extends AppCompatActivity {

    /**
     * These extra keys link open with onCreate, so both must use the same constants.
     */
    private static final String X_NAME = "name", X_PID = "pid";

    /**
     * Entry point for other screens. A pid of 0 or less means no profile, which drops the profile
     * link from the message.
     */
    public static void open(Context ctx, String name, int pid) {
        ctx.startActivity(new Intent(ctx, SafeMeetActivity.class)
                .putExtra(X_NAME, name).putExtra(X_PID, pid));
    }
    private String other;
    private int pid;
    /**
     * Starts at the current moment, so its value only means something once whenSet is true.
     */
    private final Calendar when = Calendar.getInstance();
    private boolean whenSet;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        other = getIntent().getStringExtra(X_NAME);
        // A missing or empty name falls back to a generic phrase, so the message always names
        // someone.
        if (other == null || other.isEmpty()) other = "mon correspondant";
        pid = getIntent().getIntExtra(X_PID, 0);

        LinearLayout c = Screen.build(this, "🛡️ Rencontre sécurisée");
        Screen.title(c, "Avant de vous rencontrer");

        /* Liste de vérification avant la rencontre */
        String[] rules = {
                "J'ai fait au moins un appel vidéo avec cette personne",
                "Le rendez-vous a lieu dans un lieu public et fréquenté",
                "J'y vais et j'en reviens par mes propres moyens",
                "Un proche sait où je suis et avec qui",
                "Je n'enverrai jamais d'argent, quelle que soit la raison",
                "Mon téléphone est chargé" };
        LinearLayout box = Screen.card(c);
        for (String r : rules) {
            CheckBox cb = new CheckBox(this);
            cb.setText(r);
            cb.setTextColor(getColor(R.color.mk_text));
            box.addView(cb);
        }

        Screen.title(c, "Le rendez-vous");
        final TextInputEditText place = field(c, "Lieu (ex. Café X, avenue Mohammed V, Rabat)",
                InputType.TYPE_CLASS_TEXT);

        final MaterialButton dateBtn = Screen.button(c, "📅 Choisir la date et l'heure", false, null);
        dateBtn.setOnClickListener(v -> pickDate(dateBtn));

        final TextInputEditText relative = field(c, "Prénom du proche prévenu (ex. ma sœur Salma)",
                InputType.TYPE_CLASS_TEXT);

        Screen.button(c, "📤 Prévenir mon proche (WhatsApp, SMS…)", true, v -> {
            String lieu = String.valueOf(place.getText()).trim();
            // whenSet is checked instead of when, because when already holds the current time
            // before any choice is made.
            if (lieu.isEmpty() || !whenSet) { UiUtil.snack(c, "Indiquez le lieu, la date et l'heure."); return; }
            // The French pattern gives the full weekday and month names, then "à" and the 24-hour
            // time.
            String quand = new SimpleDateFormat("EEEE d MMMM 'à' HH:mm", Locale.FRENCH).format(when.getTime());
            // The return time is the meeting time plus 2 × 3 600 000 ms, so 18:30 → 20:30. A late
            // meeting wraps past midnight with no date shown, e.g. 23:00 → 01:00.
            String heureRetour = new SimpleDateFormat("HH:mm", Locale.FRENCH)
                    .format(new java.util.Date(when.getTimeInMillis() + 2 * 3600_000L));

            StringBuilder msg = new StringBuilder()
                    .append("🛡️ Pour info : je rencontre ").append(other)
                    .append(" (Maktoub Maghreb) ").append(quand)
                    .append(", lieu : ").append(lieu).append(".");
            // The profile link is added only for a positive pid.
            if (pid > 0) {
                msg.append("\nSon profil : https://profils.example/profil.php?id=").append(pid);
            }
            msg.append("\nSi tu n'as pas de nouvelles de moi vers ").append(heureRetour)
               .append(", appelle-moi s'il te plaît.");

            // The chooser opens first, then the reminder is scheduled at the same two-hour mark as
            // heureRetour. Pressing the button again opens another chooser and calls schedule
            // again.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, msg.toString()), "Prévenir un proche"));

            /* Rappel « Tout s'est-il bien passé ? » deux heures après le rendez-vous */
            SafeCheckWorker.schedule(this,
                    when.getTimeInMillis() + 2 * 3600_000L, other, pid,
                    String.valueOf(relative.getText()).trim(), lieu);
            // The confirmation reuses heureRetour, so it matches both the message and the
            // scheduled reminder.
            UiUtil.snack(c, "✅ On vous demandera si tout s'est bien passé vers " + heureRetour + ".");
        });

        Screen.note(c, "Ces informations restent sur votre téléphone : elles ne sont pas envoyées à Maktoub.");
        Screen.note(c, "En cas d'urgence au Maroc : Police 19 · Gendarmerie 177 · Ambulance 15.");
    }

    private void pickDate(MaterialButton btn) {
        Calendar now = Calendar.getInstance();
        // Choosing a date chains straight into a time picker. whenSet turns true only after a time
        // is confirmed. If the time picker is cancelled on a first pick, the share stays blocked.
        // After an earlier full pick, cancelling leaves the new date with the old time.
        new DatePickerDialog(this, (d, y, m, day) -> {
            when.set(y, m, day);
            // The time picker opens at the current hour with minute 0, in 24-hour mode.
            new TimePickerDialog(this, (t, h, min) -> {
                when.set(Calendar.HOUR_OF_DAY, h);
                when.set(Calendar.MINUTE, min);
                when.set(Calendar.SECOND, 0);
                whenSet = true;
                btn.setText("📅 " + new SimpleDateFormat("EEE d MMM 'à' HH:mm", Locale.FRENCH)
                        .format(when.getTime()));
            }, now.get(Calendar.HOUR_OF_DAY), 0, true).show();
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Same as Screen.field but with an 8 dp top margin and no minimum line count.
     */
    private TextInputEditText field(LinearLayout c, String hint, int type) {
        TextInputLayout til = new TextInputLayout(this, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        til.setHint(hint);
        TextInputEditText et = new TextInputEditText(til.getContext());
        et.setInputType(type);
        til.addView(et);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiUtil.dp(this, 8);
        c.addView(til, lp);
        return et;
    }

}
