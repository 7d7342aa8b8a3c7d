/*
 * Builds and shows a bottom sheet that lists a post's comments and lets the user add one, all from
 * views created in code. The loader fetches the comments, groups them into top-level comments and
 * their replies, and renders each through commentView; tapping a top-level comment's reply link
 * stores its id in shared reply state, which the send handler attaches as parent_id. A successful
 * send updates the post's "comments" count on the caller's JsonObject, runs onCountChanged, clears
 * the reply state and reloads the list. Each piece of state lives in one-element arrays so the
 * lambdas can share and change it.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Social;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bottom sheet listing a post's comments and allowing to add one, with
 * one-level replies : a comment saved with a parent_id shows indented under
 * its parent, and the "Répondre" tap sets the parent_id sent with the comment.
 */
final class CommentsSheet {

    /**
     * Only static helpers are used, so instances are never created.
     */
    private CommentsSheet() {}

    /** Opens the sheet for this post and syncs the comments counter. */
    static void show(Fragment fragment, JsonObject post, Runnable onCountChanged) {
        final Context ctx = fragment.requireContext();
        // The dialog and every view below are built for this one opening; nothing is cached
        // between calls to show.
        BottomSheetDialog dialog = new BottomSheetDialog(ctx);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ctx.getColor(R.color.mk_cream));
        // Shared 16dp padding for the title and list edges.
        int p16 = UiUtil.dp(ctx, 16);

        TextView title = new TextView(ctx);
        title.setText("💬 Commentaires");
        title.setTextAppearance(R.style.Mk_Title);
        title.setPadding(p16, p16, p16, UiUtil.dp(ctx, 8));
        root.addView(title);

        ScrollView scroll = new ScrollView(ctx);
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(p16, 0, p16, p16);
        scroll.addView(list);
        // The fixed 360dp scroll height keeps the reply banner and composer visible below the list
        // however many comments load.
        root.addView(scroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(ctx, 360)));

        // Reply-to state : when set, the banner names the comment replied to
        // and the kept parent_id is attached to the send.
        int[] parentId = {0};
        // The banner doubles as a cancel control: its text ends with a cross, and the whole label
        // is clickable.
        TextView parentLabel = new TextView(ctx);
        parentLabel.setTextColor(ctx.getColor(R.color.mk_bordeaux));
        parentLabel.setTextSize(13);
        parentLabel.setPadding(p16, UiUtil.dp(ctx, 6), p16, 0);
        parentLabel.setVisibility(View.GONE);
        root.addView(parentLabel);

        // Add a comment
        LinearLayout composer = new LinearLayout(ctx);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setBackgroundColor(ctx.getColor(R.color.mk_card));
        composer.setPadding(UiUtil.dp(ctx, 10), UiUtil.dp(ctx, 8), UiUtil.dp(ctx, 10), UiUtil.dp(ctx, 8));
        EditText input = new EditText(ctx);
        input.setHint("Écrire un commentaire…");
        input.setBackgroundResource(R.drawable.input_bg);
        input.setPadding(UiUtil.dp(ctx, 14), UiUtil.dp(ctx, 10), UiUtil.dp(ctx, 14), UiUtil.dp(ctx, 10));
        input.setMaxLines(4);
        // Zero width with weight 1 lets the input take all space left beside the fixed 44dp send
        // button.
        composer.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton send = new ImageButton(ctx);
        send.setImageResource(R.drawable.ic_send);
        send.setColorFilter(ctx.getColor(R.color.mk_gold_light));
        send.setBackgroundResource(R.drawable.send_bg);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(UiUtil.dp(ctx, 44), UiUtil.dp(ctx, 44));
        sp.setMarginStart(UiUtil.dp(ctx, 8));
        composer.addView(send, sp);
        root.addView(composer);

        // Tapping the banner's × drops the reply target, so no stored
        // parent_id is posted once the banner is gone.
        parentLabel.setOnClickListener(v -> {
            // Zero is the "no reply target" value; the send handler adds parent_id only when this
            // is above zero.
            parentId[0] = 0;
            parentLabel.setVisibility(View.GONE);
            input.setHint("Écrire un commentaire…");
        });

        // The array holder lets the send callback re-run this loader, which a plain local lambda
        // could not reference before it is assigned.
        final Runnable[] load = new Runnable[1];
        load[0] = () -> {
            // The loading note is shown until the response arrives, when the list is cleared again
            // before any result or error is drawn.
            list.removeAllViews();
            list.addView(note(ctx, "Chargement…"));
            Map<String, String> q = new HashMap<>();
            q.put("post_id", RowAdapter.str(post, "id"));
            Api.get().getAt(Api.SOCIAL_API, "comments", q, (res, err) -> {
                list.removeAllViews();
                if (!Api.ok(res)) {
                    list.addView(note(ctx, err != null ? err : "Impossible de charger les commentaires."));
                    return;
                }
                // A missing or non-array "comments" field is handled like an empty list and shows
                // the invitation note.
                JsonArray arr = res.has("comments") && res.get("comments").isJsonArray()
                        ? res.getAsJsonArray("comments") : new JsonArray();
                if (arr.size() == 0) {
                    list.addView(note(ctx, "Aucun commentaire. Soyez le premier ✨"));
                    return;
                }
                // Top-level comments in server order, their replies grouped
                // under them ; replies whose parent isn't listed are not shown.
                Map<Integer, List<JsonObject>> repliesByParent = new LinkedHashMap<>();
                List<JsonObject> topLevel = new ArrayList<>();
                for (JsonElement el : arr) {
                    JsonObject c = el.getAsJsonObject();
                    int pid = RowAdapter.num(c, "parent_id");
                    if (pid > 0) {
                        repliesByParent.computeIfAbsent(pid, k -> new ArrayList<>()).add(c);
                    } else {
                        topLevel.add(c);
                    }
                }
                for (JsonObject c : topLevel) {
                    // Captured so the reply listener below targets this comment; e.g. tapping
                    // reply on comment 42 stores 42 and shows "↩ Réponse à" plus its author.
                    int cid = RowAdapter.num(c, "id");
                    // Only top-level comments are replyable ; replies render indented.
                    list.addView(commentView(ctx, c, false, v -> {
                        parentId[0] = cid;
                        parentLabel.setText("↩ Réponse à " + RowAdapter.str(c, "author_name") + "   ✕");
                        parentLabel.setVisibility(View.VISIBLE);
                        input.setHint("Votre réponse…");
                        input.requestFocus();
                    }));
                    List<JsonObject> replies = repliesByParent.get(cid);
                    if (replies != null) {
                        for (JsonObject r : replies) {
                            list.addView(commentView(ctx, r, true, null));
                        }
                    }
                }
            });
        };

        send.setOnClickListener(v -> {
            // Trimmed text is sent, and whitespace-only input does nothing.
            String content = input.getText().toString().trim();
            if (content.isEmpty()) {
                return;
            }
            // The button stays disabled until the callback runs, so one tap sends at most one
            // request; it is re-enabled on success and failure alike.
            send.setEnabled(false);
            Map<String, String> p = new HashMap<>();
            p.put("post_id", RowAdapter.str(post, "id"));
            p.put("content", content);
            // Example: after replying to comment 42, parent_id=42 is posted; after cancelling the
            // banner it is omitted and the comment is top-level.
            if (parentId[0] > 0) {
                p.put("parent_id", String.valueOf(parentId[0]));
            }
            Social.post("comment", p, (res, err) -> {
                send.setEnabled(true);
                if (!Api.ok(res)) {
                    UiUtil.snack(root, err != null ? err : Api.error(res, "Commentaire non envoyé."));
                    return;
                }
                JsonObject cc = RowAdapter.obj(res, "comment");
                // A server count is used as is; otherwise the local count is bumped, e.g. 3
                // becomes 4. onCountChanged then lets the caller redraw its counter.
                if (cc != null && cc.has("count")) {
                    post.addProperty("comments", RowAdapter.num(cc, "count"));
                } else {
                    post.addProperty("comments", RowAdapter.num(post, "comments") + 1);
                }
                onCountChanged.run();
                input.setText("");
                // Reply state is cleared only on success; on failure the text and reply target
                // stay so the user can resend.
                parentId[0] = 0;
                parentLabel.setVisibility(View.GONE);
                input.setHint("Écrire un commentaire…");
                // Reloading draws the new comment from the server rather than inserting it
                // locally.
                load[0].run();
            });
        });

        dialog.setContentView(root);
        // Resizing for the keyboard keeps the composer above it while typing.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Expanded with skipCollapsed makes the sheet open fully and close in one drag, with no
        // half-height stop.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.show();
        // The first load starts after show, so the loading note is what appears first.
        load[0].run();
    }

    private static View commentView(Context ctx, JsonObject c, boolean isReply,
                                    View.OnClickListener onReply) {
        LinearLayout row = new LinearLayout(ctx);
        // Replies indent so the thread reads at a glance.
        row.setPadding(isReply ? UiUtil.dp(ctx, 40) : 0, UiUtil.dp(ctx, 8), 0, UiUtil.dp(ctx, 4));

        // The initial sits under the photo in the same frame, so it shows until the photo loads,
        // or alone when no photo URL results.
        FrameLayout avatar = new FrameLayout(ctx);
        TextView initial = new TextView(ctx);
        initial.setBackgroundResource(R.drawable.avatar_bg);
        initial.setGravity(Gravity.CENTER);
        initial.setText(RowAdapter.initialOf(RowAdapter.str(c, "author_name")));
        initial.setTextColor(ctx.getColor(R.color.mk_bordeaux));
        initial.setTypeface(null, Typeface.BOLD);
        avatar.addView(initial, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String photo = Api.absolute(RowAdapter.str(c, "author_photo"));
        if (photo != null) {
            ImageView img = new ImageView(ctx);
            Glide.with(img).load(photo).circleCrop().into(img);
            avatar.addView(img, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Reply avatars are smaller (28dp against 34dp), adding to the indent.
        int s = UiUtil.dp(ctx, isReply ? 28 : 34);
        row.addView(avatar, new LinearLayout.LayoutParams(s, s));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundResource(R.drawable.menu_item_bg);
        col.setPadding(UiUtil.dp(ctx, 12), UiUtil.dp(ctx, 8), UiUtil.dp(ctx, 12), UiUtil.dp(ctx, 8));
        TextView name = new TextView(ctx);
        String authorName = RowAdapter.str(c, "author_name");
        // An empty author name falls back to "Membre" for display, though the avatar initial is
        // still taken from the raw name.
        name.setText(authorName.isEmpty() ? "Membre" : authorName);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextColor(ctx.getColor(R.color.mk_bordeaux_dark));
        int authorProfileId = RowAdapter.num(c, "author_profile_id");
        if (authorProfileId > 0) {
            // Commenter names open their public profile.
            name.setOnClickListener(v -> ProfileDetailActivity.openById(ctx, authorProfileId));
        }
        col.addView(name);
        TextView content = new TextView(ctx);
        content.setText(RowAdapter.str(c, "content"));
        content.setTextColor(ctx.getColor(R.color.mk_text));
        col.addView(content);
        // Rows built without a listener, which is how replies are rendered, get no reply link, so
        // only top-level comments can be answered.
        if (onReply != null) {
            TextView reply = new TextView(ctx);
            reply.setText("↩ Répondre");
            reply.setTextColor(ctx.getColor(R.color.mk_text_2));
            reply.setTextSize(12);
            reply.setPadding(0, UiUtil.dp(ctx, 4), 0, 0);
            reply.setOnClickListener(onReply);
            col.addView(reply);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginStart(UiUtil.dp(ctx, 8));
        row.addView(col, lp);
        return row;
    }

    /**
     * Grey status line used for loading, error and empty messages inside the list.
     */
    private static TextView note(Context ctx, String msg) {
        TextView t = new TextView(ctx);
        t.setText(msg);
        t.setTextColor(ctx.getColor(R.color.mk_text_2));
        t.setPadding(0, UiUtil.dp(ctx, 12), 0, UiUtil.dp(ctx, 12));
        return t;
    }
}
