/*
 * Builds the community tab as a single RecyclerView inside a SwipeRefreshLayout. Row 0 is a header
 * with story bubbles, a compose box and category chips, the middle rows are feed posts, and the
 * last row is a status footer. The fragment fetches feed pages from the social API, appending by
 * the last post id and using a sequence number to drop stale answers. PostView binds one post row
 * and sends reactions, shares, votes, edits, deletes and reports, patching the shared post
 * JsonObject in place. The header and footer are rebuilt from the fragment's fields (posts,
 * storyGroups, category, loading, hasMore, error) every time they are bound.
 */
package com.jalvenia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.data.Social;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Onglet Communauté : barre de stories, composeur, filtres de
 * catégorie, fil en scroll infini (feed social-api) et fiche
 * publication (réactions, commentaires, partage, menu propriétaire/signalement).
 */
public class CommunityFragment extends Fragment implements MainActivity.Reselectable {

    /**
     * Insertion order matters: it sets the order of the reaction popup, and chooseReaction uses
     * each key's index as the menu item id.
     */
    static final Map<String, String> REACTIONS = new LinkedHashMap<>();
    /**
     * Keys are sent as the feed's category parameter and matched against a post's category; values
     * are chip and badge labels, shown in this order.
     */
    static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
    static {
        REACTIONS.put("like", "👍");
        REACTIONS.put("love", "❤️");
        REACTIONS.put("wow", "😮");
        REACTIONS.put("haha", "😂");
        REACTIONS.put("sad", "😢");
        CATEGORIES.put("discussion", "💬 Discussion");
        CATEGORIES.put("question", "❓ Question");
        CATEGORIES.put("conseil", "💡 Conseil");
        CATEGORIES.put("temoignage", "🌟 Témoignage");
        CATEGORIES.put("annonce", "📢 Annonce");
    }

    /**
     * Adapter layout: position 0 is T_HEADER, positions 1 to posts.size() are T_POST, and
     * posts.size()+1 is T_FOOTER.
     */
    private static final int T_HEADER = 0, T_POST = 1, T_FOOTER = 2;

    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    /**
     * Loaded feed posts, oldest last; the last element's id is the paging cursor for the next
     * page.
     */
    private final List<JsonObject> posts = new ArrayList<>();
    private JsonArray storyGroups = new JsonArray();
    /**
     * Empty string means no category filter ("Tout" chip selected).
     */
    private String category = "";
    /**
     * True while a feed request is in flight; it blocks further append requests but not resets.
     */
    private boolean loading;
    /**
     * Set only from a successful response; it gates infinite scroll and the "tout vu" footer.
     */
    private boolean hasMore;
    private boolean error;
    /**
     * Incremented for every feed request; a response whose captured number no longer matches is
     * ignored.
     */
    private int requestSeq;

    private final Adapter adapter = new Adapter();

    /**
     * Launchers are registered in field initializers, so registration happens before the fragment
     * is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> composer =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only a successful compose triggers a full reload; a cancelled composer leaves
                // the feed as is.
                if (result.getResultCode() == Activity.RESULT_OK) reload();
            });
    private final ActivityResultLauncher<Intent> storyViewer =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> loadStories());
    private final ActivityResultLauncher<String> pickStory = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // A null uri means the picker was dismissed; on upload, StoryUpload calls back
                // into loadStories.
                if (uri != null) StoryUpload.upload(requireActivity(), uri, list, this::loadStories);
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context ctx = requireContext();
        swipe = new SwipeRefreshLayout(ctx);
        swipe.setBackgroundColor(ctx.getColor(R.color.mk_cream));
        swipe.setColorSchemeResources(R.color.mk_bordeaux, R.color.mk_gold);

        list = new RecyclerView(ctx);
        LinearLayoutManager manager = new LinearLayoutManager(ctx);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, UiUtil.dp(ctx, 16));
        // Infinite scroll: only downward scrolls (dy > 0) can request more, and only when the
        // server said more exist.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Prefetch threshold: with 10 posts the adapter holds 12 items, so the next page
                // is requested once item 9 or later is visible.
                if (dy > 0 && hasMore && !loading
                        && manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    loadFeed(false);
                }
            }
        });
        swipe.addView(list);
        swipe.setOnRefreshListener(() -> {
            // Pull-to-refresh resets the Social state before the full reload.
            Social.reset();
            reload();
        });
        return swipe;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload only when the list is empty, so returning to the tab keeps the scroll position
        // and loaded pages.
        if (!isHidden() && posts.isEmpty()) reload();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Same rule as onResume, for when the fragment is shown or hidden instead of paused.
        if (!hidden && posts.isEmpty()) reload();
    }

    @Override
    public void onReselected() {
        list.smoothScrollToPosition(0);
        reload();
    }

    /**
     * Logged-out users get an empty list; the header and footer then render their logged-out
     * variants on rebind.
     */
    private void reload() {
        if (!Session.get().isLoggedIn()) {
            posts.clear();
            storyGroups = new JsonArray();
            hasMore = false;
            swipe.setRefreshing(false);
            adapter.notifyDataSetChanged();
            return;
        }
        // When Social.myUid() is 0, Social.loadToken runs; its callback rebinds every row, but
        // only if the fragment is still attached.
        if (Social.myUid() == 0) Social.loadToken(() -> {
            if (isAdded()) adapter.notifyDataSetChanged();
        });
        loadStories();
        loadFeed(true);
    }

    // ───── Flux ─────

    private void loadFeed(boolean reset) {
        // An append is dropped while any request is running; a reset always proceeds and makes the
        // older request's answer stale through requestSeq.
        if (loading && !reset) return;
        loading = true;
        error = false;
        // The sequence number is captured before the async call so the callback can tell whether
        // it is still the latest request.
        int seq = ++requestSeq;
        if (reset) swipe.setRefreshing(true);
        Map<String, String> params = new HashMap<>();
        // Paging cursor: on append, the last loaded post's id is sent as before_id; resets and
        // empty lists send none.
        if (!reset && !posts.isEmpty()) params.put("before_id", RowAdapter.str(posts.get(posts.size() - 1), "id"));
        if (!category.isEmpty()) params.put("category", category);
        Api.get().getAt(Api.SOCIAL_API, "feed", params, (response, err) -> {
            // Stale or detached answers return before touching loading, since the newer request
            // owns that flag.
            if (seq != requestSeq || !isAdded()) return;
            loading = false;
            swipe.setRefreshing(false);
            // Auth errors go through reload(), which shows the logged-out state if the session no
            // longer holds.
            if (Session.handleAuthError(response)) { reload(); return; }
            // On failure the footer switches to the retry message; a snackbar appears only when a
            // transport error text exists.
            if (err != null || !Api.ok(response)) {
                error = true;
                adapter.notifyDataSetChanged();
                if (err != null) UiUtil.snack(list, err);
                return;
            }
            // Posts are cleared only once a reset succeeds, so a failed refresh keeps the old list
            // visible.
            if (reset) posts.clear();
            JsonArray batch = response.has("posts") && response.get("posts").isJsonArray()
                    ? response.getAsJsonArray("posts") : new JsonArray();
            // Non-object entries in the batch are skipped.
            for (JsonElement e : batch) if (e.isJsonObject()) posts.add(e.getAsJsonObject());
            // An empty page ends paging even if the server still reports hasMore, so scrolling
            // cannot loop on empty pages.
            hasMore = RowAdapter.bool(response, "hasMore") && batch.size() > 0;
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Package-visible so StoryUpload can call it as its completion callback.
     */
    void loadStories() {
        if (!Session.get().isLoggedIn()) return;
        Api.get().postForm("getStories", new HashMap<>(), (response, err) -> {
            // Failed or detached responses keep the previous story groups.
            if (!isAdded() || !Api.ok(response)) return;
            storyGroups = response.has("groups") && response.get("groups").isJsonArray()
                    ? response.getAsJsonArray("groups") : new JsonArray();
            // The story viewer's reaction list is a static field shared with StoryViewerActivity;
            // it becomes null when the response has no array.
            StoryViewerActivity.reactions = response.has("reactions") && response.get("reactions").isJsonArray()
                    ? response.getAsJsonArray("reactions") : null;
            // Only the header row (position 0) is rebound, leaving post rows untouched.
            adapter.notifyItemChanged(0);
        });
    }

    // ───── En-tête ─────

    private void bindHeader(LinearLayout head) {
        Context ctx = head.getContext();
        // The header holder is reused, so its children are rebuilt from scratch on every bind.
        head.removeAllViews();
        int pad = UiUtil.dp(ctx, 16);

        TextView title = new TextView(ctx);
        title.setText("Communauté");
        title.setTextAppearance(R.style.Mk_Title);
        title.setPadding(pad, pad, pad, UiUtil.dp(ctx, 6));
        head.addView(title);

        // Logged-out header: title, explanation and a login button only, with no stories, composer
        // or filters.
        if (!Session.get().isLoggedIn()) {
            TextView info = new TextView(ctx);
            info.setText("Échangez avec les membres, partagez vos stories et vos conseils.\n"
                    + "Connectez-vous pour accéder à la communauté.");
            info.setTextColor(ctx.getColor(R.color.mk_text_2));
            info.setPadding(pad, 0, pad, 0);
            head.addView(info);
            MaterialButton login = new MaterialButton(ctx);
            login.setText(R.string.login);
            login.setOnClickListener(v -> startActivity(new Intent(ctx, LoginActivity.class)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, pad, pad, 0);
            head.addView(login, lp);
            return;
        }

        // Barre de stories horizontale
        HorizontalScrollView stories = new HorizontalScrollView(ctx);
        stories.setHorizontalScrollBarEnabled(false);
        LinearLayout storyRow = new LinearLayout(ctx);
        storyRow.setPadding(UiUtil.dp(ctx, 10), UiUtil.dp(ctx, 4), UiUtil.dp(ctx, 10), UiUtil.dp(ctx, 4));
        stories.addView(storyRow);
        // The first bubble is always the user's own add-story entry; it opens the system content
        // picker for any MIME type.
        storyRow.addView(storyBubble(ctx, null, "Ma story", "＋", false, v -> pickStory.launch("*/*")));
        for (int i = 0; i < storyGroups.size(); i++) {
            JsonObject group = storyGroups.get(i).getAsJsonObject();
            boolean mine = RowAdapter.bool(group, "is_me");
            String photo = RowAdapter.str(group, "photo");
            // The user's own group is captioned "Vous", but its initial still comes from prenom.
            String name = mine ? "Vous" : RowAdapter.str(group, "prenom");
            // A copy of i is needed because the lambda can only capture effectively final locals.
            int index = i;
            storyRow.addView(storyBubble(ctx, photo, name,
                    RowAdapter.initialOf(RowAdapter.str(group, "prenom")),
                    RowAdapter.bool(group, "all_seen"),
                    v -> storyViewer.launch(StoryViewerActivity.intent(ctx, storyGroups, index))));
        }
        head.addView(stories);

        // Composeur : ouvre ComposePostActivity
        TextView composeBox = new TextView(ctx);
        composeBox.setText("✍️  Partagez une pensée, une question, un conseil…");
        composeBox.setTextColor(ctx.getColor(R.color.mk_text_2));
        composeBox.setTextSize(15);
        composeBox.setBackgroundResource(R.drawable.menu_item_bg);
        composeBox.setPadding(pad, UiUtil.dp(ctx, 14), pad, UiUtil.dp(ctx, 14));
        // Uses the composer launcher so a successful post triggers reload() on return.
        composeBox.setOnClickListener(v -> composer.launch(new Intent(ctx, ComposePostActivity.class)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(UiUtil.dp(ctx, 12), UiUtil.dp(ctx, 8), UiUtil.dp(ctx, 12), 0);
        head.addView(composeBox, lp);

        // Filtres de catégorie en pastilles
        HorizontalScrollView chipScroll = new HorizontalScrollView(ctx);
        chipScroll.setHorizontalScrollBarEnabled(false);
        ChipGroup cats = new ChipGroup(ctx);
        cats.setSingleLine(true);
        cats.setPadding(UiUtil.dp(ctx, 12), UiUtil.dp(ctx, 6), UiUtil.dp(ctx, 12), 0);
        // Selection is derived from category on each bind; "Tout" is highlighted when the filter
        // is empty.
        cats.addView(chip(ctx, "📋 Tout", category.isEmpty(), v -> setCategory("")));
        // The Reels chip never shows as selected and opens a web page instead of changing the
        // filter.
        cats.addView(chip(ctx, "🎬 Reels", false, v -> WebActivity.open(ctx, "reels.php", "Reels")));
        for (Map.Entry<String, String> c : CATEGORIES.entrySet()) {
            cats.addView(chip(ctx, c.getValue(), c.getKey().equals(category),
                    v -> setCategory(c.getKey())));
        }
        chipScroll.addView(cats);
        head.addView(chipScroll);
    }

    private void setCategory(String id) {
        // Tapping the active chip does nothing, so the feed is not refetched needlessly.
        if (id.equals(category)) return;
        category = id;
        // Posts from the previous category are cleared before the request, and loadFeed(true) then
        // starts page one with the new filter.
        posts.clear();
        adapter.notifyDataSetChanged();
        loadFeed(true);
    }

    private Chip chip(Context ctx, String text, boolean selected, View.OnClickListener onClick) {
        Chip chip = new Chip(ctx);
        chip.setText(text);
        // Chips are not checkable; selected and unselected states exist only through the colors
        // chosen below.
        chip.setCheckable(false);
        chip.setChipBackgroundColorResource(selected ? R.color.mk_bordeaux : R.color.mk_gold_light);
        chip.setTextColor(ctx.getColor(selected ? R.color.mk_gold_light : R.color.mk_bordeaux_dark));
        chip.setOnClickListener(onClick);
        return chip;
    }

    private View storyBubble(Context ctx, String photo, String caption, String initial,
                             boolean seen, View.OnClickListener onClick) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(UiUtil.dp(ctx, 6), 0, UiUtil.dp(ctx, 6), 0);

        // The ring holds the initial letter disc with the photo stacked on top when a URL exists,
        // so the initial shows only without a photo.
        FrameLayout ring = new FrameLayout(ctx);
        // Seen groups get the story_ring_seen drawable, unseen ones story_ring.
        ring.setBackgroundResource(seen ? R.drawable.story_ring_seen : R.drawable.story_ring);
        int pad = UiUtil.dp(ctx, 3);
        ring.setPadding(pad, pad, pad, pad);
        TextView disc = new TextView(ctx);
        disc.setBackgroundResource(R.drawable.avatar_bg);
        disc.setGravity(Gravity.CENTER);
        disc.setText(initial);
        disc.setTextSize(22);
        disc.setTextColor(ctx.getColor(R.color.mk_bordeaux));
        disc.setTypeface(null, android.graphics.Typeface.BOLD);
        ring.addView(disc, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String url = Api.absolute(photo);
        if (url != null) {
            ImageView avatar = new ImageView(ctx);
            Glide.with(avatar).load(url).circleCrop().into(avatar);
            ring.addView(avatar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Ring is 66dp square; the caption is capped at 70dp and one line with an end ellipsis.
        int size = UiUtil.dp(ctx, 66);
        col.addView(ring, new LinearLayout.LayoutParams(size, size));

        TextView label = new TextView(ctx);
        label.setText(caption);
        label.setTextSize(12);
        label.setMaxLines(1);
        label.setMaxWidth(UiUtil.dp(ctx, 70));
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(ctx.getColor(R.color.mk_text));
        col.addView(label);
        col.setOnClickListener(onClick);
        return col;
    }

    // ───── Pied de page ─────

    private void bindFooter(LinearLayout foot) {
        Context ctx = foot.getContext();
        // Logged-out users get an empty footer.
        foot.removeAllViews();
        if (!Session.get().isLoggedIn()) return;
        TextView view = new TextView(ctx);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ctx.getColor(R.color.mk_text_2));
        int pad = UiUtil.dp(ctx, 20);
        view.setPadding(pad, pad, pad, pad);
        // Precedence: error, then loading, then empty list, then end of feed; while more pages
        // remain and nothing is loading, the text view stays blank.
        if (error) {
            view.setText("Impossible de charger le fil. Touchez pour réessayer.");
            // Retry resets when nothing has loaded yet and otherwise fetches the next page after
            // the last post.
            view.setOnClickListener(v -> loadFeed(posts.isEmpty()));
        } else if (loading) {
            view.setText("Chargement…");
        } else if (posts.isEmpty()) {
            view.setText("Aucune publication pour le moment.\nSoyez le premier à partager ✨");
        } else if (!hasMore) {
            view.setText("— Vous avez tout vu —");
        }
        foot.addView(view);
    }

    /** Fiche d'une publication du fil. */
    static final class PostView {

        /**
         * Holders are recycled, so every view is set or hidden explicitly here; afterDelete is
         * supplied by the adapter to remove this post from the list.
         */
        static void bind(VH holder, JsonObject post, Fragment parent, Runnable afterDelete) {
            Context ctx = holder.itemView.getContext();
            String name = RowAdapter.str(post, "author_name");
            // An empty author name falls back to "Membre"; the initial is still computed from the
            // raw name.
            holder.author.setText(name.isEmpty() ? "Membre" : name);
            holder.time.setText(date(RowAdapter.str(post, "createdAt")));
            holder.initial.setText(RowAdapter.initialOf(name));
            String photo = Api.absolute(RowAdapter.str(post, "author_photo"));
            if (photo != null) {
                holder.avatar.setVisibility(View.VISIBLE);
                Glide.with(holder.avatar).load(photo).circleCrop().into(holder.avatar);
            } else {
                // Clearing Glide on a recycled row keeps an earlier post's image from loading into
                // it later.
                Glide.with(holder.avatar).clear(holder.avatar);
                holder.avatar.setVisibility(View.GONE);
            }

            int authorId = RowAdapter.num(post, "author_profile_id");
            // Passing null clears a listener left from a previous post when this one has no
            // positive author profile id.
            holder.head.setOnClickListener(authorId > 0
                    ? v -> ProfileDetailActivity.openById(ctx, authorId) : null);

            // Badges combine a pin marker when pinned equals 1 and the category label when the
            // category is a known key.
            String badges = UiUtil.join("  ",
                    RowAdapter.num(post, "pinned") == 1 ? "📌 Épinglé" : "",
                    CATEGORIES.containsKey(RowAdapter.str(post, "category"))
                            ? CATEGORIES.get(RowAdapter.str(post, "category")) : "");
            holder.badges.setText(badges);
            holder.badges.setVisibility(badges.isEmpty() ? View.GONE : View.VISIBLE);

            String content = RowAdapter.str(post, "content");
            holder.text.setText(content);
            holder.text.setVisibility(content.isEmpty() ? View.GONE : View.VISIBLE);

            // Tapping the image opens its absolute URL through UiUtil.openWeb.
            String image = Api.absolute(RowAdapter.str(post, "image"));
            if (image != null) {
                holder.image.setVisibility(View.VISIBLE);
                Glide.with(holder.image).load(image).fitCenter().into(holder.image);
                holder.image.setOnClickListener(v -> UiUtil.openWeb(ctx, image));
            } else {
                Glide.with(holder.image).clear(holder.image);
                holder.image.setVisibility(View.GONE);
            }

            bindPoll(holder, post);

            // Stats + actions. The tag tells a late server answer whether the row still shows
            // this post.
            holder.itemView.setTag(post);
            bindStats(holder, post);
            // Both tap and long press open the same reaction picker.
            holder.react.setOnClickListener(v -> chooseReaction(holder, post));
            holder.react.setOnLongClickListener(v -> {
                chooseReaction(holder, post);
                return true;
            });
            // The comments sheet is handed a callback that redraws this row's stats when it calls
            // back.
            View.OnClickListener openComments = v -> CommentsSheet.show(parent, post,
                    () -> bindStats(holder, post));
            holder.comment.setOnClickListener(openComments);
            holder.stats.setOnClickListener(openComments);
            holder.share.setOnClickListener(v -> share(holder, post));
            holder.menu.setOnClickListener(v -> menu(holder, post, parent, afterDelete));
        }

        /**
         * Reads counts from the shared post object, so local updates from reactions, shares or
         * comments show on the next call.
         */
        static void bindStats(VH holder, JsonObject post) {
            holder.stats.setText(RowAdapter.num(post, "reactions") + " réactions · "
                    + RowAdapter.num(post, "comments") + " commentaires · "
                    + RowAdapter.num(post, "shares") + " partages");
            String mine = RowAdapter.str(post, "my_reaction");
            // An absent or unknown my_reaction shows the neutral "Réagir" label.
            if (!REACTIONS.containsKey(mine)) {
                holder.react.setText("👍 Réagir");
                holder.react.setTextColor(holder.itemView.getContext().getColor(R.color.mk_text_2));
            } else {
                // Capitalizes the key for display, for example "wow" becomes its emoji followed by
                // "Wow".
                holder.react.setText(REACTIONS.get(mine) + " "
                        + mine.substring(0, 1).toUpperCase(Locale.ROOT) + mine.substring(1));
                holder.react.setTextColor(holder.itemView.getContext().getColor(R.color.mk_bordeaux));
            }
        }

        private static void chooseReaction(VH holder, JsonObject post) {
            PopupMenu popup = new PopupMenu(holder.react.getContext(), holder.react);
            // Menu item ids run 0, 1, 2 and so on in REACTIONS order, matching indexes into keys.
            int i = 0;
            List<String> keys = new ArrayList<>(REACTIONS.keySet());
            for (String key : keys) {
                popup.getMenu().add(0, i++, 0, REACTIONS.get(key) + "  "
                        + key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1));
            }
            popup.setOnMenuItemClickListener(item -> {
                String type = keys.get(item.getItemId());
                Map<String, String> params = new HashMap<>();
                params.put("post_id", RowAdapter.str(post, "id"));
                params.put("type", type);
                Social.post("react", params, (response, err) -> {
                    if (!Api.ok(response)) {
                        UiUtil.snack(holder.react, err != null ? err : Api.error(response, "Réaction impossible."));
                        return;
                    }
                    // The server's count and the user's reaction are written into the shared post
                    // object; an empty reaction removes my_reaction.
                    post.addProperty("reactions", RowAdapter.num(response, "count"));
                    String mine = RowAdapter.str(response, "reaction");
                    if (mine.isEmpty()) post.remove("my_reaction");
                    else post.addProperty("my_reaction", mine);
                    // Only redraws when the holder still shows this same post object, since the
                    // row may have been recycled meanwhile.
                    if (holder.itemView.getTag() == post) bindStats(holder, post);
                });
                return true;
            });
            popup.show();
        }

        private static void share(VH holder, JsonObject post) {
            Context ctx = holder.itemView.getContext();
            Map<String, String> params = new HashMap<>();
            params.put("post_id", RowAdapter.str(post, "id"));
            // The share count request runs alongside the share sheet and does not wait for it;
            // failures are silent and leave the count unchanged.
            Social.post("share", params, (response, err) -> {
                if (Api.ok(response)) {
                    post.addProperty("shares", RowAdapter.num(response, "count"));
                    if (holder.itemView.getTag() == post) bindStats(holder, post);
                }
            });
            String content = RowAdapter.str(post, "content");
            // The shared text quotes the post content, or uses a generic line when the content is
            // empty.
            String body = (content.isEmpty() ? "Une publication sur la communauté Amaly"
                    : "« " + content + " »") + "\n\nhttps://app.example/communaute.php";
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, body);
            ctx.startActivity(Intent.createChooser(share, "Partager"));
        }

        private static void menu(VH holder, JsonObject post, Fragment parent, Runnable afterDelete) {
            Context ctx = holder.itemView.getContext();
            // Ownership requires a known uid (above 0), so an unloaded uid never matches a post's
            // user_id.
            boolean mine = Social.myUid() > 0 && RowAdapter.num(post, "user_id") == Social.myUid();
            PopupMenu popup = new PopupMenu(ctx, holder.menu);
            // Owners get edit and delete (ids 1 and 2); everyone else gets report (id 3); "Voir le
            // profil" (id 4) is always present and handled by the default branch.
            if (mine) {
                popup.getMenu().add(0, 1, 0, "✏️ Modifier");
                popup.getMenu().add(0, 2, 1, "🗑 Supprimer");
            } else {
                popup.getMenu().add(0, 3, 0, "🚩 Signaler");
            }
            popup.getMenu().add(0, 4, 2, "👤 Voir le profil");
            popup.setOnMenuItemClickListener(item -> {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", RowAdapter.str(post, "id"));
                switch (item.getItemId()) {
                    case 1:
                        edit(holder, post);
                        break;
                    case 2:
                        // Deletion asks for confirmation first; on success afterDelete removes the
                        // row from the adapter.
                        new MaterialAlertDialogBuilder(ctx)
                                .setTitle("Supprimer cette publication ?")
                                .setNegativeButton("Annuler", null)
                                .setPositiveButton("Supprimer", (dialog, which) ->
                                        Social.post("deletePost", params, (response, err) -> {
                                            if (Api.ok(response)) {
                                                afterDelete.run();
                                                // The confirmation snackbar anchors on the
                                                // fragment's root view, since the row itself is
                                                // being removed.
                                                UiUtil.snack(parent.requireView(), "Publication supprimée");
                                            } else {
                                                UiUtil.snack(holder.menu, err != null ? err
                                                        : Api.error(response, "Suppression impossible."));
                                            }
                                        }))
                                .show();
                        break;
                    case 3:
                        // The report result, success or error, is always shown as a snackbar.
                        Social.post("reportPost", params, (response, err) -> UiUtil.snack(holder.menu,
                                Api.ok(response) ? "🚩 Signalé, merci" : err != null ? err
                                        : Api.error(response, "Signalement impossible.")));
                        break;
                    default: {
                        int authorId = RowAdapter.num(post, "author_profile_id");
                        // Without a positive author profile id the profile entry does nothing.
                        if (authorId > 0) ProfileDetailActivity.openById(ctx, authorId);
                        break;
                    }
                }
                return true;
            });
            popup.show();
        }

        private static void edit(VH holder, JsonObject post) {
            Context ctx = holder.itemView.getContext();
            android.widget.EditText input = new android.widget.EditText(ctx);
            input.setText(RowAdapter.str(post, "content"));
            input.setMinLines(3);
            input.setGravity(Gravity.TOP);
            FrameLayout frame = new FrameLayout(ctx);
            int pad = UiUtil.dp(ctx, 20);
            frame.setPadding(pad, UiUtil.dp(ctx, 8), pad, 0);
            frame.addView(input);
            new MaterialAlertDialogBuilder(ctx)
                    .setTitle("Modifier la publication")
                    .setView(frame)
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Enregistrer", (dialog, which) -> {
                        // Content is trimmed before sending; the same trimmed text is written
                        // locally only after the server accepts it.
                        String text = input.getText().toString().trim();
                        Map<String, String> params = new HashMap<>();
                        params.put("post_id", RowAdapter.str(post, "id"));
                        params.put("content", text);
                        Social.post("editPost", params, (response, err) -> {
                            if (Api.ok(response)) {
                                post.addProperty("content", text);
                                holder.text.setText(text);
                                // Text emptied by the edit hides the content view, as in bind.
                                holder.text.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                                UiUtil.snack(holder.text, "Publication modifiée");
                            } else {
                                UiUtil.snack(holder.text, err != null ? err
                                        : Api.error(response, "Modification impossible."));
                            }
                        });
                    })
                    .show();
        }

        /** Sondage dans poll_data ou poll (objet, tableau d'options, ou JSON encodé dans une chaîne). */
        @Nullable
        private static JsonObject poll(JsonObject post) {
            // poll_data is checked before poll, so a poll stored by a vote under poll_data wins
            // over the original field.
            for (String key : new String[]{"poll_data", "poll"}) {
                if (!post.has(key) || post.get(key).isJsonNull()) continue;
                JsonElement value = post.get(key);
                try {
                    // A string value is parsed as JSON; a parse failure is swallowed and the next
                    // key is tried.
                    if (value.isJsonPrimitive()) value = JsonParser.parseString(value.getAsString());
                    // An object counts as a poll only if it has an options member.
                    if (value.isJsonObject() && value.getAsJsonObject().has("options")) return value.getAsJsonObject();
                    if (value.isJsonArray()) {
                        // A bare array is wrapped as {"options": [...]} so callers read one shape.
                        JsonObject wrap = new JsonObject();
                        wrap.add("options", value);
                        return wrap;
                    }
                } catch (Exception ignored) { }
            }
            return null;
        }

        private static void bindPoll(VH holder, JsonObject post) {
            // Option buttons are rebuilt on every bind, including after a vote.
            holder.poll.removeAllViews();
            JsonObject poll = poll(post);
            // Hides the block when no poll is found or its options member is not an array.
            if (poll == null || !poll.get("options").isJsonArray()) {
                holder.poll.setVisibility(View.GONE);
                return;
            }
            holder.poll.setVisibility(View.VISIBLE);
            Context ctx = holder.itemView.getContext();
            JsonArray options = poll.getAsJsonArray("options");
            JsonArray votes = poll.has("votes") && poll.get("votes").isJsonArray()
                    ? poll.getAsJsonArray("votes") : new JsonArray();
            int total = RowAdapter.num(poll, "total");
            // A missing or null my_vote becomes -1, which matches no option index, so nothing is
            // marked.
            int myVote = poll.has("my_vote") && !poll.get("my_vote").isJsonNull()
                    ? RowAdapter.num(poll, "my_vote") : -1;

            for (int i = 0; i < options.size(); i++) {
                // Votes shorter than options count as zero for the missing options.
                int count = i < votes.size() ? votes.get(i).getAsInt() : 0;
                // Rounded share of total, for example 1 vote out of 3 gives round(33.33) = 33; a
                // total of 0 shows 0 % everywhere.
                int percent = total > 0 ? Math.round(count * 100f / total) : 0;
                MaterialButton option = new MaterialButton(ctx, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
                option.setText((i == myVote ? "✅ " : "") + options.get(i).getAsString()
                        + "   " + percent + " %");
                option.setAllCaps(false);
                option.setTextColor(ctx.getColor(i == myVote ? R.color.mk_bordeaux : R.color.mk_text));
                option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                int index = i;
                option.setOnClickListener(v -> {
                    Map<String, String> params = new HashMap<>();
                    params.put("post_id", RowAdapter.str(post, "id"));
                    // The vote is sent as the option's zero-based index.
                    params.put("option", String.valueOf(index));
                    Social.post("votePoll", params, (response, err) -> {
                        JsonObject updated = RowAdapter.obj(response, "poll");
                        if (Api.ok(response) && updated != null) {
                            // The server's updated poll replaces poll_data and the block redraws;
                            // this path does not check the row's tag.
                            post.add("poll_data", updated);
                            bindPoll(holder, post);
                        } else {
                            UiUtil.snack(holder.poll, err != null ? err
                                    : Api.error(response, "Vote impossible."));
                        }
                    });
                });
                holder.poll.addView(option, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView votesLabel = new TextView(ctx);
            // "s" is added only above one vote, so 0 and 1 read "vote".
            votesLabel.setText(total + " vote" + (total > 1 ? "s" : ""));
            votesLabel.setTextColor(ctx.getColor(R.color.mk_text_2));
            votesLabel.setTextSize(12);
            holder.poll.addView(votesLabel);
        }

        /**
         * Parses a "yyyy-MM-dd HH:mm:ss" timestamp; any parse failure or null date returns an
         * empty string.
         */
        static String date(String sqlDate) {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(sqlDate);
                if (date == null) return "";
                long minutes = (System.currentTimeMillis() - date.getTime()) / 60000L;
                // Under one week (10080 minutes) the relative form from RowAdapter.ago is used;
                // dates in the future also fall here because the difference is negative.
                if (minutes < 60L * 24 * 7) return RowAdapter.ago(sqlDate);
                // Older posts get an absolute day/month/year hour:minute form.
                return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH).format(date);
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Holds the views of the item_post layout, looked up once per inflated row.
         */
        static final class VH extends RecyclerView.ViewHolder {
            final TextView initial;
            final ImageView avatar;
            final TextView author;
            final TextView time;
            final TextView badges;
            final TextView text;
            final LinearLayout poll;
            final ImageView image;
            final TextView stats;
            final View menu;
            final View head;
            final TextView react;
            final TextView comment;
            final TextView share;

            VH(@NonNull View root) {
                super(root);
                initial = root.findViewById(R.id.initial);
                avatar = root.findViewById(R.id.avatar);
                author = root.findViewById(R.id.author);
                time = root.findViewById(R.id.time);
                badges = root.findViewById(R.id.badges);
                text = root.findViewById(R.id.text);
                poll = root.findViewById(R.id.poll);
                image = root.findViewById(R.id.image);
                stats = root.findViewById(R.id.stats);
                menu = root.findViewById(R.id.menu);
                head = root.findViewById(R.id.head);
                react = root.findViewById(R.id.react);
                comment = root.findViewById(R.id.comment);
                share = root.findViewById(R.id.share);
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return T_HEADER;
            // With 3 posts the count is 5: header at 0, posts at 1 to 3, footer at 4.
            if (position == posts.size() + 1) return T_FOOTER;
            return T_POST;
        }

        @Override
        public int getItemCount() {
            // Header and footer are always present, even with no posts.
            return posts.size() + 2;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == T_POST) {
                return new PostView.VH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_post, parent, false));
            }
            // Header and footer share this empty vertical container, filled later by bindHeader or
            // bindFooter.
            LinearLayout box = new LinearLayout(parent.getContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An anonymous subclass because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(box) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case T_POST:
                    // Minus one skips the header row.
                    JsonObject post = posts.get(position - 1);
                    PostView.bind((PostView.VH) holder, post, CommunityFragment.this,
                            () -> {
                                // The post is looked up by position at delete time, since earlier
                                // deletes or reloads may have shifted it.
                                int index = posts.indexOf(post);
                                if (index >= 0) {
                                    posts.remove(index);
                                    // Adapter position is the list index plus one for the header.
                                    notifyItemRemoved(index + 1);
                                }
                            });
                    break;
                case T_HEADER:
                    bindHeader((LinearLayout) holder.itemView);
                    break;
                default:
                    bindFooter((LinearLayout) holder.itemView);
                    break;
            }
        }
    }
}
