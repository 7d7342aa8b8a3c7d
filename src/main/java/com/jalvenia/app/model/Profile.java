/*
 * Holds one member profile built from a JSON object by from, plus display helpers. The str and num
 * helpers turn a missing, null or non-primitive value into "" or 0, so parsing does not fail on
 * absent keys. Equality and hashing use only id.
 */
package com.jalvenia.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Profile implements Serializable {
    public int id;
    public String prenom = "";
    public int age;
    public String ville = "";
    public String pays = "";
    public String situation = "";
    public String profession = "";
    public String description = "";
    public String etudes = "";
    public String religion = "";
    public String taille = "";
    public List<String> langues = new ArrayList<>();
    public String photo; // null when missing
    public int photoCount;
    public boolean featured;
    public String verified = ""; // empty or "0" when not verified
    public int visits;
    public String presence = ""; // online | now | today | week | ""
    public boolean isNew;

    /**
     * Any non-empty value other than "0", such as "1", counts as verified.
     */
    public boolean isVerified() { return verified != null && !verified.isEmpty() && !"0".equals(verified); }
    public boolean isOnline() { return "online".equals(presence) || "now".equals(presence); }

    public String location() {
        // Gives "Rabat, Maroc" when both parts are set, otherwise the one that is set, or "" when
        // neither is.
        if (!ville.isEmpty() && !pays.isEmpty()) return ville + ", " + pays;
        return !ville.isEmpty() ? ville : pays;
    }

    public String presenceLabel() {
        // A null presence is treated as "", which gives an empty label.
        switch (presence == null ? "" : presence) {
            case "online": case "now": return "🟢 En ligne";
            case "today": return "Actif aujourd'hui";
            case "week": return "Actif cette semaine";
            default: return "";
        }
    }

    public static Profile from(JsonObject o) {
        Profile p = new Profile();
        p.id = num(o, "id");
        p.prenom = str(o, "prenom");
        p.age = num(o, "age");
        p.ville = str(o, "ville");
        p.pays = str(o, "pays");
        p.situation = str(o, "situation");
        p.profession = str(o, "profession");
        p.description = str(o, "description");
        p.etudes = str(o, "etudes");
        p.religion = str(o, "religion");
        p.taille = str(o, "taille");
        p.photo = str(o, "photo");
        // An empty photo becomes null, which matches the field's "null when missing" rule.
        if (p.photo.isEmpty()) p.photo = null;
        p.photoCount = num(o, "photo_count");
        // A value of 1 or "1" gives true; a non-numeric string parses to 0 and gives false.
        p.featured = num(o, "is_featured") != 0;
        p.verified = str(o, "verified");
        p.visits = num(o, "visits");
        p.presence = str(o, "presence");
        p.isNew = num(o, "is_new") != 0;
        JsonElement langs = o.get("langues");
        if (langs != null && langs.isJsonArray()) {
            // Non-primitive entries in the array are skipped.
            for (JsonElement l : (JsonArray) langs) if (l.isJsonPrimitive()) p.langues.add(l.getAsString());
        }
        return p;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Values are trimmed, and numbers come back as their text, so 5 gives "5".
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }
    static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return 0;
        // Numbers are read directly, and strings are trimmed and then parsed: " 42 " gives 42,
        // while "abc" or true gives 0.
        try { return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : Integer.parseInt(e.getAsString().trim()); }
        catch (NumberFormatException ex) { return 0; }
    }

    /**
     * Two profiles with the same id are equal whatever their other fields, so sets and maps treat
     * them as one. hashCode returns the id to stay consistent with this.
     */
    @Override public boolean equals(Object o) { return o instanceof Profile && ((Profile) o).id == id; }
    @Override public int hashCode() { return id; }
}
