package com.taldabex.port;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-game "Host" feature: a logged-in player opens a panel from the header to
 * start a game on the master server and then control it from the phone - skip or
 * restart the track, pick what's next, switch mode (+ its limit), change the
 * environments, send a chat line as the server, or kick a player.
 *
 * The player is identified by the login + session the game reports via
 * {@link #session}.
 */
public final class HostGame {
    private HostGame() {}

    private static Activity act;
    private static volatile String base = "";          // master-server origin
    private static volatile String login = "";
    private static volatile String session = "";

    static native void join(String serverLogin);

    /** Joins the given server through the native side; false when there is
     *  nothing to join or the join fails. */
    static boolean autoJoin(String serverLogin) {
        if (serverLogin == null || serverLogin.isEmpty()) return false;
        // Throwable is caught, not just Exception, so a native side that isn't linked (an
        // UnsatisfiedLinkError) also gives false instead of crashing the caller.
        try { join(serverLogin); return true; } catch (Throwable t) { return false; }
    }

    /** The game reports who is connected so we can offer "Host a game" to them. */
    public static void session(Activity a, String masterBase, String user, String sessionId) {
        a.runOnUiThread(() -> {
            // The fields are written on the UI thread, and every reader is on that thread too
            // except call(), which copies base before it hands off to the network thread.
            act = a; base = masterBase; login = user; session = sessionId;
            // An empty login means nobody is connected, so the open sheet and the header button
            // both go away.
            if (login.isEmpty()) { closeSheet(); hideButton(); } else showButton();
        });
    }

    // =========================================================== network ===
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so requests run one at a time in the order they were queued, and a
     * slow reply holds up the ones behind it.
     */
    private static final ExecutorService net = Executors.newSingleThreadExecutor();
    interface Done { void run(JSONObject resp, String err); }

    /** The host token is kept per master server and login. */
    static String tokenKey() { return "token " + base + " " + login; }

    /**
     * The key holds both base and login, in the form "token <base> <login>". Switching server or
     * user therefore reads a different slot, which starts out as "" (no token).
     */
    static String token() {
        return prefs().getString(tokenKey(), "");
    }
    static void setToken(String t) {
        prefs().edit().putString(tokenKey(), t).apply();
    }

    /** One request to our server.  Hands over the JSON reply (when the body is an
     *  object) and an error string.  Callback runs on the UI thread. */
    static void call(String method, String path, JSONObject body, Done done) {
        // The origin and token are read here, on the caller's thread. A session() or setToken()
        // that runs while this request is queued does not change where it goes or which token it
        // sends.
        String origin = base, tk = token();
        net.execute(() -> {
            String err = null; JSONObject resp = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(origin + path).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(15000); c.setRequestMethod(method);
                c.setRequestProperty("X-TMUF-Host", "1");
                if (!tk.isEmpty()) c.setRequestProperty("X-Host-Token", tk);
                if (body != null) {
                    c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                }
                int code = c.getResponseCode();
                // A status of 400 or above is read from the error stream. That stream can be null,
                // and the null check below allows for it.
                InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // read() returns -1 at the end of the stream, and it can't return 0 with a
                // non-empty buffer, so "> 0" stops only at the end.
                if (is != null) try (InputStream in = is) { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) bo.write(b, 0, n); }
                String text = new String(bo.toByteArray(), StandardCharsets.UTF_8).trim();
                // Only a body that starts with "{" is parsed. A 2xx reply with any other body
                // hands over resp = null and err = null.
                if (text.startsWith("{")) {
                    resp = new JSONObject(text);
                    // An "error" field counts even on a 2xx status. The bare status text is used
                    // only when the object carries no error of its own.
                    if (resp.has("error")) err = resp.optString("error");
                    if (code >= 400 && err == null) err = "The server answered " + code;
                } else if (code >= 400) err = text.isEmpty() ? "The server answered " + code : text;
            } catch (Exception e) { err = "Can't reach the master server"; }
            final JSONObject r = resp; final String e = err;
            // The callback always runs on the main looper, so it may touch views.
            ui.post(() -> done.run(r, e));
        });
    }

    static JSONObject who() throws Exception {
        JSONObject o = new JSONObject(); o.put("login", login); o.put("session", session); return o;
    }

    // ===================================================== the button + sheet ===
    static final int PANEL = Color.argb(240, 10, 14, 22);
    static final int EDGE  = Color.rgb(43, 52, 69);
    static final int FIELD = Color.rgb(14, 20, 32);

    private static PopupWindow button;   // "Host a game" shown in the header
    private static PopupWindow sheet;    // the form / control panel we pop up

    static void showButton() {
        // There is at most one header button. Without an Activity there is nothing to attach it
        // to.
        if (act == null || button != null) return;
        TextView b = text("HOST", 12, DriverPicker.ACCENT_HI, true);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(12), dp(4), dp(12), dp(4));
        b.setBackground(box(Color.argb(208, 15, 58, 92), ACCENT, 6));
        b.setOnClickListener(v -> open());
        button = new PopupWindow(b, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        button.setTouchable(true); button.setClippingEnabled(false);
        View anchor = act.getWindow().getDecorView();
        // Posted so that the decor view has been laid out. Before layout its width and height are
        // 0.
        anchor.post(() -> {
            // hideButton() may have run between the post and now.
            if (button == null) return;
            // Worked example: with h = 1080, x = w/2 + 76 (1080 × 0.07 = 75.6) and y = 97 − dp(13)
            // (1080 × 0.09 = 97.2).
            int w = anchor.getWidth(), h = anchor.getHeight();
            // Right of the screen's middle, near the top; both offsets scale with the height.
            button.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
                    w / 2 + Math.round(h * 0.07f), Math.round(h * 0.09f) - dp(13));
        });
    }
    static void hideButton() { if (button != null) { button.dismiss(); button = null; } }

    /** Open the sheet appropriate to this user: claim, form, starting screen or control panel. */
    static void open() {
        // A second tap on HOST closes whatever sheet is open.
        if (sheet != null) { closeSheet(); return; }
        String tk = token();
        if (!tk.isEmpty()) {                     // we hold a token - check its game
            call("GET", "/host/api/game", null, (resp, err) -> {
                JSONObject g = resp == null ? null : resp.optJSONObject("game");
                // The token is dropped whenever no game comes back. This includes a failed
                // request, because resp is null then.
                if (g == null || "closed".equals(g.optString("state"))) { setToken(""); claimOrForm(); } // dead game: forget, ask to host
                else if ("ready".equals(g.optString("state"))) showPanel();
                else showStarting();
            });
            return;
        }
        claimOrForm();
    }
    static void claimOrForm() {
        try {
            // The server may hand back an existing game for this login and session. In that case
            // its token is stored and the panel opens directly.
            call("POST", "/host/api/claim", who(), (resp, err) -> {
                JSONObject g = resp == null ? null : resp.optJSONObject("game");
                String tk = resp == null ? "" : resp.optString("token");
                if (g != null && !tk.isEmpty()) { setToken(tk); showPanel(); }
                else showForm();
            });
        } catch (Exception e) { showForm(); }
    }

    static void showSheet(View v, boolean side) {
        // There is only ever one sheet. closeSheet() also stops polling, so any poll() for the new
        // sheet has to start after this call, never before.
        closeSheet(); View decor = act.getWindow().getDecorView();
        int aw = decor.getWidth(), ah = decor.getHeight();
        // A real (focusable) popup so the text fields can take the keyboard.
        FrameLayout root = new FrameLayout(act);
        v.setBackground(box(PANEL, EDGE, 10)); v.setPadding(dp(12), dp(10), dp(12), dp(10));
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));
        // The side panel is narrow and tall at the left; other sheets are centered.
        int w = Math.round(aw * (side ? 0.47f : 0.72f)), h = Math.round(ah * (side ? 0.92f : 0.78f));
        // The last argument makes the popup focusable, which the EditTexts need to get the
        // keyboard.
        sheet = new PopupWindow(root, w, h, true);
        sheet.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        sheet.setOutsideTouchable(false);
        sheet.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        sheet.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // This also covers dismissal by the system (back key): polling stops and the reference is
        // cleared.
        sheet.setOnDismissListener(() -> { stopPolling(); sheet = null; });
        if (side) sheet.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, Math.round(aw * 0.02f), Math.round(ah * 0.04f));
        else      sheet.showAtLocation(decor, Gravity.CENTER, 0, 0);
    }
    /**
     * sheet is nulled before dismiss(), so callbacks that check "sheet == null" already see the
     * sheet as gone.
     */
    static void closeSheet() { stopPolling(); if (sheet != null) { PopupWindow s = sheet; sheet = null; s.dismiss(); } }
    private static Runnable poller;
    static void stopPolling() { if (poller != null) { ui.removeCallbacks(poller); poller = null; } }
    static void poll(Runnable r, long everyMs) {
        stopPolling();
        // A runnable that has been replaced or stopped finds poller != this and ends its own
        // chain. The next tick is scheduled without waiting for the reply, so a slow server gets
        // requests queued behind one another.
        Runnable t = new Runnable() { public void run() { if (poller != this) return; r.run(); ui.postDelayed(this, everyMs); } };
        // The first run happens at once, not after everyMs.
        poller = t; ui.post(t);
    }
    /**
     * Set by showPanel(); act() falls back to it when given no callback.
     */
    static Done panelAfter;   // how /host/api/do results are shown in the current panel

    // ============================================================= the forms ===
    static final String[] MODES   = {"rounds", "timeattack", "team", "laps", "stunts", "cup"};
    /**
     * MODES, MODE_NAMES, MAIN_SETTING and FORM_DEFAULTS are parallel arrays indexed by mode, and
     * they must stay in the same order. Index 4 (Stunts) is null in both of the last two. The
     * limit is always sent in form units. The fourth column is used only to convert the server's
     * announced values back, e.g. a TimeAttackLimit of 300000 / 60000 = 5 minutes.
     */
    static final String[] MODE_NAMES = {"Rounds", "Time attack", "Team", "Laps", "Stunts", "Cup"};

    /**
     * The limit each mode has, shared by the creation form and the control panel.
     * A null key means the mode has no limit to set (Stunts).
     */
    // { key sent to the server, label, match-settings key, match-settings units per form unit }
    static final String[][] MAIN_SETTING = {
        {"points",       "Points limit",   "RoundsPointsLimit",    "1"},
        {"time",         "Time limit, min","TimeAttackLimit",      "60000"},
        {"teampoints",   "Points limit",   "TeamPointsLimit",      "1"},
        {"laps",         "Laps",           "LapsNbLaps",           "1"},
        {null,           null,             null,                   null},
        {"cuppoints",    "Points limit",   "CupPointsLimit",       "1"},
    };
    // Limit values the form starts with, per mode.
    static final String[] FORM_DEFAULTS = {"30", "5", "5", "5", null, "100"};

    /** Pick a track list, a mode and the limit in one sheet, then confirm. */
    static void showForm() {
        LinearLayout f = new LinearLayout(act); f.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = row();
        LinearLayout hd = new LinearLayout(act); hd.setOrientation(LinearLayout.VERTICAL);
        hd.addView(text("HOST A GAME", 16, TEXT, true));
        hd.addView(text("Runs on the server · you control it from this phone", 11, DIM, false));
        head.addView(hd, weight(1));
        f.addView(head);

        // The form defaults: the Nations Green match settings, time attack, 16 players.
        final String DEFAULT_PLAYLIST = "MatchSettings/Nations/NationsGreen.txt";
        // A one-element array so that the click lambdas can change it.
        final String[] playlist = {DEFAULT_PLAYLIST};
        EditText tName = field(login + "'s game", "Game name", false);
        TextView bList = button("Nations Green", false); // cycles through the server's lists when tapped
        // Index 1 has to agree with the FORM_DEFAULTS[1] and MAIN_SETTING[1][1] used to build the
        // limit field and its label.
        final int[] modeSel = {1};                       // time attack out of the box
        LinearLayout frow = row(), limitRow = row();
        EditText tScore = field(FORM_DEFAULTS[1], "", true);
        TextView boxLabel = text(MAIN_SETTING[1][1], 11, DIM, false);
        EditText tMax = field("16", "", true);
        EditText tPass = field("", "optional", false);
        TextView status = text("", 12, BAD, false);

        // Row 1: identity - what it's called and what it plays.
        LinearLayout idrow = row();
        idrow.addView(labelled("Game name", tName), weight(1.1f));
        idrow.addView(labelled("Track list", bList), weight(1));
        f.addView(idrow);

        // Row 2: mode (one tap decides the limit that follows).  Redrawn in place
        // so the selection shows.
        Runnable drawModes = new Runnable() { public void run() {
            // Rebuilt on every tap. Inside the listener, run() refers to this Runnable, which
            // redraws the row with the new selection.
            frow.removeAllViews();
            for (int m = 0; m < MODES.length; m++) {
                TextView b = button(MODE_NAMES[m], false);
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); b.setSingleLine(true);
                if (m == modeSel[0]) { b.setBackground(box(ACCENT_BG, ACCENT, 6)); b.setTextColor(DriverPicker.ACCENT_HI); }
                final int mi = m;
                b.setOnClickListener(v -> { modeSel[0] = mi; // limit follows the mode
                    boolean has = MAIN_SETTING[mi][0] != null;
                    boxLabel.setText(has ? MAIN_SETTING[mi][1] : "No limit to set");
                    tScore.setText(has ? FORM_DEFAULTS[mi] : "");
                    tScore.setEnabled(has); run(); });
                frow.addView(b, weight(1));
            }
        } };
        drawModes.run();
        f.addView(labelled("Mode", frow));

        // Row 3: limit, players, password.
        LinearLayout limBox = new LinearLayout(act); limBox.setOrientation(LinearLayout.VERTICAL);
        limBox.addView(boxLabel); limBox.addView(tScore);
        limitRow.addView(limBox, weight(1));
        limitRow.addView(labelled("Max players", tMax), weight(1));
        limitRow.addView(labelled("Password (empty = open)", tPass), weight(2));
        f.addView(limitRow);

        LinearLayout foot = row();
        foot.addView(status, weight(2));
        TextView cancel = button("Cancel", false);
        TextView create = button("HOST GAME", true);
        foot.addView(cancel, weight(1)); foot.addView(create, weight(1.4f));
        f.addView(foot);

        // The track lists come from the server; without an answer the default stays.
        call("GET", "/host/api/options", null, (resp, err) -> {
            // A missing "enabled" counts as enabled.
            JSONArray pl = resp == null ? null : resp.optJSONArray("playlists");
            if (resp != null && !resp.optBoolean("enabled", true)) {
                status.setText("This server does not host games for players."); create.setEnabled(false);
            }
            if (pl != null && pl.length() != 0) {
                String[][] opts = new String[pl.length()][2];
                // The button's tag holds {file, label} pairs. It stays null until the server
                // answers, and while it is null a tap does nothing.
                for (int i = 0; i < pl.length(); i++) { opts[i][0] = pl.optJSONObject(i).optString("file"); opts[i][1] = pl.optJSONObject(i).optString("label"); }
                bList.setTag(opts);
            }
        });
        bList.setOnClickListener(v -> {  // cycle through the offered lists
            String[][] opts = (String[][]) bList.getTag(); if (opts == null) return;
            // Finds the current file and moves to the entry after it, wrapping round at the end.
            int i = 0; while (i < opts.length && !opts[i][0].equals(playlist[0])) i++;
            String[] nx = opts[(i + 1) % opts.length]; playlist[0] = nx[0]; bList.setText(nx[1]);
        });
        cancel.setOnClickListener(v -> closeSheet());
        create.setOnClickListener(v -> {
            status.setTextColor(BAD);                      // flags below stay red by default
            String name = tName.getText().toString().trim();
            if (name.isEmpty()) { status.setText("Enter a name for the game"); return; }
            // Anything that isn't an integer becomes -1, so it fails the 2–32 check (both ends
            // included).
            int max; try { max = Integer.parseInt(tMax.getText().toString().trim()); } catch (NumberFormatException e) { max = -1; }
            if (max < 2 || max > 32) { status.setText("Max players: 2 to 32"); return; }
            JSONObject body;
            try {
                body = who();
                body.put("name", name); body.put("playlist", playlist[0]);
                body.put("mode", MODES[modeSel[0]]); body.put("max_players", max);
                body.put("password", tPass.getText().toString());
                JSONObject vals = new JSONObject();        // only the selected mode's limit, by key
                String key = MAIN_SETTING[modeSel[0]][0];
                if (key != null) {
                    // Text that won't parse becomes -1, so an empty or non-numeric limit is
                    // rejected along with zero and negatives.
                    double score; try { score = Double.parseDouble(tScore.getText().toString().trim()); } catch (NumberFormatException e) { score = -1; }
                    if (score <= 0) { status.setText("Enter a number above 0 for the " + MAIN_SETTING[modeSel[0]][1].toLowerCase()); return; }
                    vals.put(key, score);
                }
                body.put("values", vals);
            } catch (Exception e) { return; }
            // Disabled until the reply, so repeated taps don't create several games.
            create.setEnabled(false); status.setTextColor(DIM); status.setText("Asking the server...");
            call("POST", "/host/api/create", body, (resp, err) -> {
                create.setEnabled(true);
                if (err != null || resp == null) { status.setTextColor(BAD); status.setText(err == null ? "No answer" : err); return; }
                // The token is stored before showStarting(), whose polls send it with each
                // request.
                setToken(resp.optString("token")); showStarting();
            });
        });
        ScrollView sv = new ScrollView(act); sv.addView(f);
        showSheet(sv, false);
    }

    /** Busy screen while the server brings the game up; updates from its status
     *  and tells how to join once it is ready. */
    static void showStarting() {
        LinearLayout c = new LinearLayout(act); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView head = text("STARTING YOUR GAME", 15, TEXT, true);
        TextView steps = text("Starting the server...", 13, DIM, false);
        steps.setGravity(Gravity.CENTER); steps.setPadding(0, dp(10), 0, dp(10));
        TextView ok = button("OK", true); ok.setVisibility(View.GONE);
        ok.setOnClickListener(v -> closeSheet());
        c.addView(head); c.addView(steps); c.addView(ok, new LinearLayout.LayoutParams(dp(140), -2));
        showSheet(c, false);
        // The starting screen shrinks to 45% × 50% of the window after the generic 72% × 78% sheet
        // has been shown.
        if (sheet != null) sheet.update(Math.round(act.getWindow().getDecorView().getWidth() * 0.45f), Math.round(act.getWindow().getDecorView().getHeight() * 0.50f));
        poll(() -> call("GET", "/host/api/game", null, (resp, err) -> {
            if (sheet == null) return;        // closed between the request and the reply
            JSONObject g = resp == null ? null : resp.optJSONObject("game");
            // With no game in the reply, the error is shown and polling continues, so a passing
            // network failure recovers by itself.
            if (g == null) { steps.setText(err == null ? "No answer" : err); return; }
            String state = g.optString("state");
            if ("ready".equals(state)) {
                stopPolling();
                // If the join works, the sheet closes. Otherwise the screen explains how to join
                // by hand.
                if (autoJoin(g.optString("server_login"))) { closeSheet(); return; }
                head.setText("YOUR GAME IS READY"); ok.setVisibility(View.VISIBLE);
                steps.setText("✓ Server started\n✓ Listed online as " + g.optString("name") + "\n\n"
                        + "Join it: Play Online → All → " + g.optString("name") + "\nThen the HOST button opens your controls.");
            } else if ("closed".equals(state)) {
                // A closed game won't come back, so its token is forgotten.
                stopPolling(); setToken("");
                head.setText("COULD NOT START"); steps.setText(g.optString("error")); ok.setVisibility(View.VISIBLE);
            } else steps.setText("Starting the server...\n(a few seconds)");
        }), 1500);
    }

    // ================================================================ panel ===
    static void showPanel() {
        LinearLayout c = new LinearLayout(act); c.setOrientation(LinearLayout.VERTICAL);

        // Header: name + player count (polled) + the one-tap Join + close.
        LinearLayout head = row();
        TextView title = text("YOUR GAME", 14, TEXT, true);
        TextView count = text("", 11, OK, false);
        TextView close = text("  ✕", 16, DIM, false); close.setOnClickListener(v -> closeSheet());
        // Joins the game's server and closes the sheet.
        TextView join = button("Join", false); join.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        join.setPadding(dp(10), dp(3), dp(10), dp(3));
        // The tag is set only by the panel's poll. Before the first reply a tap does nothing.
        join.setOnClickListener(v -> { Object server = join.getTag(); if (server instanceof String && autoJoin((String) server)) closeSheet(); });
        head.addView(title, weight(1)); head.addView(count); LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(-2, -2); jlp.setMargins(dp(8), 0, 0, 0); head.addView(join, jlp); head.addView(close);
        c.addView(head);

        // Scoring mode + its limit, applied for the next track or right now.
        final int[] modeSel = {-1};                  // -1 = not read from the server yet
        final boolean[] modeTouched = {false};       // server values don't clobber your tap
        LinearLayout modeBox = new LinearLayout(act); modeBox.setOrientation(LinearLayout.VERTICAL);
        EditText tScore = field("", "", true);
        TextView tCap = text("", 11, DIM, false);
        // Focusing the limit field counts as touching it, so a poll can't overwrite a number while
        // it is being typed.
        tScore.setOnFocusChangeListener((v, f) -> { if (f) modeTouched[0] = true; });
        c.addView(text("Mode", 11, DIM, false));
        c.addView(modeBox);
        LinearLayout limRow = row();
        limRow.addView(tCap);
        limRow.addView(tScore, new LinearLayout.LayoutParams(dp(60), -2));
        TextView bNext = button("Next track", false);
        TextView bNow = button("Apply now", true);
        limRow.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        limRow.addView(bNext); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2); rp.setMargins(dp(6), 0, 0, 0);
        limRow.addView(bNow, rp);
        c.addView(limRow);

        // The loaded track list (tap to pick another) + skip / restart / end round.
        LinearLayout plRow = row();
        plRow.addView(text("Tracks  ", 11, DIM, false));
        TextView bPl = button("...", false); bPl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        bPl.setSingleLine(true); bPl.setPadding(dp(8), dp(4), dp(8), dp(4));
        TextView bLoad = button("Load", false); bLoad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        bLoad.setPadding(dp(8), dp(4), dp(8), dp(4)); bLoad.setVisibility(View.GONE);
        plRow.addView(bPl, weight(1)); plRow.addView(bLoad);
        String[][] roundActions = { {"▶ Skip", "next"}, {"↻", "restart"}, {"End round", "endround"} };
        for (String[] ra : roundActions) {
            TextView b = button(ra[0], false); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            b.setPadding(dp(8), dp(4), dp(8), dp(4));
            b.setOnClickListener(v -> act(new String[]{ra[1]}, null));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, -2); rlp.setMargins(dp(4), 0, 0, 0);
            plRow.addView(b, rlp);
        }
        c.addView(plRow);

        // The environments (all of United vs Stadium only); switching restarts the game.
        LinearLayout themeRow = row();
        themeRow.addView(text("Environments  ", 11, DIM, false));
        TextView bUnited = button("All (United)", false), bStadium = button("Stadium only", false);
        TextView warn = text("", 11, BAD, false);       // tap-again confirm
        for (TextView tb : new TextView[]{bUnited, bStadium}) {
            tb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); tb.setPadding(dp(10), dp(4), dp(10), dp(4));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2); blp.setMargins(0, 0, dp(6), 0);
            themeRow.addView(tb, blp);
        }
        themeRow.addView(warn);
        c.addView(themeRow);
        // Confirm window: the second tap on the same environment must come within 3000 ms. For
        // example, taps at t and t + 2500 restart the game; a second tap at t + 3500 only re-arms
        // it.
        String[] pendingTheme = {null}; long[] themeAt = {0};  // first tap arms, second confirms
        View.OnClickListener setEnv = v -> {
            String env = v == bUnited ? "united" : "stadium";
            // bUnited's tag holds the environment the server reports ("united" or "stadium"). It
            // is compared with string equals.
            if (env.equals(bUnited.getTag())) return;   // already it; no restart
            long now = System.currentTimeMillis();
            if (env.equals(pendingTheme[0]) && now - themeAt[0] <= 3000) {
                pendingTheme[0] = null; warn.setText("restarting..."); act(new String[]{"environments", env}, null);
            } else { pendingTheme[0] = env; themeAt[0] = now; warn.setText("tap again · restarts the game"); }
        };
        bUnited.setOnClickListener(setEnv); bStadium.setOnClickListener(setEnv);

        // Track rows: play now / set next.
        LinearLayout pcol = new LinearLayout(act); pcol.setOrientation(LinearLayout.VERTICAL);
        ScrollView psv = new ScrollView(act); psv.addView(pcol); c.addView(psv, new LinearLayout.LayoutParams(-1, 0, 2.6f));

        // Players: kick with a second tap.
        c.addView(text("Players", 11, DIM, false));
        LinearLayout pl = new LinearLayout(act); pl.setOrientation(LinearLayout.VERTICAL);
        ScrollView psc = new ScrollView(act); psc.addView(pl); c.addView(psc, new LinearLayout.LayoutParams(-1, 0, 1f));

        TextView msg = text("", 12, BAD, false); c.addView(msg);

        // Send a line to the game's chat as the server.
        LinearLayout sayRow = row();
        EditText tSay = field("", "Message as the server", false);
        TextView bSay = button("Send", false);
        TextView bEnd = button("Close game", false); bEnd.setTextColor(BAD);
        sayRow.addView(tSay, weight(1)); sayRow.addView(bSay); LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-2, -2); ep.setMargins(dp(6), 0, 0, 0); sayRow.addView(bEnd, ep);
        c.addView(sayRow);

        // Holds the whole reply, not just "game", because its "next" object supplies the limit
        // values.
        final JSONObject[] lastSummary = {null};   // last /game reply, so mode switches can pre-fill
        // --- the mode buttons: tapping one re-fills the limit from the server's
        //     announced next values --------------------------------------------
        final Runnable[] drawModes = {null};
        // Three buttons to a row. The row is created at m = 0, so it is never null when a button
        // is added.
        drawModes[0] = new Runnable() { public void run() {
            modeBox.removeAllViews();
            LinearLayout row = null;
            for (int m = 0; m < MODES.length; m++) {
                if (m % 3 == 0) { row = row(); modeBox.addView(row); }
                TextView b = button(MODE_NAMES[m], false);
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); b.setSingleLine(true);
                b.setPadding(dp(2), dp(5), dp(2), dp(5));
                if (m == modeSel[0]) { b.setBackground(box(ACCENT_BG, ACCENT, 6)); b.setTextColor(DriverPicker.ACCENT_HI); }
                final int chosen = m;
                b.setOnClickListener(v -> { modeSel[0] = chosen; modeTouched[0] = true;
                    fillLimit(tScore, tCap, chosen, lastSummary[0] == null ? null : lastSummary[0].optJSONObject("next"));
                    drawModes[0].run(); });
                row.addView(b, weight(1));
            }
        } };
        // The status line: errors stay, "Done" clears itself after a few seconds.
        Done done = (r, e) -> {
            // Errors stay until they are replaced. "Done" is cleared after 3000 ms, but only if no
            // newer message has been written over it.
            if (e != null) { msg.setTextColor(BAD); msg.setText(e); return; }
            msg.setTextColor(OK); msg.setText("Done");
            ui.postDelayed(() -> { if ("Done".contentEquals(msg.getText())) msg.setText(""); }, 3000);
        };
        // --- apply a mode (and its limit): queued for the next track or immediate ---
        View.OnClickListener applyListener = v -> applyMode(modeSel[0], tScore, v == bNext ? "next" : "now", msg, done, modeTouched);
        // The same listener serves both buttons; which one was tapped decides between "next" and
        // "now".
        bNext.setOnClickListener(applyListener);
        // --- cycle through the offered lists; Load switches to the chosen one ---
        final String[] pendingPl = {null};
        // The tag is the latest "game" object from the poll. Until the first reply a tap does
        // nothing.
        bPl.setOnClickListener(v -> {
            JSONObject g = (JSONObject) bPl.getTag();
            JSONArray pa = g == null ? null : g.optJSONArray("playlists");
            if (pa == null || pa.length() == 0) return;
            String cur = pendingPl[0] != null ? pendingPl[0] : g.optString("playlist");
            int i = 0; while (i < pa.length() && !pa.optJSONObject(i).optString("file").equals(cur)) i++;
            JSONObject nx = pa.optJSONObject((i + 1) % pa.length());
            pendingPl[0] = nx.optString("file");
            boolean loaded = pendingPl[0].equals(g.optString("playlist"));
            bPl.setText(nx.optString("label") + (loaded ? "" : "  (not loaded)"));
            bLoad.setVisibility(loaded ? View.GONE : View.VISIBLE);
            // Cycling back round to the loaded list cancels the pending choice.
            if (loaded) pendingPl[0] = null;     // back to the loaded one: nothing to do
        });
        bLoad.setOnClickListener(v -> {
            if (pendingPl[0] == null) return;
            try {
                JSONObject a = new JSONObject(); a.put("action", "playlist"); a.put("arg", pendingPl[0]);
                a.put("now", true);   // load it right away
                // The choice is cleared before the request is sent, so a second tap on Load sends
                // nothing more.
                pendingPl[0] = null; bLoad.setVisibility(View.GONE);
                call("POST", "/host/api/do", a, (resp, err) -> {
                    if (err != null) { msg.setTextColor(BAD); msg.setText(err); return; }
                    msg.setTextColor(OK); msg.setText(resp == null ? "Loaded" : resp.optString("message", "Loaded"));
                });
            } catch (Exception e) { }
        });
        bNow.setOnClickListener(applyListener);
        // --- chat: send the message as the server ------------------------------
        bSay.setOnClickListener(v -> {
            String s = tSay.getText().toString().trim();
            if (s.isEmpty()) { msg.setTextColor(BAD); msg.setText("Enter a message first"); return; }
            tSay.setText(""); act(new String[]{"say", s}, done);
        });
        // --- close: closing the game needs a second tap on the SAME button ---
        long[] closeAt = {0};
        // The first tap arms the button. A second tap within 3000 ms closes the game.
        bEnd.setOnClickListener(v -> {
            long now = System.currentTimeMillis();
            if (now - closeAt[0] > 3000) { closeAt[0] = now; bEnd.setText("Tap again"); return; }
            // The token is dropped and the sheet closed whatever the reply is.
            try { call("POST", "/host/api/close", new JSONObject(), (resp, err) -> { setToken(""); closeSheet(); }); }
            catch (Exception e) { closeSheet(); }
        });

        // From here on, act() calls made without a callback report to this panel's status line.
        panelAfter = done;
        // Auto-refresh while the panel is open: players joining/leaving and the
        // track list rolling without a re-open.  When the server has closed the
        // game, the panel says so and stops polling.
        showSheet(c, true);
        // Polling starts after showSheet(), because showSheet() stops any poll that is running.
        poll(() -> call("GET", "/host/api/game", null, (resp, err) -> {
            if (sheet == null) return;        // closed between the request and the reply
            JSONObject g = resp == null ? null : resp.optJSONObject("game");
            if (g == null) { msg.setTextColor(BAD); msg.setText(err != null ? err : "No answer"); return; }
            boolean closed = "closed".equals(g.optString("state"));
            // Polling stops here, so the closed state and its error stay on screen.
            if (closed) { setToken(""); title.setText("GAME CLOSED"); msg.setTextColor(BAD); msg.setText(g.optString("error")); stopPolling(); return; }
            lastSummary[0] = resp;
            join.setTag(g.optString("server_login"));
            title.setText(g.optString("name").toUpperCase());
            JSONArray playersArr = resp.optJSONArray("players");
            count.setText((playersArr == null ? 0 : playersArr.length()) + " / " + resp.optInt("max_players") + " players");
            // --- scoring panel: follow the server's next mode until the host touches it ---
            if (!modeTouched[0]) {
                // An unknown or missing mode gives -1, which shows no limit and disables applying.
                modeSel[0] = Arrays.asList(MODES).indexOf(resp.optString("next_mode"));
                fillLimit(tScore, tCap, modeSel[0], resp.optJSONObject("next"));
                drawModes[0].run();
            }
            // Tracks are redrawn only when the list or the playing/next track
            // changes, so scrolling survives the poll.
            String tSig = resp.optInt("track_index") + "|" + resp.optInt("next_index") + "|"
                    + resp.optString("cur_track") + "|"
                    + (resp.optJSONArray("tracks") == null ? 0 : resp.optJSONArray("tracks").length())
                    + "|" + g.optString("playlist");
            // The signature is the playing index, next index, current track, track count and
            // playlist. A change to anything else in the track entries does not redraw the list.
            if (!tSig.equals(pcol.getTag())) { pcol.setTag(tSig); drawTracks(pcol, resp, done); }
            // Show the loaded list unless the host is choosing another.
            if (pendingPl[0] == null) bPl.setText(listLabel(g, g.optString("playlist")));
            // --- the environment buttons: mark which one the server runs ---
            String pm = resp.optString("packmask"); String theme = "stadium".equals(pm) ? "stadium" : "united";
            // The buttons are restyled only when the environment changes. The restyle also clears
            // the tap-again warning.
            if (!theme.equals(bUnited.getTag())) {
                bUnited.setTag(theme); warn.setText("");
                boolean u = "united".equals(theme);
                // A fill of 0 is transparent, so only the selected button gets the accent
                // background.
                bUnited.setBackground(box(u ? ACCENT_BG : 0, u ? ACCENT : EDGE, 6));
                bUnited.setTextColor(u ? DriverPicker.ACCENT_HI : TEXT);
                bStadium.setBackground(box(u ? 0 : ACCENT_BG, u ? EDGE : ACCENT, 6));
                bStadium.setTextColor(u ? TEXT : DriverPicker.ACCENT_HI);
            }
            // Stored after the label has been drawn, so the next tap on bPl cycles through this
            // reply's lists.
            bPl.setTag(g);
            String sig = playersArr == null ? "" : playersArr.toString();
            // The players' JSON text serves as a change signature, so Kick buttons that are
            // halfway confirmed ("Sure?") survive polls until the list changes.
            if (!sig.equals(pl.getTag())) { pl.setTag(sig); drawPlayers(pl, playersArr, done); }
        }), 3000);
    }

    // ============================================================= plumbing ===
    static void drawTracks(LinearLayout pcol, JSONObject resp, Done done) {
        pcol.removeAllViews();
        JSONArray tracks = resp.optJSONArray("tracks");
        // Missing indices default to -1, which matches no row.
        int active = resp.optInt("track_index", -1), next = resp.optInt("next_index", -1);
        if (tracks == null || tracks.length() == 0) {
            pcol.addView(text("No tracks", 12, DIM, false));
            return;
        }
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject tr = tracks.optJSONObject(i); final int idx = i;
            LinearLayout r = row(); r.setPadding(0, dp(1), 0, dp(1));
            TextView num = text(String.valueOf(i + 1), 11, DIM, false); num.setMinWidth(dp(22)); r.addView(num);
            TextView nm = text(tr.optString("name"), 13, idx == active ? DriverPicker.ACCENT_HI : TEXT, false);
            nm.setSingleLine(true); r.addView(nm, weight(1));
            // Laps tracks are marked in the list.
            if (tr.optBoolean("laps")) r.addView(text("Laps  ", 11, Color.rgb(239, 159, 39), false));
            // The playing track offers no actions. The next track offers only Play, and every
            // other track offers both.
            if (idx == active)      r.addView(text("Playing ", 11, DriverPicker.ACCENT_HI, true));
            else if (idx == next)   r.addView(text("Next  ", 11, DIM, true));
            else {
                TextView sn = button("Set next", false); sn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                sn.setPadding(dp(8), dp(2), dp(8), dp(2));
                sn.setOnClickListener(v -> act(new String[]{"setnext", String.valueOf(idx)}, done));
                r.addView(sn);
            }
            if (idx != active) {
                // Play any other track right now.
                TextView play = button("Play", false); play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                play.setPadding(dp(8), dp(2), dp(8), dp(2));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(dp(4), 0, 0, 0);
                play.setOnClickListener(v -> act(new String[]{"playnow", String.valueOf(idx)}, done));
                r.addView(play, lp);
            }
            pcol.addView(r);
        }
    }

    static void drawPlayers(LinearLayout pl, JSONArray playersArr, Done done) {
        pl.removeAllViews();
        if (playersArr == null || playersArr.length() == 0) {
            pl.addView(text("No one has joined yet", 12, DIM, false)); return;
        }
        for (int i = 0; i < playersArr.length(); i++) {
            JSONObject p = playersArr.optJSONObject(i);
            String lg = p.optString("login");
            LinearLayout r = row(); String who = p.optString("nick"); if (who.isEmpty()) who = lg;
            r.addView(text(who, 13, TEXT, false), weight(1));
            // The host's own row (login compared ignoring case) has no Kick button.
            if (lg.equalsIgnoreCase(login)) {
                r.addView(text("host  ", 11, DIM, false));
            } else {
                TextView kick = button("Kick", false); kick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                kick.setPadding(dp(8), dp(2), dp(8), dp(2));
                kick.setOnClickListener(v -> {           // second tap confirms
                    // The first tap only relabels the button. It stays armed until the list is
                    // redrawn.
                    if (!"Sure?".contentEquals(kick.getText())) { kick.setText("Sure?"); return; }
                    act(new String[]{"kick", lg}, done);
                });
                r.addView(kick);
            }
            pl.addView(r);
        }
    }

    // =============================================================== widgets ===
    static final int ACCENT = Color.rgb(29, 184, 255);
    static final int ACCENT_BG = Color.rgb(15, 58, 92);
    static final int TEXT = Color.rgb(233, 238, 246);
    static final int DIM = Color.rgb(143, 160, 184);
    static final int OK = Color.rgb(151, 196, 89);
    static final int BAD = Color.rgb(240, 149, 149);
    static final int INK = Color.rgb(6, 18, 28);

    /** The limit field for the selected mode: the server's announced next value
     *  (converted to form units) or the form default; a mode without a limit
     *  says so and disables the field. */
    static void fillLimit(EditText score, TextView tCap, int mode, JSONObject next) {
        // The mode < 0 check comes first, because -1 would index outside MAIN_SETTING.
        if (mode < 0 || MAIN_SETTING[mode][0] == null) {
            tCap.setText("No limit  ");
            score.setText(""); score.setEnabled(false); return;
        }
        score.setEnabled(true);
        tCap.setText(MAIN_SETTING[mode][1] + "  ");
        // The unit column is parsed only for modes with a limit, so its null for Stunts is never
        // reached.
        double t = Double.parseDouble(MAIN_SETTING[mode][3]);   // match-settings units per form unit
        // With no "next" object the form default is used. If the key is missing from "next", the
        // field shows 0.
        double v = next == null
                ? Double.parseDouble(FORM_DEFAULTS[mode])
                : next.optDouble(MAIN_SETTING[mode][2], 0) / t;
        // Whole numbers are shown without a decimal point: 300000 / 60000 shows "5", and 150000 /
        // 60000 shows "2.5". Locale.US always writes "." so the value parses back.
        score.setText(v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v));
    }

    /** Apply the mode + its limit: queued ("next") or immediate ("now"). */
    static void applyMode(final int mode, EditText score, String apply, TextView msg, Done done, boolean[] touched) {
        // Tapping Apply before the first poll has picked a mode does nothing.
        if (mode < 0) return;
        try {
            JSONObject o = new JSONObject(); o.put("mode", MODES[mode]); o.put("apply", apply);
            JSONObject vals = new JSONObject();
            if (MAIN_SETTING[mode][0] != null) {                 // modes without a limit have nothing to send
                double sc; try { sc = Double.parseDouble(score.getText().toString().trim()); } catch (NumberFormatException e) { sc = -1; }
                if (sc <= 0) { msg.setTextColor(BAD); msg.setText("Enter a number above 0"); return; }
                vals.put(MAIN_SETTING[mode][0], sc);
            }
            o.put("values", vals);
            // Following the server's next mode resumes only after a successful apply. On an error
            // the host's choice stays on screen.
            call("POST", "/host/api/mode", o, (r, e) -> { if (e == null) touched[0] = false; done.run(r, e); });
        } catch (Exception e) { }
    }

    /** Send a control action; reply shown via the panel's status line. */
    static void act(String[] args, Done done) {
        // A null callback reports to the panel's status line. Before any panel has opened,
        // panelAfter is null too.
        if (done == null) done = panelAfter;
        try {
            JSONObject o = new JSONObject(); o.put("action", args[0]);
            if (args.length > 1) o.put("arg", args[1]);
            call("POST", "/host/api/do", o, done);
        } catch (Exception e) { }
    }

    /** Display label for a playlist file, from the offered options when we have them. */
    static String listLabel(JSONObject g, String file) {
        // A list that isn't offered is shown by its file name, and an empty file name is shown as
        // "Track list".
        JSONArray pa = g.optJSONArray("playlists");
        for (int i = 0; pa != null && i < pa.length(); i++)
            if (pa.optJSONObject(i).optString("file").equals(file)) return pa.optJSONObject(i).optString("label");
        return file.isEmpty() ? "Track list" : file;
    }

    /**
     * Reads through act, so session() must have run first.
     */
    static SharedPreferences prefs() { return act.getSharedPreferences("host_game", Activity.MODE_PRIVATE); }

    static int dp(float d) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, act.getResources().getDisplayMetrics())); }

    static GradientDrawable box(int fill, int stroke, float radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius));
        // A stroke of 0 means no border, so 0 can't be used as an actual border colour.
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    static TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(act); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color);
        // "bold" throughout this class means bold italic.
        if (bold) t.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        return t;
    }

    static TextView button(String s, boolean primary) {
        TextView b = text(s, 13, primary ? INK : TEXT, primary);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(10), dp(7), dp(10), dp(7));
        b.setBackground(box(primary ? ACCENT : 0, primary ? 0 : EDGE, 6));
        return b;
    }

    static EditText field(String value, String hint, boolean number) {
        EditText e = new EditText(act);
        e.setText(value); e.setHint(hint); e.setHintTextColor(Color.rgb(95, 109, 130));
        e.setTextColor(TEXT); e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); e.setSingleLine(true);
        e.setPadding(dp(8), dp(5), dp(8), dp(5)); e.setBackground(box(FIELD, EDGE, 6));
        e.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        return e;
    }

    static LinearLayout row() {
        LinearLayout r = new LinearLayout(act); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    static LinearLayout.LayoutParams weight(float w) {
        // Zero width plus a weight: the row's spare width is shared out by weight, with 3 dp
        // margins on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, w); lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        return lp;
    }

    static LinearLayout labelled(String label, View field) {
        LinearLayout c = new LinearLayout(act); c.setOrientation(LinearLayout.VERTICAL);
        c.addView(text(label, 11, DIM, false)); c.addView(field);
        return c;
    }
}
