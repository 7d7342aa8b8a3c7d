package com.jalvenia.app.model;

import android.text.Html;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsed from a profile HTML page: lightbox photos, media URLs, the message recipient id,
 *  the initial like state and display fields. */
public class ProfilePage {
    public int age;
    public final List<String> photos = new ArrayList<>();
    public String toUser = "";     // recipient uid (from append('to_user', 'N'))
    public String video = "";      // video URL or ""
    public String audio = "";      // uploads/... audio URL or ""
    public String name = "";
    public String city = "";
    public String situation = "";
    public String bio = "";
    public boolean liked;          // true unless the like button (id="like-txt") reads "J'aime"


    public static ProfilePage parse(String html) {
        ProfilePage pg = new ProfilePage();

        // const lbPhotos = [...]; — JSON array of photo URLs.
        Matcher lb = Pattern.compile("const lbPhotos\\s*=\\s*(\\[.*?\\]);").matcher(html);
        if (lb.find()) {
            try {
                // Malformed JSON is ignored, which leaves photos empty so the fallback below runs.
                JsonArray arr = JsonParser.parseString(lb.group(1)).getAsJsonArray();
                for (JsonElement e : arr) if (e.isJsonPrimitive()) pg.photos.add(e.getAsString());
            } catch (Exception ignored) {}
        }
        // Fallback: data-idx images
        if (pg.photos.isEmpty()) {
            // Used only when lbPhotos yielded nothing.
            Matcher d = Pattern.compile("<img src=\"([^\"]+)\" data-idx=").matcher(html);
            while (d.find()) pg.photos.add(d.group(1));
        }

        Matcher tu = Pattern.compile("append\\('to_user',\\s*'(\\d+)'\\)").matcher(html);
        if (tu.find()) pg.toUser = tu.group(1);

        // <video src="..."> and the HTML5 <source> fallback.
        Matcher v = Pattern.compile("<video[^>]*?\\ssrc=\"([^\"]+)\"").matcher(html);
        if (v.find()) pg.video = v.group(1);
        if (pg.video.isEmpty()) {
            // Looks for a <source> at most 400 characters after "<video".
            Matcher vs = Pattern.compile("<video[\\s\\S]{0,400}?<source[^>]*src=\"([^\"]+)\"").matcher(html);
            if (vs.find()) pg.video = vs.group(1);
        }
        // Only relative "uploads/..." sources are taken.
        Matcher a = Pattern.compile("<audio[^>]*?\\ssrc=\"(uploads/[^\"]+)\"").matcher(html);
        if (a.find()) pg.audio = a.group(1);
        // Initial heart state: the like button reads "J'aime" unless already liked.
        Matcher lk = Pattern.compile("id=\"like-txt\">([^<]*)<").matcher(html);
        // If the like-txt element is absent, liked stays false.
        if (lk.find()) pg.liked = !lk.group(1).trim().equals("J'aime");

        // Stops at the first comma or quote, so content "X, 28 ans" gives "X".
        Matcher n = Pattern.compile("property=\"og:title\" content=\"([^\",]+)").matcher(html);
        if (n.find()) pg.name = text(n.group(1));
        Matcher ci = Pattern.compile("<span>\uD83D\uDCCD ([^<]*)</span>").matcher(html);
        if (ci.find()) pg.city = text(ci.group(1));
        // Age from the "<span>\ud83c\udf82 N ans</span>" info-bar entry.
        Matcher ag = Pattern.compile("<span>\uD83C\uDF82 (\\d+) ans</span>").matcher(html);
        if (ag.find()) pg.age = Integer.parseInt(ag.group(1));
        Matcher si = Pattern.compile("<span>\uD83D\uDC8D ([^<]*)</span>").matcher(html);
        if (si.find()) pg.situation = text(si.group(1));
        // Matches across newlines, up to the first closing </p>.
        Matcher bio = Pattern.compile("id=\"pf-bio\"[^>]*>([\\s\\S]*?)</p>").matcher(html);
        if (bio.find()) pg.bio = text(bio.group(1));
        return pg;
    }

    private static String text(String html) {
        // Decodes entities and drops tags, then trims.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
