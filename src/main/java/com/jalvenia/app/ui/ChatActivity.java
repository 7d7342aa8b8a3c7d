/*
 * Shows one conversation, chosen by a positive request id from the launching intent, and lets the
 * user send text, a confirmed photo or a recorded voice note. onResume registers the activity as
 * the visible conversation and loads the meetings and the full message list. It then starts a
 * 4-second poll that calls load(false) to fetch only messages after lastId, and pushed() lets a
 * notification start the same incremental load at once. Send paths end by calling load(false), so
 * new bubbles come from the server rather than being inserted locally. Bubbles renders the shared
 * messages list, using seenUpTo and playingUrl for read marks and playback labels; onPause undoes
 * the registration, stops polling and drops any recording or playback.
 */
package com.jalvenia.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Static fields track which conversation is on screen for the whole process; instance fields
 * belong to one screen.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Intent extra keys written by open() and read back in onCreate, so both sides must use these
     * constants.
     */
    private static final String X_ID = "request_id";
    private static final String X_NAME = "name";
    private static final String X_PHOTO = "photo";
    private static final String X_PID = "profile_id";
    /**
     * Delay between silent refreshes, used both for the first post in onResume and for each
     * re-post inside poll.
     */
    private static final long POLL_MS = 4000;

    // Discussion actuellement ouverte (0 si aucune).
    private static volatile int openRequestId = 0;

    /**
     * True only for a positive id equal to the visible conversation; openRequestId is 0 when no
     * chat is visible, so a 0 or negative id never matches.
     */
    public static boolean isOpen(int requestId) {
        return requestId > 0 && requestId == openRequestId;
    }

    // Notification pendant qu'on lit déjà cette discussion : on n'attend pas
    // le prochain cycle de 4 s, on recharge tout de suite.
    private static WeakReference<ChatActivity> current = new WeakReference<>(null);

    /**
     * Calls load(false) on the live instance only when it shows that request and is not finishing;
     * the weak reference lets a closed activity be collected, and a cleared reference makes the
     * call do nothing.
     */
    public static void pushed(int requestId) {
        ChatActivity c = current.get();
        if (c != null && c.requestId == requestId && !c.isFinishing()) {
            c.load(false);
        }
    }

    /**
     * A requestId of 0 or less makes onCreate finish at once; a profileId of 0 leaves the header
     * without a tap action.
     */
    public static void open(Context context, int requestId, String name, String photo, int profileId) {
        context.startActivity(new Intent(context, ChatActivity.class)
                .putExtra(X_ID, requestId)
                .putExtra(X_NAME, name)
                .putExtra(X_PHOTO, photo)
                .putExtra(X_PID, profileId));
    }

    /**
     * Conversation key sent with every request; it is set once in onCreate.
     */
    private int requestId;
    private int profileId;
    /**
     * Highest message id added so far. It becomes the since parameter of incremental loads and
     * filters out ids already shown; a full load resets it to 0.
     */
    private int lastId;
    /**
     * loading stops conversation fetches from overlapping; sending makes sendText ignore taps
     * while a post is in flight.
     */
    private boolean loading, sending;
    /**
     * Time of the last typing ping actually sent, in epoch milliseconds, used to throttle
     * pingTyping to one request per 3 s.
     */
    private long lastTypingPing;

    private TextView status, empty, notice;
    private LinearLayout meetings;
    private LinearLayout foundBox;
    private String otherName;
    private EditText input;
    private View send;
    private RecyclerView list;
    /**
     * Messages in the order load accepted them (ascending id). The adapter reads this list
     * directly, so every change must be followed by a notify call.
     */
    private final List<JsonObject> messages = new ArrayList<>();
    private final Bubbles adapter = new Bubbles();
    /**
     * Main-thread handler that runs the polling loop; removeCallbacks in onPause is what stops it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself after every run, so the single post in onResume keeps it going until
     * onPause removes it. If a fetch is still pending, that tick's load is dropped by the loading
     * guard, but the next tick is still scheduled.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Rafraîchissement silencieux.
            load(false);
            handler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * Registered as a field initialiser so it exists before the activity starts, as the activity
     * result API requires. A null uri means the picker was cancelled.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::confirmImage);

    /** Confirmation avant envoi : on voit la photo, on peut renoncer. */
    private void confirmImage(Uri uri) {
        if (uri == null) {
            return;
        }
        // Compresses the picked image once; the same bytes feed both the preview and the upload,
        // so the preview shows exactly what is sent.
        byte[] bytes = ImageUtil.compress(this, uri);
        if (bytes == null) {
            UiUtil.snack(list, "Impossible de lire cette photo.");
            return;
        }

        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setMaxHeight(UiUtil.dp(this, 320));
        preview.setPadding(0, UiUtil.dp(this, 12), 0, 0);
        com.bumptech.glide.Glide.with(this).load(bytes).into(preview);

        // The photo goes out with whatever text is in the input when Send is tapped. post() leaves
        // that text in the field on success because image is non-null.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Envoyer cette photo ?")
                .setView(preview)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Envoyer", (d, w) -> post(input.getText().toString().trim(), bytes))
                .show();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Missing extras default to 0; an id of 0 or less closes the screen before any layout or
        // network work.
        requestId = getIntent().getIntExtra(X_ID, 0);
        profileId = getIntent().getIntExtra(X_PID, 0);
        if (requestId <= 0) { finish(); return; }

        setContentView(R.layout.activity_chat);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        String name = getIntent().getStringExtra(X_NAME);
        ((TextView) findViewById(R.id.name)).setText(
                name != null && !name.isEmpty() ? name : "Discussion");

        // Api.absolute can yield null, which is checked here; the avatar then keeps its layout
        // default.
        String photo = Api.absolute(getIntent().getStringExtra(X_PHOTO));
        if (photo != null) {
            com.bumptech.glide.Glide.with(this).load(photo)
                    .circleCrop().into((ImageView) findViewById(R.id.avatar));
        }

        // Toucher la fiche ouvre le profil de la personne.
        if (profileId > 0) {
            findViewById(R.id.head).setOnClickListener(v ->
                    ProfileDetailActivity.openById(this, profileId));
        }

        status = findViewById(R.id.status);
        empty = findViewById(R.id.empty);
        notice = findViewById(R.id.notice);
        input = findViewById(R.id.input);
        send = findViewById(R.id.send);
        list = findViewById(R.id.messages);

        // Le chat part du bas : on s'ancre à la fin de liste.
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps short conversations anchored to the bottom, next to the
        // input.
        lm.setStackFromEnd(true);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);

        send.setOnClickListener(v -> sendText());

        // Propositions de rencontre vidéo entre deux correspondants.
        meetings = new LinearLayout(this);
        meetings.setOrientation(LinearLayout.VERTICAL);
        int mp = UiUtil.dp(this, 8);
        meetings.setPadding(mp, mp / 2, mp, 0);
        ((LinearLayout) findViewById(R.id.root)).addView(meetings, 1); // sous l'en-tête

        // Passing null proposes a new meeting instead of rescheduling an existing one.
        toolbar.getMenu().add("📅 Proposer une rencontre vidéo").setOnMenuItemClickListener(it -> {
            proposeMeeting(null);
            return true;
        });

        // Fallback name for helper screens and prompts when the intent carries no name.
        otherName = name == null || name.isEmpty() ? "votre correspondant(e)" : name;
        // foundBox is inserted at index 1 after meetings, which pushes meetings to index 2, so the
        // found box sits between the header and the meeting cards.
        foundBox = new LinearLayout(this);
        foundBox.setOrientation(LinearLayout.VERTICAL);
        foundBox.setPadding(mp, 0, mp, 0);
        foundBox.setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.root)).addView(foundBox, 1);

        // Test de compatibilité à deux.
        toolbar.getMenu().add("💞 Test de compatibilité").setOnMenuItemClickListener(it -> {
            CompatActivity.open(this, requestId, otherName);
            return true;
        });
        toolbar.getMenu().add("✨ Idées de message").setOnMenuItemClickListener(it -> {
            ChatExtras.openers(this, profileId, otherName, input);
            return true;
        });
        toolbar.getMenu().add("🛡️ Rencontre sécurisée").setOnMenuItemClickListener(it -> {
            SafeMeetActivity.open(this, otherName, profileId);
            return true;
        });
        toolbar.getMenu().add("💍 Nous nous sommes trouvés").setOnMenuItemClickListener(it -> {
            ChatExtras.proposeFound(this, requestId, otherName, foundBox);
            return true;
        });

        // Chat vide : un toucher propose des idées de premier message.
        empty.setText(empty.getText() + "\n\n✨ Besoin d'une idée pour commencer ? Touchez ici.");
        empty.setOnClickListener(v -> ChatExtras.openers(this, profileId, otherName, input));

        // Opens the system content picker filtered to images; the result arrives in confirmImage.
        findViewById(R.id.attach).setOnClickListener(v -> pickImage.launch("image/*"));

        // Le micro : enregistrement natif, vocal envoyé comme message.
        findViewById(R.id.mic).setOnClickListener(v -> {
            // If permission is already granted, recording toggles at once; otherwise askMic asks
            // for it and toggles only when it is granted.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                toggleRecording();
            } else {
                askMic.launch(Manifest.permission.RECORD_AUDIO);
            }
        });

        // Indicateur "est en train d'écrire..." : on l'annonce à l'autre.
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit goes through pingTyping, which throttles pings and ignores blank text.
            @Override public void afterTextChanged(android.text.Editable s) {
                pingTyping(s);
            }
        });

    }

    // ---- Propositions de rencontre vidéo ----

    private void loadMeetings() {
        // Rebuilds the meeting cards from scratch on each successful reply. On error, or when the
        // screen is finishing, it leaves the current cards as they are.
        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("request_id", String.valueOf(requestId));
        Api.get().postForm("getMeetings", form, (data, err) -> {
            if (isFinishing() || !Api.ok(data)) {
                return;
            }
            // The cards are cleared only after a valid reply, so a failed refresh never empties
            // them.
            meetings.removeAllViews();
            com.google.gson.JsonArray arr = data.has("meetings") && data.get("meetings").isJsonArray()
                    ? data.getAsJsonArray("meetings") : new com.google.gson.JsonArray();
            for (com.google.gson.JsonElement e : arr) {
                JsonObject m = e.getAsJsonObject();
                String st = RowAdapter.str(m, "status");
                // Only proposed, rescheduled and accepted meetings are shown; any other status is
                // skipped.
                if ("proposed".equals(st) || "rescheduled".equals(st) || "accepted".equals(st)) {
                    meetings.addView(meetingCard(m));
                }
            }
        });
    }

    /**
     * The title depends on the status and on whether the user proposed the meeting, and the
     * buttons follow three cases. Accepted meetings offer Join (when can_join is set) and Cancel.
     * The proposer's pending ones show a disabled waiting chip plus Cancel. The other side can
     * accept, suggest another time or decline.
     */
    private View meetingCard(JsonObject m) {
        String id = RowAdapter.str(m, "id");
        String status = RowAdapter.str(m, "status");
        boolean mine = RowAdapter.bool(m, "mine");

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.menu_item_bg);
        int p = UiUtil.dp(this, 10);
        box.setPadding(p, p, p, p);

        TextView text = new TextView(this);
        String when = RowAdapter.str(m, "scheduled_at");
        String title = "accepted".equals(status) ? "🎥 Rencontre vidéo confirmée"
                : mine ? "📅 Vous avez proposé une rencontre vidéo"
                : "📅 Rencontre vidéo proposée";
        String msg = RowAdapter.str(m, "message");
        // niceDate returns the raw string when parsing fails, so an unexpected format still shows
        // something.
        text.setText(title + "\n🗓 " + niceDate(when) + " · " + RowAdapter.num(m, "duration_min") + " min"
                + (msg.isEmpty() ? "" : "\n« " + msg + " »"));
        text.setTextColor(getColor(R.color.mk_text));
        box.addView(text);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, UiUtil.dp(this, 6), 0, 0);
        if ("accepted".equals(status)) {
            if (RowAdapter.bool(m, "can_join")) {
                chip(actions, "🎥 Rejoindre", true, v ->
                        WebActivity.open(this, "rencontre.php?id=" + id, "Rencontre vidéo"));
            }
            chip(actions, "Annuler", false, v -> confirmMeeting("Annuler la rencontre ?",
                    () -> meetingAction("cancelMeeting", id, null, "Rencontre annulée")));
        } else if (mine) {
            // A null listener makes chip() disable the button, so it acts as a status label.
            chip(actions, "⏳ En attente de réponse", false, null);
            chip(actions, "Annuler", false, v -> confirmMeeting("Annuler la proposition ?",
                    () -> meetingAction("cancelMeeting", id, null, "Proposition annulée")));
        } else {
            chip(actions, "Accepter", true, v -> meetingAction("respondMeeting", id, "accept", "✅ Rencontre acceptée"));
            chip(actions, "Autre horaire", false, v -> proposeMeeting(id));
            chip(actions, "Refuser", false, v -> meetingAction("respondMeeting", id, "decline", "Rencontre refusée"));
        }
        box.addView(actions);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiUtil.dp(this, 6);
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * Primary chips use the default filled style and others the outlined style attribute; a chip
     * is enabled only when it has a listener.
     */
    private void chip(LinearLayout row, String label, boolean primary,
                      View.OnClickListener onClick) {
        com.google.android.material.button.MaterialButton b = primary
                ? new com.google.android.material.button.MaterialButton(this)
                : new com.google.android.material.button.MaterialButton(this, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
        b.setText(label);
        b.setTextSize(12);
        b.setEnabled(onClick != null);
        b.setOnClickListener(onClick);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(UiUtil.dp(this, 6));
        row.addView(b, lp);
    }

    /**
     * Runs the action only on Oui; Non or dismissing the dialog does nothing.
     */
    private void confirmMeeting(String question, Runnable action) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(question)
                .setNegativeButton("Non", null)
                .setPositiveButton("Oui", (d, w) -> action.run()).show();
    }

    /**
     * Sends a meeting operation by id, with an action only when one is given. Whatever the result,
     * it reloads both the cards and the conversation, since the reply may change either.
     */
    private void meetingAction(String op, String id, String action, String okMsg) {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("id", id);
        if (action != null) {
            form.put("action", action);
        }
        Api.get().postForm(op, form, (data, err) -> {
            // Message priority: the success text, then the transport error, then the server's
            // error message with a generic fallback.
            UiUtil.snack(list, Api.ok(data) ? okMsg
                    : err != null ? err : Api.error(data, "Action impossible."));
            loadMeetings();
            load(false);
        });
    }

    /**
     * Chains a date picker and a time picker on one Calendar preset to tomorrow at 20:00. With a
     * reschedule id it posts the new time straight away. Otherwise a dialog asks for a duration
     * and an optional note before proposing.
     */
    private void proposeMeeting(String rescheduleId) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 20);
        cal.set(java.util.Calendar.MINUTE, 0);

        // The picker's month is zero-based like Calendar's, so it is passed through unchanged.
        new android.app.DatePickerDialog(this, (v, y, m, d) -> {
            cal.set(y, m, d);
            new android.app.TimePickerDialog(this, (tv, h, min) -> {
                cal.set(java.util.Calendar.HOUR_OF_DAY, h);
                cal.set(java.util.Calendar.MINUTE, min);
                // Uses the US locale so digits stay ASCII whatever the device locale. The pattern
                // always gives 16 characters, which is how niceDate knows to parse it without
                // seconds.
                String iso = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                        .format(cal.getTime());
                if (rescheduleId != null) {
                    java.util.Map<String, String> f = new java.util.HashMap<>();
                    f.put("id", rescheduleId);
                    f.put("action", "reschedule");
                    f.put("scheduled_at", iso);
                    Api.get().postForm("respondMeeting", f, (data, err) -> {
                        UiUtil.snack(list, Api.ok(data) ? "📅 Nouvel horaire proposé"
                                : meetingError(data, err));
                        loadMeetings();
                    });
                    return;
                }

                // Parallel arrays: the label at index i maps to minutes[i]. chosen starts at 1, so
                // 30 minutes is preselected; picking the third row gives 45.
                String[] durations = {"15 minutes", "30 minutes", "45 minutes", "60 minutes"};
                int[] minutes = {15, 30, 45, 60};
                // A one-element array because the list listener must write it, and Java lambdas
                // only capture effectively final locals.
                final int[] chosen = {1};
                EditText note = new EditText(this);
                note.setHint("Un petit mot (facultatif)");
                LinearLayout wrap = new LinearLayout(this);
                wrap.setOrientation(LinearLayout.VERTICAL);
                int pad = UiUtil.dp(this, 20);
                wrap.setPadding(pad, 0, pad, 0);
                wrap.addView(note);

                new MaterialAlertDialogBuilder(this)
                        .setTitle("🎥 Rencontre vidéo le " + niceDate(iso))
                        .setSingleChoiceItems(durations, chosen[0], (dd, w) -> chosen[0] = w)
                        .setView(wrap)
                        .setNegativeButton("Annuler", null)
                        .setPositiveButton("Proposer", (dd, w) -> {
                            java.util.Map<String, String> f = new java.util.HashMap<>();
                            f.put("request_id", String.valueOf(requestId));
                            f.put("scheduled_at", iso);
                            f.put("duration", String.valueOf(minutes[chosen[0]]));
                            f.put("message", note.getText().toString().trim());
                            Api.get().postForm("proposeMeeting", f, (data, err) -> {
                                UiUtil.snack(list, Api.ok(data) ? "📅 Rencontre proposée"
                                        : meetingError(data, err));
                                loadMeetings();
                                load(false);
                            });
                        }).show();
            }, cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), true).show();
        }, cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * A transport error wins. After that, the two known server codes get specific French messages,
     * and any other code uses the server's message or a generic fallback.
     */
    private static String meetingError(JsonObject data, String err) {
        if (err != null) {
            return err;
        }
        String code = RowAdapter.str(data, "error");
        if ("when".equals(code)) {
            return "Choisissez un horaire entre dans 5 minutes et dans 60 jours.";
        }
        if ("not_contact".equals(code)) {
            return "La discussion doit être ouverte pour proposer une rencontre.";
        }
        return Api.error(data, "Proposition impossible.");
    }

    /**
     * Picks the input pattern by length: exactly 16 characters parses without seconds, anything
     * else with seconds. Output is French: weekday, day, month name, then time written like 20h00.
     * Any exception, including a null input, returns the input unchanged.
     */
    private static String niceDate(String mysqlDate) {
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(
                    mysqlDate.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            java.util.Date d = in.parse(mysqlDate);
            return new java.text.SimpleDateFormat("EEEE d MMMM 'à' HH'h'mm", java.util.Locale.FRENCH).format(d);
        } catch (Exception e) {
            return mysqlDate;
        }
    }

    // ---- Cycle de vie ----

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this conversation as visible for isOpen and pushed, which lets a notification for
        // it refresh the screen right away.
        openRequestId = requestId;
        current = new WeakReference<>(this);
        // Removes any pending system notification for this conversation, keyed by the
        // conversation's messages page address.
        com.jalvenia.app.notify.NotifyWorker.clearConversation(this,
                "https://site.example/messages.php?c=" + requestId);
        loadMeetings();
        ChatExtras.loadFound(this, requestId, otherName, foundBox);
        // A full reload on every resume rebuilds messages and lastId from the server, covering
        // anything missed while paused.
        load(true);
        // Each resume posts one poll and each pause removes it, so polling loops never pile up.
        handler.postDelayed(poll, POLL_MS);
    }

    @Override
    protected void onPause() {
        // Clears the slot only while it still holds this id, so another conversation's
        // registration is left in place.
        if (openRequestId == requestId) {
            openRequestId = 0;
        }
        handler.removeCallbacks(poll);
        if (recorder != null) {
            stopRecording(false);   // sortie de conversation = vocal abandonné
        }
        // Releases any player so audio does not keep playing after leaving the conversation.
        stopPlayback();
        super.onPause();
    }

    // ---- Messages entrants ----

    /** Lit (ou relit) la fin de la conversation. */
    private void load(boolean full) {
        // One fetch at a time: a call that arrives while one is pending is dropped, not queued.
        if (loading) {
            return;
        }
        loading = true;

        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("request_id", String.valueOf(requestId));
        // Incremental loads send since=lastId to get only newer messages; a full load, or one
        // before any message is known, omits it.
        if (!full && lastId > 0) {
            form.put("since", String.valueOf(lastId));
        }

        Api.get().postForm("getConversation", form, (data, err) -> {
            // Reset before any early return, so a failed fetch never blocks later loads.
            loading = false;
            if (isFinishing()) {
                return;
            }
            // Network failures show "hors ligne" only on full loads; silent polls fail without any
            // message.
            if (err != null) {
                if (full) {
                    status.setText("hors ligne");
                }
                return;
            }
            // An authentication error closes the screen.
            if (Session.handleAuthError(data)) {
                finish();
                return;
            }
            if (!Api.ok(data)) {
                if (full) {
                    UiUtil.snack(list, Api.error(data, "Discussion indisponible."));
                }
                return;
            }

            // The list is reset only after a successful reply, so a failed full reload keeps what
            // was already shown.
            if (full) {
                messages.clear();
                lastId = 0;
            }

            boolean added = false;
            com.google.gson.JsonArray arr = data.has("messages") && data.get("messages").isJsonArray()
                    ? data.getAsJsonArray("messages") : new com.google.gson.JsonArray();
            for (com.google.gson.JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject m = el.getAsJsonObject();
                int id = RowAdapter.num(m, "id");
                // Ids at or below lastId are skipped, so overlapping replies add nothing twice.
                // The server must send ids in ascending order, since a lower id after a higher one
                // is dropped. Example: lastId 40 and ids 39, 41, 42 keep 41 and 42 and leave
                // lastId at 42.
                if (id <= lastId) continue;
                lastId = id;
                messages.add(m);
                added = true;
            }

            // Read on every successful reply, even when no messages are new, so read marks update
            // during polls.
            seenUpTo = RowAdapter.num(data, "seen_up_to");
            updateStatus(data);
            empty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
            // The whole list rebinds so read marks and playback labels on existing bubbles refresh
            // too.
            adapter.notifyDataSetChanged();
            // Scrolls only when something new arrived or on a full load, so an empty poll does not
            // pull back a user who scrolled up.
            if (added || full) {
                list.scrollToPosition(Math.max(0, messages.size() - 1));
            }
        });
    }

    /** Plus haut id marqué comme lu : sert à dessiner les coches dans le flux. */
    private int seenUpTo;

    /**
     * Typing beats online, which beats last seen; with none of them the status line is blanked.
     */
    private void updateStatus(JsonObject data) {
        if (RowAdapter.bool(data, "other_typing")) {
            status.setText("✍️ en train d'écrire…");
            return;
        }
        if (RowAdapter.bool(data, "online")) {
            status.setText("🟢 En ligne");
            return;
        }
        String seen = RowAdapter.str(data, "last_seen");
        status.setText(seen.isEmpty() ? "" : "vu " + RowAdapter.ago(seen));
    }

    /** Annonce que l'on est en train d'écrire (au plus toutes les 3 s). */
    private void pingTyping(android.text.Editable s) {
        long now = System.currentTimeMillis();
        // Blank text sends nothing, and the throttle counts from the last ping actually sent.
        // Example: edits at 0 s, 1 s and 3.2 s send pings at 0 s and 3.2 s.
        if (s.toString().trim().isEmpty() || now - lastTypingPing < 3000) {
            return;
        }
        lastTypingPing = now;
        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("request_id", String.valueOf(requestId));
        // The reply and any error are ignored.
        Api.get().postForm("chatTyping", form, (d, e) -> { });
    }

    // ---- Envoi ----

    private void sendText() {
        // Sends the trimmed text. Whitespace-only input is ignored, and so is a tap while another
        // send is running.
        String body = input.getText().toString().trim();
        if (body.isEmpty() || sending) {
            return;
        }
        post(body, null);
    }

    /**
     * Shared by text and photo sends: one callback handles both, and image decides between a form
     * post and a multipart upload. The send button stays disabled until that callback runs.
     */
    private void post(String body, byte[] image) {
        sending = true;
        send.setEnabled(false);

        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("request_id", String.valueOf(requestId));
        form.put("body", body);

        Api.JsonCallback callback = (data, err) -> {
            sending = false;
            send.setEnabled(true);
            if (isFinishing()) {
                return;
            }
            if (err != null) {
                UiUtil.snack(list, err);
                return;
            }
            if (Api.ok(data)) {
                // The input is cleared only after text sends; after a photo, the text that went
                // with it stays in the field.
                if (image == null) {
                    input.setText("");
                }
                notice.setVisibility(View.GONE);
                // The sent message appears through this incremental load rather than being added
                // locally.
                load(false);
                return;
            }
            // Limite du compte gratuit : message clair + portail d'abonnement.
            if ("limit".equals(RowAdapter.str(data, "error"))) {
                // The daily cap comes from the server reply; the notice stays visible, and tapping
                // it opens the packs screen.
                showNotice("🔒 Limite de "
                        + RowAdapter.num(data, "cap")
                        + " messages par jour atteinte (compte gratuit). Touchez ici pour passer Premium.");
                return;
            }
            UiUtil.snack(list, Api.error(data, "Message non envoyé."));
        };

        if (image == null) {
            Api.get().postForm("sendMessage", form, callback);
        } else {
            Api.get().postMultipart("sendMessage", form,
                    "image", image, "photo.jpg", "image/jpeg", callback);
        }
    }

    /** Bandeau d'information du haut de la conversation (remplit "notice"). */
    private void showNotice(String text) {
        notice.setText(text);
        notice.setVisibility(View.VISIBLE);
        // Each call sets the tap action to open the packs screen; toggleRecording replaces it
        // right after for the recording notice.
        notice.setOnClickListener(v -> HostActivity.open(this, "packs"));
    }

    // ---- Vocal ----

    private android.media.MediaRecorder recorder;
    /**
     * Recording target in the cache directory; each new recording overwrites the same file.
     */
    private java.io.File voiceFile;
    /**
     * Start time used to reject recordings shorter than one second.
     */
    private long recordStart;

    /**
     * Granted starts recording straight away; refused shows a hint about the microphone.
     */
    private final ActivityResultLauncher<String> askMic =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
                if (ok) toggleRecording();
                else UiUtil.snack(list, "Autorisez le micro pour envoyer des messages vocaux.");
            });

    /**
     * A live recorder means stop and send; otherwise a new one is set up. The setup order follows
     * MediaRecorder's required sequence: source, format, encoder and settings, output file, then
     * prepare and start.
     */
    private void toggleRecording() {
        if (recorder != null) {
            stopRecording(true);
            return;
        }
        try {
            voiceFile = new java.io.File(getCacheDir(), "voice.m4a");
            recorder = android.os.Build.VERSION.SDK_INT >= 31
                    ? new android.media.MediaRecorder(this) : new android.media.MediaRecorder();
            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64_000);
            recorder.setAudioSamplingRate(44_100);
            recorder.setMaxDuration(120_000);   // 2 min
            // Reaching the maximum duration stops the recording and sends it, as a second tap
            // would.
            recorder.setOnInfoListener((m, what, extra) -> {
                if (what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording(true);
                }
            });
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordStart = System.currentTimeMillis();
            ((android.widget.ImageButton) findViewById(R.id.mic)).setColorFilter(0xFFDC2626);
            showNotice("🔴 Enregistrement… touchez 🎤 à nouveau pour envoyer");
            // Tapping the red notice discards the recording instead of sending it.
            notice.setOnClickListener(v -> stopRecording(false));
        } catch (Exception e) {
            // Any setup failure releases the partly configured recorder and nulls it, so the next
            // tap starts from scratch.
            if (recorder != null) recorder.release();
            recorder = null;
            UiUtil.snack(list, "Micro indisponible.");
        }
    }

    /**
     * Callers make sure recorder is non-null. stop() can throw, for example when called right
     * after start; that case is treated as a discard. The recorder is released and the mic icon
     * and notice are restored in every case.
     */
    private void stopRecording(boolean send) {
        android.media.MediaRecorder r = recorder;
        // Measured before stopping. Under 1000 ms the note is rejected, so a 700 ms recording
        // gives "Message trop court."
        long elapsed = System.currentTimeMillis() - recordStart;
        try { r.stop(); } catch (Exception e) { send = false; }
        r.release();
        recorder = null;
        ((android.widget.ImageButton) findViewById(R.id.mic)).setColorFilter(getColor(R.color.mk_bordeaux));
        notice.setVisibility(View.GONE);

        if (!send) return;
        if (elapsed < 1000) { UiUtil.snack(list, "Message trop court."); return; }

        // Reads the file with a cap of 10 × 1024 × 1024 bytes; null or empty data is reported as
        // unreadable.
        byte[] data = ImageUtil.readAll(this, Uri.fromFile(voiceFile), 10 * 1024 * 1024);
        if (data == null || data.length == 0) {
            UiUtil.snack(list, "Enregistrement illisible.");
            return;
        }
        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("request_id", String.valueOf(requestId));
        // Voice messages go out with an empty body; the audio part carries the content.
        form.put("body", "");
        UiUtil.snack(list, "⏳ Envoi du vocal…");
        Api.get().postMultipart("sendMessage", form, "audio", data, "voice.mp4", "audio/mp4",
                (resp, err) -> {
                    // On success an incremental load shows the note. The limit error uses the
                    // notice without a count, and other failures show a snackbar.
                    if (Api.ok(resp)) load(false);
                    else if ("limit".equals(RowAdapter.str(resp, "error")))
                        showNotice("🔒 Limite de messages atteinte (compte gratuit). Touchez ici pour passer Premium.");
                    else UiUtil.snack(list, err != null ? err : Api.error(resp, "Vocal non envoyé."));
                });
    }

    /**
     * At most one player exists. playingUrl records which voice message it plays, so the matching
     * bubble can show the pause label.
     */
    private MediaPlayer player;
    private String playingUrl;

    /**
     * Tapping the playing message stops it. Tapping another one stops the current player, starts
     * the new url and marks it as playing before preparation ends, so the bubble label changes at
     * once.
     */
    private void togglePlay(String url) {
        if (url.equals(playingUrl)) {
            stopPlayback();
            adapter.notifyDataSetChanged();
            return;
        }
        stopPlayback();
        try {
            player = new MediaPlayer();
            player.setDataSource(url);
            // Playback starts only after asynchronous preparation completes.
            player.setOnPreparedListener(mp -> mp.start());
            player.setOnCompletionListener(mp -> { stopPlayback(); adapter.notifyDataSetChanged(); });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, a, b) -> {
                stopPlayback();
                UiUtil.snack(list, "Lecture impossible.");
                return true;
            });
            player.prepareAsync();
            playingUrl = url;
        } catch (Exception e) {
            stopPlayback();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With no player it only clears playingUrl, so it can be called repeatedly.
     */
    private void stopPlayback() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
        }
        player = null;
        playingUrl = null;
    }

    /** Menu d'un message : traduire, copier, supprimer (les siens seulement). */
    private void messageMenu(JsonObject m) {
        boolean mine = RowAdapter.bool(m, "mine");
        String body = RowAdapter.str(m, "body");
        List<String> items = new ArrayList<>();
        // Translate and copy need text, so a message without a body offers only delete, and only
        // when it is the user's own; with no options, no dialog opens.
        if (!body.isEmpty()) {
            items.add("🌐 Traduire");
            items.add("📋 Copier");
        }
        if (mine) {
            items.add("🗑 Supprimer pour tout le monde");
        }
        if (items.isEmpty()) {
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    String choice = items.get(which);
                    // Choices are matched by their leading emoji rather than by index, because the
                    // list changes with the message.
                    if (choice.startsWith("🌐")) {
                        translate(body);
                    } else if (choice.startsWith("📋")) {
                        android.content.ClipboardManager cm =
                                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(android.content.ClipData.newPlainText("message", body));
                        }
                        UiUtil.snack(list, "Message copié");
                    } else {
                        // The only remaining choice is delete, which is offered only for the
                        // user's own messages.
                        confirmDelete(m);
                    }
                })
                .show();
    }

    /** Traduit le texte d'un message via l'API. */
    private void translate(String text) {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("text", text);
        Api.get().postForm("translateMessage", form, (data, err) -> {
            String t = RowAdapter.str(data, "text");
            // A success with empty text is treated as a failed translation.
            if (Api.ok(data) && !t.isEmpty()) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("🌐 Traduction")
                        .setMessage(t)
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                UiUtil.snack(list, err != null ? err : "Traduction indisponible.");
            }
        });
    }

    /** Supprime un message que l'on a envoyé, après confirmation. */
    private void confirmDelete(JsonObject m) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Supprimer ce message pour tout le monde ?")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Supprimer", (d, w) -> {
                    java.util.Map<String, String> form = new java.util.HashMap<>();
                    form.put("id", RowAdapter.str(m, "id"));
                    Api.get().postForm("deleteMessage", form, (resp, err) -> {
                        if (Api.ok(resp)) {
                            // Marks the message as deleted locally. load(false) skips ids at or
                            // below lastId, so it would not replace this object; the flag is what
                            // changes the bubble.
                            m.addProperty("deleted", 1);
                            adapter.notifyDataSetChanged();
                        } else {
                            UiUtil.snack(list, err != null ? err : Api.error(resp, "Suppression impossible."));
                        }
                    });
                })
                .show();
    }

    // ---- Affichage ----

    private class Bubbles extends RecyclerView.Adapter<Bubbles.VH> {
        /**
         * Builds each row in code: a full-width frame holding a wrap-content bubble with image,
         * body and meta. Gravity and margins set at bind time then push the bubble left or right.
         */
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();

            FrameLayout row = new FrameLayout(c);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(0, UiUtil.dp(c, 3), 0, UiUtil.dp(c, 3));

            LinearLayout bubble = new LinearLayout(c);
            bubble.setOrientation(LinearLayout.VERTICAL);
            int pad = UiUtil.dp(c, 10);
            bubble.setPadding(UiUtil.dp(c, 14), pad, UiUtil.dp(c, 14), UiUtil.dp(c, 6));

            ImageView image = new ImageView(c);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(UiUtil.dp(c, 260));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A fixed 220 dp width, a 260 dp maximum height and adjusted bounds keep photos in a
            // consistent frame.
            bubble.addView(image, new LinearLayout.LayoutParams(
                    UiUtil.dp(c, 220), ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView body = new TextView(c);
            body.setTextSize(15);
            body.setTextIsSelectable(false);
            bubble.addView(body);

            TextView meta = new TextView(c);
            meta.setTextSize(11);
            meta.setPadding(0, UiUtil.dp(c, 3), 0, 0);
            bubble.addView(meta);

            row.addView(bubble, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The minimum width keeps very short messages from giving a sliver of a bubble.
            bubble.setMinimumWidth(UiUtil.dp(c, 70));

            return new VH(row, bubble, image, body, meta);
        }

        /**
         * Every view property is set on each bind, in both branches, because holders are recycled
         * between own and others' messages and between text and media.
         */
        @Override
        public void onBindViewHolder(VH h, int position) {
            Context c = h.itemView.getContext();
            JsonObject m = messages.get(position);
            boolean mine = RowAdapter.bool(m, "mine");
            boolean deleted = RowAdapter.num(m, "deleted") != 0;
            boolean ephemeral = RowAdapter.num(m, "ephemeral") != 0;

            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) h.bubble.getLayoutParams();
            // Own messages align to the end with a 56 dp gap at the start; others align to the
            // start with a 56 dp gap at the end.
            lp.gravity = mine ? Gravity.END : Gravity.START;
            if (mine) {
                lp.leftMargin = UiUtil.dp(c, 56);
                lp.rightMargin = 0;
            } else {
                lp.leftMargin = 0;
                lp.rightMargin = UiUtil.dp(c, 56);
            }
            h.bubble.setLayoutParams(lp);
            h.bubble.setBackgroundResource(mine ? R.drawable.bubble_me : R.drawable.bubble_them);
            int ink = c.getColor(mine ? android.R.color.white : R.color.mk_text);
            h.body.setTextColor(ink);
            h.meta.setTextColor(mine ? 0xCCF3E6C8 : c.getColor(R.color.mk_text_2));

            // A null from Api.absolute means the message has no image or audio.
            String img = Api.absolute(RowAdapter.str(m, "image"));
            String audio = Api.absolute(RowAdapter.str(m, "audio"));
            String text = RowAdapter.str(m, "body");

            if (deleted) {
                // A photo without text hid the body, and this holder may be reused from one.
                h.image.setVisibility(View.GONE);
                h.body.setText("🚫 Message supprimé");
                h.body.setVisibility(View.VISIBLE);
                h.body.setAlpha(0.7f);
            } else {
                h.body.setAlpha(1f);
                if (img != null) {
                    h.image.setVisibility(View.VISIBLE);
                    com.bumptech.glide.Glide.with(h.image).load(img).fitCenter().into(h.image);
                    h.image.setOnClickListener(v -> UiUtil.openWeb(c, img));
                } else {
                    com.bumptech.glide.Glide.with(h.image).clear(h.image);
                    h.image.setVisibility(View.GONE);
                }
                if (audio != null) {
                    boolean playing = audio.equals(playingUrl);
                    // The audio label goes before any body text and switches to the pause wording
                    // when playingUrl matches this message.
                    text = (playing ? "⏸ Lecture… toucher pour arrêter" : "▶️ Message vocal — toucher pour écouter")
                            + (text.isEmpty() ? "" : "\n" + text);
                }
                h.body.setText(text);
                // The body is hidden when empty, for example for a photo with no caption.
                h.body.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            }

            String stamp = RowAdapter.clock(RowAdapter.str(m, "created_at"));
            if (ephemeral && !deleted) {
                stamp = "⏱ " + stamp;
            }
            // Only the message whose id equals seenUpTo gets the mark, so a single ✓✓ sits on the
            // latest read message and earlier ones show none.
            if (mine && !deleted && RowAdapter.num(m, "id") == seenUpTo) {
                // Dernier message envoyé que l'autre a lu.
                stamp += "  ✓✓ Vu";
            }
            h.meta.setText(stamp);

            // Toucher une bulle vocale la joue ; appui long ouvre les actions.
            h.bubble.setOnClickListener(audio != null && !deleted
                    ? v -> togglePlay(audio) : null);
            // Both listeners are set or cleared on every bind, so a recycled holder never keeps a
            // play or menu action from an earlier message.
            h.bubble.setOnLongClickListener(!deleted
                    ? v -> { messageMenu(m); return true; } : null);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Holds the views built in onCreateViewHolder, so binding needs no view lookups.
         */
        class VH extends RecyclerView.ViewHolder {
            final LinearLayout bubble;
            final ImageView image;
            final TextView body, meta;

            VH(FrameLayout row, LinearLayout bubble, ImageView image, TextView body, TextView meta) {
                super(row);
                this.bubble = bubble;
                this.image = image;
                this.body = body;
                this.meta = meta;
            }
        }
    }
}
