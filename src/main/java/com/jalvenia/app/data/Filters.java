/*
 * Holds one set of search criteria as public fields and turns it into request parameters. Empty
 * strings, false flags and zero ages mean a criterion is unset. toQuery builds the ordered GET
 * parameters for one page, activeCount counts the criteria that are set, and copy gives an
 * independent duplicate. The static arrays hold the option lists, and SORT_VALUES and SORT_LABELS
 * are paired by index.
 */
package com.jalvenia.app.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Search filters, named as the search query parameters.
 * Empty strings / false flags mean "not applied".
 */
public class Filters implements Serializable {

    public String q = "";
    public String sort = "recent";  // recent | active | oldest | age_asc | age_desc

    public String ville = "";
    public String pays = "";
    public String situation = "";
    public String genre = "";
    public String etudes = "";
    public String religion = "";
    public String langue = "";
    public String origine = "";
    public String enfants = "";

    public int ageMin = 0; // 0 = no bound ; else 18..99
    /**
     * Same convention as ageMin: 0 means no upper bound.
     */
    public int ageMax = 0;

    /**
     * Each flag is sent as "1" only when true; isNew goes out as "new" and hasPhoto as
     * "has_photo".
     */
    public boolean online, isNew, verified, hasPhoto;

    /** Copy of every field, ages included. */
    public Filters copy() {
        // Every field is a String or a primitive, so assigning field by field is enough: later
        // edits to the copy never reach the original.
        Filters c = new Filters();
        c.q = q; c.sort = sort;
        c.ville = ville; c.pays = pays; c.situation = situation; c.genre = genre; c.etudes = etudes;
        c.religion = religion; c.langue = langue; c.origine = origine; c.enfants = enfants;
        c.ageMin = ageMin; c.ageMax = ageMax;
        c.online = online; c.isNew = isNew; c.verified = verified; c.hasPhoto = hasPhoto;
        return c;
    }

    /** Build the GET query params for a given page. */
    public Map<String, String> toQuery(int page) {
        // A LinkedHashMap keeps parameters in insertion order, so the same filters always give the
        // same query order.
        Map<String, String> p = new LinkedHashMap<>();
        if (!q.isEmpty()) p.put("q", q);
        // sort is always sent, even at its default, while q is sent only when non-empty.
        p.put("sort", sort);
        put(p, "ville", ville); put(p, "pays", pays); put(p, "situation", situation);
        put(p, "genre", genre); put(p, "etudes", etudes); put(p, "religion", religion);
        put(p, "langue", langue); put(p, "origine", origine); put(p, "enfants", enfants);
        // Ages outside 18..99, including the 0 "no bound" value, are left out. With ageMin=25,
        // ageMax=0, online=true and page 1, the result is {sort=recent, age_min=25, online=1,
        // page=1}.
        if (ageMin >= 18 && ageMin <= 99) p.put("age_min", String.valueOf(ageMin));
        if (ageMax >= 18 && ageMax <= 99) p.put("age_max", String.valueOf(ageMax));
        if (online) p.put("online", "1");
        if (isNew) p.put("new", "1");
        if (verified) p.put("verified", "1");
        if (hasPhoto) p.put("has_photo", "1");
        // page is appended last, so a caller can reuse one Filters object for successive pages.
        p.put("page", String.valueOf(page));
        return p;
    }

    /** Number of active (non-default) criteria. */
    public int activeCount() {
        // Only the nine string criteria, the two age bounds and the four flags are counted; q and
        // sort never add to the total.
        int n = 0;
        for (String s : new String[]{ ville, pays, situation, genre, etudes, religion, langue, origine, enfants })
            if (!s.isEmpty()) n++;
        // Any positive value counts here, with no 18..99 range check.
        if (ageMin > 0) n++;
        if (ageMax > 0) n++;
        if (online) n++;
        if (isNew) n++;
        if (verified) n++;
        if (hasPhoto) n++;
        return n;
    }

    /**
     * Skips null as well as empty values, so an unset criterion never appears as an empty
     * parameter.
     */
    private static void put(Map<String, String> p, String k, String v) {
        if (v != null && !v.isEmpty()) p.put(k, v);
    }

    /* ---------- reference option lists ---------- */
    public static final String[] VILLES = {"Casablanca","Rabat","Marrakech","Fès","Tanger","Agadir","Meknès","Oujda","Kénitra","Tétouan","Salé","Nador","Autre"};
    public static final String[] PAYS = {"Maroc","Algérie","Tunisie","France","Belgique","Suisse","Canada","Espagne","Italie","Allemagne","Pays-Bas","Royaume-Uni","États-Unis","Émirats arabes unis","Qatar"};
    public static final String[] SITUATIONS = {"Célibataire","Divorcé(e)","Veuf / Veuve"};
    public static final String[] GENRES = {"Homme","Femme"};
    public static final String[] ETUDES = {"Sans diplôme","Baccalauréat","Bac+2 / BTS","Licence (Bac+3)","Master (Bac+5)","Doctorat","Autre"};
    public static final String[] RELIGIONS = {"Musulman(e) pratiquant(e)","Musulman(e) non pratiquant(e)"};
    public static final String[] LANGUES = {"Arabe","Français","Amazigh","Anglais","Espagnol"};
    public static final String[] ORIGINES = {"Arabe","Amazigh","Sahraoui","Mixte","Autre"};
    public static final String[] ENFANTS = {"Sans enfant","Avec enfant(s)"};

    /**
     * Paired by index with SORT_LABELS: the label at position i shows the value at position i.
     * Both arrays have five entries.
     */
    public static final String[] SORT_VALUES = {"recent","active","oldest","age_asc","age_desc"};
    public static final String[] SORT_LABELS = {"Plus récents","Actifs récemment","Plus anciens","Âge croissant","Âge décroissant"};
}
