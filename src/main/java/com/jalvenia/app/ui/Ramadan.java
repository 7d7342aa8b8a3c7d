package com.jalvenia.app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calculs du mode Ramadan.
 *
 * <p>Les dates exactes viennent de l'observation du croissant lunaire.
 */
public final class Ramadan {

    private Ramadan() {}

    /** Jour du Ramadan pour la date donnée, ou 0 si hors période. */
    public static int dayOfRamadan(Calendar now) {
        // PERIODS are checked in order. Dates are read as midnight in the device time zone.
        for (String[] p : PERIODS) {
            Calendar s = parse(p[0]);
            Calendar e = parse(p[1]);
            e.add(Calendar.DAY_OF_MONTH, 1); // fin incluse
            if (!now.before(s) && now.before(e)) {
                long diff = now.getTimeInMillis() - s.getTimeInMillis();
                // For example, a start of 2027-02-08 and now 2027-02-10 15:00 gives 2 whole days,
                // so day 3.
                return (int) (diff / (24L * 60 * 60 * 1000)) + 1;
            }
        }
        return 0;
    }

    /**
     * Villes proposées, avec leur fuseau IANA : l'heure solaire, calculée en UTC,
     * est convertie dans le fuseau de la ville.
     */
    static final Object[][] CITIES = {
            // name, lat, lon, IANA tz
            {"Casablanca", 33.573, -7.589, "Africa/Casablanca"},
            {"Rabat", 34.020, -6.841, "Africa/Casablanca"},
            {"Marrakech", 31.630, -7.981, "Africa/Casablanca"},
            {"Fès", 34.033, -5.000, "Africa/Casablanca"},
            {"Tanger", 35.759, -5.834, "Africa/Casablanca"},
            {"Agadir", 30.427, -9.598, "Africa/Casablanca"},
            {"Meknès", 33.895, -5.554, "Africa/Casablanca"},
            {"Oujda", 34.681, -1.908, "Africa/Casablanca"},
            {"Tétouan", 35.578, -5.368, "Africa/Casablanca"},
            {"Laâyoune", 27.125, -13.162, "Africa/El_Aaiun"},
            {"Alger", 36.754, 3.059, "Africa/Algiers"},
            {"Tunis", 36.807, 10.182, "Africa/Tunis"},
            {"Paris", 48.857, 2.352, "Europe/Paris"},
            {"Bruxelles", 50.850, 4.352, "Europe/Brussels"},
            {"Amsterdam", 52.368, 4.904, "Europe/Amsterdam"},
            {"Madrid", 40.417, -3.704, "Europe/Madrid"},
            {"Montréal", 45.502, -73.567, "America/Toronto"},
    };

    // Conseils du jour.
    static final String[] TIPS = {
            "Pendant le Ramadan, privilégiez des échanges courts et respectueux : chacun a un rythme différent.",
            "L'iftar en famille est un bon moment pour parler de vos projets de mariage avec vos proches.",
            "Évitez les appels vidéo juste avant la rupture du jeûne : proposez plutôt la soirée, après la prière.",
            "Partagez vos traditions du Ramadan dans vos conversations : c'est une belle façon de se découvrir.",
            "Un message bienveillant « Ramadan Moubarak » est une belle entrée en matière.",
            "Le Ramadan est un mois de patience : prenez le temps avant de répondre ou de décider.",
            "Pensez à la sincérité de vos échanges : c'est le cœur d'une démarche de mariage réussie.",
            "Demandez à l'autre comment il ou elle vit le Ramadan : vous apprendrez beaucoup sur ses valeurs.",
            "Préparez votre profil avant l'Aïd : beaucoup de familles parlent de mariage à cette période.",
            "Restez prudent : même pendant le Ramadan, n'envoyez jamais d'argent à un membre.",
    };

    // ── Calendrier : périodes prévues (début, fin) ──
    private static final String[][] PERIODS = {
            {"2027-02-08", "2027-03-09"}, {"2028-01-28", "2028-02-26"},
            {"2029-01-16", "2029-02-14"}, {"2030-01-06", "2030-02-04"},
    };

    /** Date de début du prochain ramadan (ou "" si inconnue). */
    static String nextStart(Calendar now) {
        // Returns the first start strictly after now, so during a period it returns the next one.
        // PERIODS must stay in ascending order.
        for (String[] p : PERIODS) if (parse(p[0]).after(now)) return p[0];
        // The empty string means every listed period has started. Callers check isEmpty().
        return "";
    }

    private static Calendar parse(String yyyyMmDd) {
        Calendar c = Calendar.getInstance();
        String[] p = yyyyMmDd.split("-");
        c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    // ── Préférences (ville + rappel) ──
    static int cityIndex(Context cx) {
        // The stored index is clamped into the array, so a shorter CITIES list never goes out of
        // range.
        return Math.max(0, Math.min(CITIES.length - 1, prefs(cx).getInt("city", 0)));
    }
    static void setCity(Context cx, int i) { prefs(cx).edit().putInt("city", i).apply(); }
    static boolean reminder(Context cx) { return prefs(cx).getBoolean("reminder", false); }
    static void setReminder(Context cx, boolean on) { prefs(cx).edit().putBoolean("reminder", on).apply(); }
    private static SharedPreferences prefs(Context cx) { return cx.getSharedPreferences("mk_ramadan", Context.MODE_PRIVATE); }

    // ── Astronomie locale (Spencer + éq. du temps) : heure de coucher du soleil ──

    /**
     * Heure de l'iftar (coucher du soleil + 4 min) pour la ville et la date, en ms epoch.
     * Toujours sur l'heure locale de la ville.
     */
    public static long iftarMillis(Context cx, Calendar date) {
        Object[] city = CITIES[cityIndex(cx)];
        // Latitude and longitude must be written as decimals. An integer literal would box as
        // Integer and make this cast fail.
        double lat = (double) city[1], lon = (double) city[2];
        TimeZone tz = TimeZone.getTimeZone((String) city[3]);

        Calendar day = Calendar.getInstance(tz);
        // The calendar date of the caller's Calendar is taken and read as midnight in the city's
        // time zone.
        day.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);

        int n = day.get(Calendar.DAY_OF_YEAR);
        // The fractional year in radians, from 0 on January 1.
        double g = Math.toRadians((360.0 / 365.0) * (n - 1));

        // Équation du temps (minutes).
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        // Déclinaison (radians).
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g)
                - 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g)
                - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);

        double latRad = Math.toRadians(lat);
        // A zenith of 90.833° is the standard sunset angle, which includes atmospheric refraction
        // and the sun's radius.
        double zenith = Math.toRadians(90.833);
        double cosHa = (Math.cos(zenith) / (Math.cos(latRad) * Math.cos(decl)))
                - Math.tan(latRad) * Math.tan(decl);
        double hourAngle = Math.toDegrees(Math.acos(cosHa));

        // 720 minutes is noon UTC, and each degree of longitude is worth 4 minutes. For Casablanca
        // (−7.589°) that adds about 30 minutes before the equation of time.
        double solarNoon = 720 - 4 * lon - eqTime;   // minutes depuis minuit UTC
        // The hour angle in degrees times 4 gives the minutes from solar noon to sunset.
        double sunsetUtc = solarNoon + 4 * hourAngle;

        // Le coucher (UTC) + 4 min → ms epoch, ramené sur la journée locale de la ville.
        return day.getTimeInMillis()
                + tz.getOffset(day.getTimeInMillis()) // décalage de la ville ce jour-là
                + (long) ((sunsetUtc + 4) * 60_000);
    }

    static String cityName(Context cx) { return (String) CITIES[cityIndex(cx)][0]; }
    static String time(Context cx, long ms) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.FRENCH);
        // Times are always shown in the city's time zone, not the device's.
        f.setTimeZone(TimeZone.getTimeZone((String) CITIES[cityIndex(cx)][3]));
        return f.format(new Date(ms));
    }
}
