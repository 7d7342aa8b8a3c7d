/*
 * Plays stories grouped by author in full screen. The groups arrive as a JSON string and are
 * walked with two cursors: gi picks the group and si the story within it. show renders the current
 * story, rebuilds the progress bars, starts an image timer or video playback and reports the view.
 * next and prev move the cursors and call show again. Images advance through the advance Runnable
 * after IMAGE_MS, videos through their completion or error listener. pause and resume freeze and
 * restart the bar and whichever of these drives the advance, and they are driven by touch, the
 * delete dialog and the lifecycle.
 */
package com.jalvenia.app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;

import java.util.HashMap;
import java.util.Map;

/** Stories — visionneuse : barres de progression (5 s / image ; vidéo = durée
 *  réelle), tap gauche/droite pour naviguer, maintien pour pause, réaction
 *  rapide (emoji stickers), suppression de ses propres stories. "Vu" envoyé
 *  au serveur. */
public class StoryViewerActivity extends AppCompatActivity {

    /**
     * Display time of one image story in milliseconds; resume also uses it to compute the time
     * left after a pause.
     */
    private static final long IMAGE_MS = 5000;

    /** Emojis des stickers de réaction, si fournis. */
    static JsonArray reactions;

    private static final String X_GROUPS = "groups";
    private static final String X_START = "start";

    private JsonArray groups;
    /**
     * gi indexes groups and si the stories of the current group. show clamps si and skips empty
     * groups, so callers may move either past a valid story before calling it.
     */
    private int gi, si;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks cancels exactly the pending image timer.
     */
    private final Runnable advance = this::next;

    private LinearLayout progress;
    private ImageView image, avatar;
    private VideoView video;
    private TextView name, time, del;
    private ObjectAnimator anim;
    /**
     * Set while playback is held by a touch, the delete dialog or onPause; resume does nothing
     * unless it is set.
     */
    private boolean paused;

    /**
     * The groups travel as a JSON string extra, so the viewer works on its own parsed copy and
     * changes such as the seen flag stay local to it.
     */
    static Intent intent(Context c, JsonArray groups, int start) {
        return new Intent(c, StoryViewerActivity.class)
                .putExtra(X_GROUPS, groups.toString()).putExtra(X_START, start);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // A missing or malformed extra makes parsing throw, and the activity finishes before
            // any view is built.
            groups = JsonParser.parseString(getIntent().getStringExtra(X_GROUPS)).getAsJsonArray();
        } catch (Exception e) { finish(); return; }
        gi = getIntent().getIntExtra(X_START, 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        video.setOnCompletionListener(mp -> next());
        video.setOnErrorListener((mp, w, x) -> { next(); return true; });

        View tap = new View(this);
        // Every press pauses at ACTION_DOWN. On release, a hold over 400 ms only resumes. A
        // shorter tap goes back in the left third of the width and forward elsewhere, and show
        // clears the paused state for the new story. All other actions are consumed so the gesture
        // stays with this view.
        tap.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) { pause(); return true; }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (e.getEventTime() - e.getDownTime() > 400) resume(); // maintien
                else if (e.getX() < v.getWidth() / 3f) prev(); else next();
                return true;
            }
            return true;
        });
        root.addView(tap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ── Overlay haut : barres + entête. Le fond est retourné (rotation 180),
        // le contenu est remis à l'endroit par une seconde rotation.
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(UiUtil.dp(this, 10), UiUtil.dp(this, 30),
                UiUtil.dp(this, 10), 0);
        top.setBackgroundResource(R.drawable.photo_scrim);
        top.setRotation(180);
        LinearLayout host = new LinearLayout(this);
        host.setOrientation(LinearLayout.VERTICAL);
        host.setRotation(180);

        progress = new LinearLayout(this);
        host.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 3)));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setPadding(0, UiUtil.dp(this, 10), 0, UiUtil.dp(this, 16));
        avatar = new ImageView(this);
        header.addView(avatar, new LinearLayout.LayoutParams(UiUtil.dp(this, 36),
                UiUtil.dp(this, 36)));
        LinearLayout who = new LinearLayout(this);
        who.setOrientation(LinearLayout.VERTICAL);
        who.setPadding(UiUtil.dp(this, 10), 0, 0, 0);
        name = new TextView(this);
        name.setTextColor(Color.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        time = new TextView(this);
        time.setTextColor(0xCCFFFFFF);
        time.setTextSize(12f);
        who.addView(name);
        who.addView(time);
        header.addView(who, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        del = button("🗑");
        del.setOnClickListener(v -> confirmDelete());
        header.addView(del);
        TextView close = button("✕");
        close.setOnClickListener(v -> finish());
        header.addView(close);
        host.addView(header);
        top.addView(host);
        root.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP));

        // ── Stickers de réaction (bas).
        LinearLayout react = new LinearLayout(this);
        react.setGravity(android.view.Gravity.CENTER);
        react.setPadding(0, 0, 0, UiUtil.dp(this, 28));
        // The sticker row is built once here, so later changes to reactions do not reach an open
        // viewer.
        JsonArray em = reactions != null && reactions.size() > 0
                ? reactions : JsonParser.parseString("[\"❤️\",\"😂\",\"😮\"]").getAsJsonArray();
        for (int i = 0; i < em.size(); i++) {
            String e = em.get(i).getAsString();
            TextView t = button(e);
            t.setTextSize(28);
            t.setOnClickListener(v -> react(e, t));
            react.addView(t);
        }
        root.addView(react, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM));

        setContentView(root);
        show();
    }

    private TextView button(String label) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextColor(Color.WHITE);
        t.setTextSize(20f);
        int p = UiUtil.dp(this, 10);
        t.setPadding(p, p / 2, p, p / 2);
        return t;
    }

    private JsonObject group() { return groups.get(gi).getAsJsonObject(); }
    /**
     * A group without a stories array reads as empty, and show then skips that group.
     */
    private JsonArray stories() {
        JsonObject g = group();
        return g.has("stories") && g.get("stories").isJsonArray()
                ? g.getAsJsonArray("stories") : new JsonArray();
    }

    @Override protected void onResume() { super.onResume(); resume(); }

    /**
     * Clears any pending timer and animation first so the previous story can neither advance nor
     * animate the new one.
     */
    private void show() {
        paused = false;
        handler.removeCallbacks(advance);
        if (anim != null) anim.cancel();
        if (gi < 0 || gi >= groups.size()) { finish(); return; }
        JsonArray sts = stories();
        // An empty group is skipped by moving to the next group's first story and recursing; past
        // the last group the range check above finishes the activity.
        if (sts.size() == 0) { gi++; si = 0; show(); return; }
        if (si >= sts.size()) si = sts.size() - 1;

        JsonObject user = group();
        JsonObject st = sts.get(si).getAsJsonObject();
        boolean mine = RowAdapter.bool(user, "is_me");
        name.setText(mine ? "Votre story" : RowAdapter.str(user, "prenom"));
        time.setText(RowAdapter.ago(RowAdapter.str(st, "created_at")));
        del.setVisibility(mine ? View.VISIBLE : View.GONE); // suppression = les miennes
        String av = Api.absolute(RowAdapter.str(user, "photo"));
        if (av != null) Glide.with(this).load(av).circleCrop().into(avatar);
        else avatar.setImageDrawable(null);

        // Barres de progression (la courante part de 0, les vues se remplissent).
        progress.removeAllViews();
        ProgressBar current = null;
        for (int i = 0; i < sts.size(); i++) {
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // Bars before the current story are full and later ones empty, on a 0–1000 scale; only
            // the current bar is animated.
            bar.setProgress(i < si ? 1000 : 0);
            bar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.setMarginEnd(UiUtil.dp(this, 3));
            progress.addView(bar, lp);
            if (i == si) current = bar;
        }

        String src = Api.absolute(RowAdapter.str(st, "media"));
        if ("video".equals(RowAdapter.str(st, "media_type")) && src != null) {
            image.setVisibility(View.GONE);
            Glide.with(this).clear(image);
            video.setVisibility(View.VISIBLE);
            video.setVideoURI(Uri.parse(src));
            ProgressBar bar = current;
            // The bar starts only once the video is prepared and runs for its real duration, with
            // at least 1000 ms, so a very short or unreported duration still gives a one-second
            // fill. The completion listener, not the handler, moves on.
            video.setOnPreparedListener(mp -> {
                video.start();
                if (bar != null) animate(bar, Math.max(1000, mp.getDuration()));
            });
        } else {
            video.stopPlayback();
            video.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            if (src != null) Glide.with(this).load(src).into(image);
            if (current != null) animate(current, IMAGE_MS);
            // Timer and bar share IMAGE_MS, so the bar is full just as the story changes.
            handler.postDelayed(advance, IMAGE_MS);
        }

        // Marque la story comme vue.
        Map<String, String> p = new HashMap<>();
        p.put("id", RowAdapter.str(st, "id"));
        // The view is reported each time a story is shown, including repeats after prev, and the
        // reply is ignored.
        Api.get().postForm("viewStory", p, (r, e) -> { });
        st.addProperty("seen", true);
    }

    private void animate(ProgressBar bar, long ms) {
        // Replaces the field, so pause, resume and onDestroy act on the most recently started
        // animation.
        anim = ObjectAnimator.ofInt(bar, "progress", 0, 1000);
        anim.setDuration(ms);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    private void next() {
        JsonArray sts = stories();
        // From a group's last story it moves to the next group's first story: si 2 of three
        // stories becomes gi + 1, si 0.
        if (si < sts.size() - 1) si++; else { gi++; si = 0; }
        if (gi >= groups.size()) { finish(); return; }
        show();
    }

    private void prev() {
        // At a group's first story it goes to the previous group's last story; at the very first
        // story it replays that story from the start.
        if (si > 0) si--;
        else if (gi > 0) { gi--; si = Math.max(0, stories().size() - 1); }
        show();
    }

    private void pause() {
        paused = true;
        handler.removeCallbacks(advance);
        if (anim != null) anim.pause();
        if (video.isPlaying()) video.pause();
    }

    private void resume() {
        if (!paused) return;
        paused = false;
        handler.removeCallbacks(advance);
        if (anim != null) {
            anim.resume();
            if (video.getVisibility() != View.VISIBLE) {
                // For images the timer was removed by pause, so it is posted again for the time
                // left, read from the bar: at fraction 0.7 that is 0.3 × 5000 = 1500 ms, with a
                // 200 ms minimum. Videos need no timer because completion advances them.
                long left = (long) ((1f - anim.getAnimatedFraction()) * IMAGE_MS);
                handler.postDelayed(advance, Math.max(200, left));
            }
        }
        if (video.getVisibility() == View.VISIBLE) video.start();
    }

    private void react(String emoji, View btn) {
        // Reacts to the story under the current cursors; the reply is ignored and the toast
        // appears at once.
        JsonObject st = stories().get(si).getAsJsonObject();
        Map<String, String> p = new HashMap<>();
        p.put("id", RowAdapter.str(st, "id"));
        p.put("reaction", emoji);
        Api.get().postForm("reactStory", p, (r, e) -> { });
        btn.animate().scaleX(1.5f).scaleY(1.5f).setDuration(150)
                .withEndAction(() -> btn.animate().scaleX(1f).scaleY(1f)
                        .setDuration(150)).start();
        Toast.makeText(this, emoji + " envoyé", Toast.LENGTH_SHORT).show();
    }

    private void confirmDelete() {
        pause();
        // The story is taken before the dialog opens, so the delete targets the one on screen when
        // the button was pressed.
        JsonObject st = stories().get(si).getAsJsonObject();
        new MaterialAlertDialogBuilder(this)
                .setTitle("Supprimer cette story ?")
                .setNegativeButton("Annuler", (d, w) -> resume())
                .setOnCancelListener(d -> resume())
                .setPositiveButton("Supprimer", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("id", RowAdapter.str(st, "id"));
                    Api.get().postForm("deleteStory", p, (r, e) -> {
                        // Finishes with RESULT_OK when the request completes, whatever its
                        // outcome, so the caller can reload its list.
                        setResult(RESULT_OK);
                        finish();
                    });
                }).show();
    }

    /**
     * Paired with onResume: playback freezes while the activity is hidden and continues from the
     * same point.
     */
    @Override protected void onPause() { super.onPause(); pause(); }
    @Override protected void onDestroy() {
        // Drops the pending image timer and the running animation so neither fires after the
        // activity is gone.
        handler.removeCallbacks(advance);
        if (anim != null) anim.cancel();
        super.onDestroy();
    }
}
