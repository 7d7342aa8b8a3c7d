/*
 * Shows the messages tab: open conversations, contact requests received with accept and refuse
 * buttons, and requests sent with their status. Resume, unhiding, tab reselection, pull-to-refresh
 * and a successful decision all go through load, which posts getContactRequests and hands the
 * answer to render, or to renderGuest when logged out or when Session.handleAuthError flags the
 * answer. render rebuilds the whole column, turning three arrays of the answer into RowAdapter
 * rows, one non-scrolling RecyclerView per section. respond posts a decision, opens the chat after
 * an acceptance, then reloads.
 */
package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Onglet « Messages » : discussions, demandes de contact reçues (accepter / refuser) et envoyées. */
public class MessagesFragment extends Fragment implements MainActivity.Reselectable {

    private SwipeRefreshLayout swipe;
    /**
     * Column that renderGuest, render and the error path empty and refill. It stays null until
     * onCreateView runs, which load checks.
     */
    private LinearLayout col;
    /** Each load gets a new number; an answer that is no longer current is dropped. */
    private int requestSeq;

    /**
     * Builds the view tree in code: a refresh layout around a scroll view around the column, with
     * 16dp padding and 32dp at the bottom.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle b) {
        Context ctx = requireContext();
        swipe = new SwipeRefreshLayout(ctx);
        swipe.setBackgroundColor(ctx.getColor(R.color.mk_cream));
        swipe.setColorSchemeResources(R.color.mk_bordeaux, R.color.mk_gold);
        NestedScrollView sv = new NestedScrollView(ctx);
        col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtil.dp(ctx, 16);
        col.setPadding(pad, pad, pad, UiUtil.dp(ctx, 32));
        sv.addView(col);
        swipe.addView(sv);
        // The pull gesture goes through load like every other trigger, so it gets its own sequence
        // number too.
        swipe.setOnRefreshListener(this::load);
        return swipe;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a chat: the last messages and unread counts have changed.
        if (!isHidden()) load();
    }

    /**
     * A fragment switched with show and hide gets this call instead of onResume, so the lists
     * reload each time the tab is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) load();
    }

    @Override
    public void onReselected() { load(); }

    private void load() {
        // A call that arrives before onCreateView has built the column does nothing.
        if (col == null) return;
        // A logged-out user gets the guest screen without any request. The spinner is stopped in
        // case a pull gesture started it.
        if (!Session.get().isLoggedIn()) {
            swipe.setRefreshing(false);
            renderGuest();
            return;
        }
        // Example: two quick loads take seq 1 and 2. If answer 1 comes back after load 2 started,
        // 1 != requestSeq 2 and it is dropped.
        final int seq = ++requestSeq;
        swipe.setRefreshing(true);
        Api.get().postForm("getContactRequests", new HashMap<>(), (r, e) -> {
            // The isAdded check keeps a late answer from touching a fragment that has left its
            // activity, where requireContext would throw.
            if (seq != requestSeq || !isAdded()) return;
            swipe.setRefreshing(false);
            if (Session.handleAuthError(r)) { renderGuest(); return; }
            if (e != null || !Api.ok(r)) {
                col.removeAllViews();
                // Shows the transport error if there is one, otherwise the server's error or the
                // fallback text, then a retry button that calls load again.
                Screen.note(col, e != null ? e : Api.error(r, "Impossible de charger vos messages."));
                Screen.button(col, getString(R.string.retry), false, v -> load());
                return;
            }
            render(r);
        });
    }

    private void renderGuest() {
        Context ctx = requireContext();
        col.removeAllViews();
        Screen.title(col, "Messages");
        Screen.note(col, "Connectez-vous pour accéder à cet espace.");
        Screen.button(col, getString(R.string.login), true,
                v -> startActivity(new Intent(ctx, LoginActivity.class)));
    }

    /**
     * Sections are drawn in a fixed order: conversations, received requests, sent requests.
     */
    private void render(JsonObject r) {
        Context ctx = requireContext();
        col.removeAllViews();
        Screen.title(col, "Messages");

        // Conversations: accepted requests, newest first as the server sends them.
        List<RowAdapter.Row> convs = new ArrayList<>();
        for (JsonObject c : items(r, "conversations")) {
            RowAdapter.Row row = new RowAdapter.Row();
            row.title = RowAdapter.str(c, "prenom");
            String last = RowAdapter.str(c, "last_message");
            // An empty last message means nothing has been written yet, so the row invites the
            // user to start.
            row.subtitle = last.isEmpty() ? "✍️ Écrire maintenant" : last;
            row.time = RowAdapter.ago(RowAdapter.str(c, "last_at"));
            row.photo = RowAdapter.str(c, "photo");
            row.badge = RowAdapter.num(c, "unread");
            // Only conversations with at least one unread message are bold.
            row.bold = row.badge > 0;
            row.click = v -> ChatActivity.open(ctx, RowAdapter.num(c, "request_id"), row.title,
                    row.photo, RowAdapter.num(c, "profile_id"));
            convs.add(row);
        }
        // The conversation list has no header and draws nothing when empty, unlike the two request
        // sections.
        if (!convs.isEmpty()) list(convs);

        section("💌 Demande de contact");
        List<RowAdapter.Row> received = new ArrayList<>();
        for (JsonObject q : items(r, "received")) {
            RowAdapter.Row row = new RowAdapter.Row();
            row.title = RowAdapter.str(q, "prenom");
            row.subtitle = RowAdapter.str(q, "note");
            row.time = RowAdapter.ago(RowAdapter.str(q, "created_at"));
            row.photo = RowAdapter.str(q, "photo");
            row.bold = true;
            int pid = RowAdapter.num(q, "profile_id");
            row.click = v -> ProfileDetailActivity.openById(ctx, pid);
            // Both buttons pass the whole request object, from which respond reads id, prenom,
            // photo and profile_id.
            row.actions.add(new RowAdapter.Action("Accepter", true, v -> respond(q, true)));
            row.actions.add(new RowAdapter.Action("Refuser", false, v -> respond(q, false)));
            received.add(row);
        }
        if (received.isEmpty()) Screen.note(col, "Aucune demande en attente.");
        else list(received);

        section("📤 Mes demandes");
        List<RowAdapter.Row> sent = new ArrayList<>();
        for (JsonObject q : items(r, "sent")) {
            RowAdapter.Row row = new RowAdapter.Row();
            row.title = RowAdapter.str(q, "prenom");
            row.time = RowAdapter.ago(RowAdapter.str(q, "created_at"));
            row.photo = RowAdapter.str(q, "photo");
            String status = RowAdapter.str(q, "status");
            int pid = RowAdapter.num(q, "profile_id");
            // Any status other than "accepted" or "refused", including an empty one, is shown as
            // pending and opens the profile.
            if ("accepted".equals(status)) {
                // The request id is the conversation id once accepted.
                row.subtitle = "✍️ Écrire maintenant";
                row.click = v -> ChatActivity.open(ctx, RowAdapter.num(q, "id"), row.title, row.photo, pid);
            } else {
                row.subtitle = "refused".equals(status) ? "🔒 Demande refusée" : "⏳ En attente de réponse";
                row.click = v -> ProfileDetailActivity.openById(ctx, pid);
            }
            sent.add(row);
        }
        if (sent.isEmpty()) Screen.note(col, "Aucune demande envoyée.");
        else list(sent);
    }

    /** Accepte (puis ouvre la discussion) ou refuse une demande reçue. */
    private void respond(JsonObject q, boolean accept) {
        // The request id is read as a string from the object and sent along with "accept" or
        // "refuse".
        Map<String, String> f = new HashMap<>();
        f.put("id", RowAdapter.str(q, "id"));
        f.put("decision", accept ? "accept" : "refuse");
        Api.get().postForm("respondContactRequest", f, (r, e) -> {
            // There is no sequence check here; each decision's answer is handled on its own.
            if (!isAdded()) return;
            if (e != null || !Api.ok(r)) {
                // The "invalid" error code gets its own message saying the request was already
                // answered.
                UiUtil.snack(col, e != null ? e : "invalid".equals(RowAdapter.str(r, "error"))
                        ? "Cette demande a déjà reçu une réponse." : Api.error(r, "Action impossible."));
                return;
            }
            if (accept) {
                // Uses the id from the answer when it is positive, otherwise the request's own id,
                // which is also the conversation id.
                int id = RowAdapter.num(r, "request_id");
                ChatActivity.open(requireContext(), id > 0 ? id : RowAdapter.num(q, "id"),
                        RowAdapter.str(q, "prenom"), RowAdapter.str(q, "photo"), RowAdapter.num(q, "profile_id"));
            }
            // Reloads after either decision so the lists show it.
            load();
        });
    }

    private void section(String label) {
        // Gold bold 15-size label with 18dp of space above, separating the sections.
        Screen.text(col, label, 15, true, R.color.mk_gold).setPadding(0, UiUtil.dp(requireContext(), 18), 0, 0);
    }

    private void list(List<RowAdapter.Row> rows) {
        RecyclerView rv = new RecyclerView(requireContext());
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The page scrolls as a whole; each list shows all its rows.
        rv.setNestedScrollingEnabled(false);
        RowAdapter adapter = new RowAdapter();
        rv.setAdapter(adapter);
        adapter.set(rows);
        // With wrap_content height the list lays out all of its rows inside the scrolling column.
        col.addView(rv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Objets d'un tableau de la réponse (les autres éléments sont ignorés). */
    private static List<JsonObject> items(JsonObject r, String key) {
        // A missing key or a non-array value gives an empty list, so render's loops draw nothing
        // for it.
        List<JsonObject> out = new ArrayList<>();
        if (r.has(key) && r.get(key).isJsonArray()) {
            JsonArray a = r.getAsJsonArray(key);
            for (JsonElement el : a) if (el.isJsonObject()) out.add(el.getAsJsonObject());
        }
        return out;
    }
}
