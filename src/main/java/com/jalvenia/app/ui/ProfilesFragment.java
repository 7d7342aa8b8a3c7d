/*
 * Shows the profile search results as a paginated grid, driven by one mutable Filters object that
 * the filter sheet, the sort menu and the live search box all edit. Every change calls
 * load(false), which fetches page 1 and replaces the list. Scrolling near the end calls
 * load(true), which fetches the next page and appends it. Each request captures a sequence number,
 * so only the newest response updates the views. The filters survive recreation through the saved
 * instance state, and a Session listener refreshes favorite markers while the view exists.
 */
package com.jalvenia.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Filters;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.model.Profile;

import java.util.ArrayList;
import java.util.List;

/** Onglet « Rechercher » : liste paginée + filtres + tri + recherche live. */
public class ProfilesFragment extends Fragment implements MainActivity.Reselectable, Session.Listener {

    /**
     * Bundle key for the serialized Filters; it is written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private static final String STATE_FILTERS = "filters";

    private Filters filters = new Filters();
    private final ProfileAdapter adapter = new ProfileAdapter();
    /**
     * Runs on the main thread, so the posted reloads touch views safely; its pending callbacks are
     * cleared before each new post and in onDestroyView.
     */
    private final Handler debounce = new Handler(Looper.getMainLooper());

    private RecyclerView list;
    private SwipeRefreshLayout refresh;
    private View empty, progress;
    private TextView emptyText, count;
    private MaterialButton btnFilters, btnSort, btnRetry;

    /**
     * page is the last page loaded successfully; totalPages starts at 1, so no append fires until
     * a response reports more pages.
     */
    private int page = 1, totalPages = 1;
    private boolean loading;
    /**
     * Incremented by every load and by onDestroyView; a callback whose captured number no longer
     * matches is dropped.
     */
    private int requestSeq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        return inflater.inflate(R.layout.fragment_profiles, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle saved) {
        // A missing or wrongly typed saved value leaves the default Filters in place.
        if (saved != null && saved.getSerializable(STATE_FILTERS) instanceof Filters)
            filters = (Filters) saved.getSerializable(STATE_FILTERS);

        list = v.findViewById(R.id.list);
        refresh = v.findViewById(R.id.refresh);
        empty = v.findViewById(R.id.empty);
        emptyText = v.findViewById(R.id.empty_text);
        progress = v.findViewById(R.id.progress);
        count = v.findViewById(R.id.count);
        btnFilters = v.findViewById(R.id.btn_filters);
        btnSort = v.findViewById(R.id.btn_sort);
        btnRetry = v.findViewById(R.id.btn_retry);
        EditText search = v.findViewById(R.id.search);

        // Tablette (>=600dp) → 3 colonnes, téléphone → 2.
        float w = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        // Width in dp, e.g. 1080 px at density 2.625 is about 411 dp, giving 2 columns; 1600 px at
        // density 2.0 is 800 dp, giving 3.
        int spans = w >= 600 ? 3 : 2;
        GridLayoutManager lm = new GridLayoutManager(requireContext(), spans);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);

        // Pagination : à ~4 cartes de la fin, charge la page suivante.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only while scrolling down, with no request in flight and pages left to fetch.
                if (dy <= 0 || loading || page >= totalPages) return;
                // With 20 cards, the next page is requested once position 16 or later is visible.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) load(true);
            }
        });

        refresh.setColorSchemeResources(R.color.mk_bordeaux, R.color.mk_gold);
        refresh.setOnRefreshListener(() -> load(false));
        btnRetry.setOnClickListener(x -> load(false));

        btnFilters.setOnClickListener(x ->
                FiltersSheet.show(this, filters, f -> { filters = f; updateButtons(); load(false); }));

        btnSort.setOnClickListener(this::showSortMenu);

        // The text is set before the watcher is attached, so restoring the query does not start an
        // extra load.
        search.setText(filters.q);
        // Recherche live avec anti-rebond (~400 ms).
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                String q = s.toString().trim();
                // Edits that trim to the same query, such as a trailing space, do not reload.
                if (q.equals(filters.q)) return;
                filters.q = q;
                // Clearing earlier posts means only the last keystroke within 400 ms triggers a
                // load.
                debounce.removeCallbacksAndMessages(null);
                debounce.postDelayed(() -> load(false), 400);
            }
        });
        search.setOnEditorActionListener((x, action, e) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                UiUtil.hideKeyboard(requireActivity());
                // Cancels the pending debounced load so the search key does not load twice.
                debounce.removeCallbacksAndMessages(null);
                load(false);
                return true;
            }
            return false;
        });

        // Removed again in onDestroyView, so favorite refreshes only reach a live adapter.
        Session.get().addListener(this);
        updateButtons();
        load(false);
    }

    private void showSortMenu(View anchor) {
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        for (int i = 0; i < Filters.SORT_LABELS.length; i++)
            menu.getMenu().add(0, i, i, Filters.SORT_LABELS[i]);
        menu.setOnMenuItemClickListener(item -> {
            // The menu item id is the array index, so SORT_LABELS and SORT_VALUES must stay in the
            // same order.
            filters.sort = Filters.SORT_VALUES[item.getItemId()];
            updateButtons();
            load(false);
            return true;
        });
        menu.show();
    }

    private void updateButtons() {
        int n = filters.activeCount();
        // With 2 active filters, the label becomes the filters string followed by " (2)".
        btnFilters.setText(n > 0 ? getString(R.string.filters) + " (" + n + ")" : getString(R.string.filters));
        // If no sort value matches, the button keeps its previous text.
        for (int i = 0; i < Filters.SORT_VALUES.length; i++)
            if (Filters.SORT_VALUES[i].equals(filters.sort)) btnSort.setText(Filters.SORT_LABELS[i]);
    }

    private void load(boolean append) {
        // A second append is ignored while a load is running, but a fresh load always proceeds and
        // supersedes it through requestSeq.
        if (append && loading) return;
        final int seq = ++requestSeq;
        final int wantPage = append ? page + 1 : 1;
        loading = true;
        // Appends show the bottom spinner; fresh loads use the pull-to-refresh indicator.
        if (append) progress.setVisibility(View.VISIBLE);
        else if (!refresh.isRefreshing()) refresh.setRefreshing(true);

        Api.get().get("searchProfiles", filters.toQuery(wantPage), (json, err) -> {
            // A stale callback returns before clearing loading, so the newer request keeps control
            // of the flag.
            if (seq != requestSeq || !isAdded()) return; // réponse obsolète
            loading = false;
            refresh.setRefreshing(false);
            progress.setVisibility(View.GONE);

            if (err != null || !Api.ok(json)) {
                String msg = err != null ? err : Api.error(json, "Impossible de charger les profils.");
                // A failed append keeps the current list and shows a snackbar; a failed fresh load
                // goes through showEmpty.
                if (append) UiUtil.snack(list, msg); else showEmpty(msg, true);
                return;
            }
            List<Profile> items = new ArrayList<>();
            // A missing array yields an empty page, and elements that are not objects are skipped.
            if (json.has("profiles") && json.get("profiles").isJsonArray())
                for (JsonElement el : json.getAsJsonArray("profiles"))
                    if (el.isJsonObject()) items.add(Profile.from(el.getAsJsonObject()));

            // page advances only on success, so a failed append asks for the same page on the next
            // scroll.
            page = wantPage;
            totalPages = intOf(json, "pages", 1);
            // Without a "total" field, the count shows how many profiles arrived in this page.
            int total = intOf(json, "total", items.size());
            count.setText(total == 1 ? "1 profil" : total + " profils");

            if (append) adapter.add(items);
            else {
                adapter.set(items);
                list.scrollToPosition(0);
            }
            if (adapter.getItemCount() == 0) showEmpty(getString(R.string.no_results), false);
            else empty.setVisibility(View.GONE);
        });
    }

    private void showEmpty(String msg, boolean retry) {
        // On an error, results already shown stay visible and only a snackbar reports the problem.
        if (adapter.getItemCount() > 0 && retry) {
            UiUtil.snack(list, msg);
            return;
        }
        empty.setVisibility(View.VISIBLE);
        emptyText.setText(msg);
        btnRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns def when the key is absent, is not a primitive, or cannot be read as an int.
     */
    private static int intOf(JsonObject o, String key, int def) {
        try {
            return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : def;
        } catch (Exception e) { return def; }
    }

    @Override public void onReselected() {
        // list is null until onViewCreated has run.
        if (list != null) list.smoothScrollToPosition(0);
    }

    @Override public void onFavoritesChanged() { adapter.refreshFavorites(); }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putSerializable(STATE_FILTERS, filters);
    }

    @Override public void onDestroyView() {
        Session.get().removeListener(this);
        debounce.removeCallbacksAndMessages(null);
        // Bumping the counter makes in-flight callbacks fail the sequence check, so they never
        // touch the destroyed views.
        requestSeq++; // réponses futures ignorées
        super.onDestroyView();
    }
}
