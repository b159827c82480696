package com.taldabex.port;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the master server, which starts and runs the dedicated game servers: a host this
 * project does not have.
 *
 * A small HTTP server on 127.0.0.1 speaking the JSON that HostGame sends and reads. It keeps its
 * games in memory, computes each reply from the requests it got, and prints one line
 * ("master: ...") for each action it carries out. A game's dedicated server is only pretended:
 * the game turns from "starting" to "ready" after the start delay, and players join it through
 * {@link #join}.
 */
public final class MasterServer {
    /** The track lists on offer, with a few tracks each. */
    static final JSONArray LISTS = parse("["
            + "{file: 'MatchSettings/Nations/NationsGreen.txt', label: 'Nations Green', tracks: ["
            + "  {name: 'Green Valley'}, {name: 'Green Bridge'}, {name: 'Green Ring', laps: true}]},"
            + "{file: 'MatchSettings/Nations/NationsBlue.txt', label: 'Nations Blue', tracks: ["
            + "  {name: 'Blue Dive'}, {name: 'Blue Loop'}, {name: 'Blue Long', laps: true}]},"
            + "{file: 'MatchSettings/Custom/Coast.txt', label: 'Coast', tracks: ["
            + "  {name: 'Coast Road'}, {name: 'Coast Cliffs'}]}]");

    /**
     * Per mode: the key its limit comes under in a request, the match-settings key it is kept
     * under, match-settings units per request unit, and the value a new game starts with.
     */
    static final String[][] MODES = {
        {"rounds",     "points",     "RoundsPointsLimit", "1",     "30"},
        {"timeattack", "time",       "TimeAttackLimit",   "60000", "300000"},
        {"team",       "teampoints", "TeamPointsLimit",   "1",     "5"},
        {"laps",       "laps",       "LapsNbLaps",        "1",     "5"},
        {"stunts",     null,         null,                null,    null},
        {"cup",        "cuppoints",  "CupPointsLimit",    "1",     "100"},
    };

    static final class Game {
        String token, login, name, server, playlist, mode, nextMode, password;
        String state = "starting", error = "", packmask = "united";
        int maxPlayers, track = 0, next = 1, round = 1;
        long readyAt;
        final JSONObject values = new JSONObject();
        final JSONArray players = new JSONArray();
        final List<String> chat = new ArrayList<>();
    }

    /** A request the server turns down, with the status it answers. */
    static final class Refused extends Exception {
        final int code;
        Refused(int code, String why) { super(why); this.code = code; }
    }

    private final int port;
    private final long startMs;
    private final boolean hosting;
    private final List<Game> games = new ArrayList<>();
    private HttpServer http;

    /**
     * @param port    the port to listen on, 0 for any free one
     * @param startMs how long a new game's server takes to start
     * @param hosting false for a server that does not host games for players
     */
    public MasterServer(int port, long startMs, boolean hosting) {
        this.port = port;
        this.startMs = startMs;
        this.hosting = hosting;
    }

    /** Starts listening; gives the origin to hand to HostGame.session(). */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/host/api/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A player joins a game's dedicated server; false when it is not up, full or has them. */
    public synchronized boolean join(String serverLogin, String login, String nick) {
        Game g = byServer(serverLogin);
        if (g == null || !"ready".equals(refresh(g).state) || g.players.length() >= g.maxPlayers
                || player(g, login) >= 0) return false;
        g.players.put(object("login", login, "nick", nick));
        say(g.server + ": " + login + " joined");
        return true;
    }

    /** A game's dedicated server stops by itself, with the error it gave. */
    public synchronized void fail(String serverLogin, String error) {
        Game g = byServer(serverLogin);
        g.state = "closed";
        g.error = error;
        say(g.server + ": stopped, " + error);
    }

    /** The game a login hosts, closed or not, or null. */
    public synchronized Game hostedBy(String login) {
        for (int i = games.size() - 1; i >= 0; i--) if (games.get(i).login.equals(login)) return games.get(i);
        return null;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String call = x.getRequestURI().getPath().substring("/host/api/".length());
            out = reply(call, x.getRequestHeaders().getFirst("X-Host-Token"), in);
        } catch (Refused e) {
            code = e.code;
            out = object("error", e.getMessage());
        } catch (JSONException e) {
            code = 400;
            out = object("error", "Bad request: " + e.getMessage());
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private JSONObject reply(String call, String token, JSONObject in) throws Refused, JSONException {
        switch (call) {
            case "options": return object("enabled", hosting, "playlists", offered());
            case "claim": {
                Game g = live(in.optString("login"));
                if (g == null) return new JSONObject();
                say("claim: " + g.login + " has " + g.server);
                return object("game", summary(g), "token", g.token);
            }
            case "create": return create(in);
            case "game": return state(byToken(token));
            case "mode": return mode(open(token), in);
            case "do": return act(open(token), in.optString("action"), in.optString("arg"));
            case "close": {
                Game g = open(token);
                g.state = "closed";
                g.error = "The host closed the game.";
                say(g.server + ": closed by " + g.login);
                return object("message", "Closed");
            }
            default: throw new Refused(404, "No such call: " + call);
        }
    }

    private JSONObject create(JSONObject in) throws Refused, JSONException {
        if (!hosting) throw new Refused(403, "This server does not host games for players.");
        String login = in.optString("login"), name = in.optString("name").trim();
        int max = in.optInt("max_players", -1);
        if (name.isEmpty()) throw new Refused(400, "The game needs a name");
        if (max < 2 || max > 32) throw new Refused(400, "Max players: 2 to 32");
        if (list(in.optString("playlist")) == null) throw new Refused(400, "No such track list");
        int m = mode(in.optString("mode"));
        if (live(login) != null) throw new Refused(400, "You already host a game");
        Game g = new Game();
        g.login = login;
        g.name = name;
        g.maxPlayers = max;
        g.playlist = in.optString("playlist");
        g.mode = g.nextMode = MODES[m][0];
        g.password = in.optString("password");
        for (String[] s : MODES) if (s[2] != null) g.values.put(s[2], Long.parseLong(s[4]));
        limit(g, m, in.optJSONObject("values"));
        g.token = UUID.randomUUID().toString();
        g.server = "srv" + (games.size() + 1);
        g.readyAt = System.currentTimeMillis() + startMs;
        games.add(g);
        say("create: \"" + name + "\" for " + login + " on " + g.server + ", " + g.mode
                + ", " + g.playlist);
        return object("token", g.token);
    }

    private JSONObject mode(Game g, JSONObject in) throws Refused, JSONException {
        int m = mode(in.optString("mode"));
        String apply = in.optString("apply");
        if (!apply.equals("next") && !apply.equals("now")) throw new Refused(400, "Apply next or now");
        limit(g, m, in.optJSONObject("values"));
        g.nextMode = MODES[m][0];
        if (apply.equals("now")) { g.mode = g.nextMode; g.round = 1; }
        say(g.server + ": mode " + g.nextMode + " " + apply
                + (MODES[m][2] == null ? "" : ", " + MODES[m][2] + " " + g.values.get(MODES[m][2])));
        return object("message", apply.equals("now") ? "Mode switched" : "Mode set for the next track");
    }

    private JSONObject act(Game g, String action, String arg) throws Refused, JSONException {
        JSONArray tracks = list(g.playlist).getJSONArray("tracks");
        String message;
        switch (action) {
            case "next":
                g.track = g.next;
                g.next = (g.track + 1) % tracks.length();
                g.round = 1;
                message = "Skipped to " + tracks.getJSONObject(g.track).getString("name");
                break;
            case "restart":
                g.round = 1;
                message = "Restarted " + tracks.getJSONObject(g.track).getString("name");
                break;
            case "endround":
                g.round++;
                message = "Round ended";
                break;
            case "setnext":
            case "playnow": {
                int i = index(arg, tracks.length());
                if (action.equals("setnext")) g.next = i;
                else { g.track = i; g.next = (i + 1) % tracks.length(); g.round = 1; }
                message = (action.equals("setnext") ? "Next: " : "Playing ")
                        + tracks.getJSONObject(i).getString("name");
                break;
            }
            case "playlist": {
                JSONObject l = list(arg);
                if (l == null) throw new Refused(400, "No such track list");
                g.playlist = arg;
                g.track = 0;
                g.next = 1 % l.getJSONArray("tracks").length();
                g.round = 1;
                message = "Loaded " + l.getString("label");
                break;
            }
            case "environments":
                if (!arg.equals("united") && !arg.equals("stadium")) throw new Refused(400, "No such environment");
                g.packmask = arg;
                message = "Restarting with " + arg;
                break;
            case "say":
                g.chat.add(arg);
                message = "Sent";
                break;
            case "kick": {
                int p = player(g, arg);
                if (p < 0) throw new Refused(400, "No player " + arg);
                g.players.remove(p);
                message = "Kicked " + arg;
                break;
            }
            default: throw new Refused(400, "No such action: " + action);
        }
        say(g.server + ": " + action + (arg.isEmpty() ? "" : " " + arg) + ", round " + g.round);
        return object("message", message);
    }

    private JSONObject state(Game g) throws JSONException {
        JSONArray tracks = list(g.playlist).getJSONArray("tracks");
        return object("game", summary(g), "players", g.players, "max_players", g.maxPlayers,
                "next_mode", g.nextMode, "next", g.values, "track_index", g.track,
                "next_index", g.next, "cur_track", tracks.getJSONObject(g.track).getString("name"),
                "tracks", tracks, "packmask", g.packmask);
    }

    private JSONObject summary(Game g) throws JSONException {
        refresh(g);
        return object("state", g.state, "name", g.name, "server_login", g.server,
                "playlist", g.playlist, "playlists", offered(),
                "error", g.error);
    }

    /** The track lists on offer, by file and label. */
    private static JSONArray offered() {
        JSONArray lists = new JSONArray();
        for (int i = 0; i < LISTS.length(); i++) {
            JSONObject l = LISTS.optJSONObject(i);
            lists.put(object("file", l.optString("file"), "label", l.optString("label")));
        }
        return lists;
    }

    /** Sets the mode's limit from the request's values, in match-settings units. */
    private static void limit(Game g, int m, JSONObject values) throws Refused, JSONException {
        if (MODES[m][1] == null || values == null || !values.has(MODES[m][1])) return;
        double v = values.optDouble(MODES[m][1], -1);
        if (!(v > 0)) throw new Refused(400, "The limit must be above 0");
        g.values.put(MODES[m][2], Math.round(v * Long.parseLong(MODES[m][3])));
    }

    private Game refresh(Game g) {
        if ("starting".equals(g.state) && System.currentTimeMillis() >= g.readyAt) {
            g.state = "ready";
            say(g.server + ": ready");
        }
        return g;
    }

    private Game live(String login) {
        Game g = hostedBy(login);
        return g == null || "closed".equals(refresh(g).state) ? null : g;
    }

    private Game byToken(String token) throws Refused {
        for (Game g : games) if (g.token.equals(token)) return g;
        throw new Refused(404, "No such game");
    }

    /** The game of the token, refused when it is closed. */
    private Game open(String token) throws Refused {
        Game g = refresh(byToken(token));
        if ("closed".equals(g.state)) throw new Refused(409, "The game is closed");
        return g;
    }

    private Game byServer(String server) {
        for (Game g : games) if (g.server.equals(server)) return g;
        return null;
    }

    private static int mode(String mode) throws Refused {
        for (int i = 0; i < MODES.length; i++) if (MODES[i][0].equals(mode)) return i;
        throw new Refused(400, "No such mode: " + mode);
    }

    private static JSONObject list(String file) {
        for (int i = 0; i < LISTS.length(); i++) {
            if (LISTS.optJSONObject(i).optString("file").equals(file)) return LISTS.optJSONObject(i);
        }
        return null;
    }

    private static int player(Game g, String login) {
        for (int i = 0; i < g.players.length(); i++) {
            if (g.players.optJSONObject(i).optString("login").equalsIgnoreCase(login)) return i;
        }
        return -1;
    }

    private static int index(String arg, int count) throws Refused {
        try {
            int i = Integer.parseInt(arg);
            if (i >= 0 && i < count) return i;
        } catch (NumberFormatException ignored) {
        }
        throw new Refused(400, "No track " + arg);
    }

    private static JSONObject object(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONArray parse(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void say(String line) {
        System.out.println("master: " + line);
    }
}
