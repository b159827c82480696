/*
 * Drives HostGame as the player would, against a live MasterServer on a free loopback port. Each
 * test opens a session for alice, works the HOST button and its sheet through Phone's helpers,
 * then checks three things: the sheet's texts, the game record the server keeps, and
 * NativeGame.received, where the NativeGame shadows record what reaches the game. The server's
 * 3000 ms start delay sets the clock: a game is still starting after later(1500) and ready after
 * another 1500. After each test the session is ended and the server stopped.
 */
package com.taldabex.port;

import static com.taldabex.port.Phone.fields;
import static com.taldabex.port.Phone.find;
import static com.taldabex.port.Phone.later;
import static com.taldabex.port.Phone.popup;
import static com.taldabex.port.Phone.settle;
import static com.taldabex.port.Phone.sheet;
import static com.taldabex.port.Phone.tap;
import static com.taldabex.port.Phone.tapHost;
import static com.taldabex.port.Phone.tapIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.Host.class, NativeGame.Keyboard.class}, instrumentedPackages = "com.taldabex.port")
public class HostGameTest {
    // File keys of two lists in MasterServer.LISTS; the server stores the chosen key as the game's
    // playlist.
    static final String GREEN = "MatchSettings/Nations/NationsGreen.txt";
    static final String BLUE = "MatchSettings/Nations/NationsBlue.txt";

    MasterServer master;
    Activity game;
    String base;

    @Before public void login() throws Exception {
        // received is static, so it is cleared before each test or calls from earlier tests would
        // show up.
        NativeGame.received.clear();
        start(new MasterServer(0, 3000, true));
    }

    // Kept apart from login() so serverThatDoesNotHost can stop the default server and start one
    // that refuses hosting.
    void start(MasterServer m) throws Exception {
        master = m;
        base = master.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        HostGame.session(game, base, "alice", "s1");
        settle();
    }

    @After public void logout() {
        // An empty login and session end it; hostButtonFollowsTheSession shows the button and
        // sheet going away.
        HostGame.session(game, base, "", "");
        settle();
        master.stop();
    }

    // The newest game alice created, closed ones included; null until she creates one.
    MasterServer.Game hosted() {
        return master.hostedBy("alice");
    }

    /** Hosts a game with the form as it comes, and waits on the starting screen. */
    void host() {
        tapHost();
        tap("HOST GAME");
    }

    /** Hosts a game, lets it start (the game joins it) and opens its panel. */
    void panel() {
        host();
        // After the full 3000 ms the starting sheet has joined and closed itself, so the next HOST
        // tap opens the live panel rather than the starting screen.
        later(3000);
        assertNull(sheet());
        tapHost();
        assertNotNull(find("Close game"));
    }

    @Test public void hostButtonFollowsTheSession() {
        assertEquals("HOST", find(popup("button").getContentView(), "HOST").getText().toString());
        assertTrue(popup("button").isShowing());
        tapHost();
        assertNotNull(find("HOST A GAME"));
        HostGame.session(game, base, "", "");
        settle();
        assertNull(popup("button"));
        assertNull(sheet());
    }

    @Test public void hostANewGame() {
        tapHost();
        tap("Nations Green");
        assertNotNull(find("Nations Blue"));
        tap("Laps");
        assertNotNull(find("Laps"));
        // Fields run name, limit, max players, password. The limit shows the server's starting
        // value for the chosen mode, 5 for laps.
        assertEquals("5", fields().get(1).getText().toString());
        fields().get(0).setText("Race night");
        fields().get(1).setText("7");
        fields().get(2).setText("8");
        fields().get(3).setText("pw");
        tap("HOST GAME");
        MasterServer.Game g = hosted();
        // The laps limit is stored under LapsNbLaps at one match-settings unit per lap, so 7 stays
        // 7.
        assertEquals(Arrays.asList("Race night", BLUE, "laps", "pw", 8, 7L),
                Arrays.asList(g.name, g.playlist, g.mode, g.password, g.maxPlayers, g.values.optLong("LapsNbLaps")));
        assertEquals(g.token, HostGame.token());
        assertNotNull(find("STARTING YOUR GAME"));
    }

    @Test public void startingScreenJoinsWhenReady() {
        host();
        later(1500);
        // 1500 ms into the 3000 ms start, the game still reports starting.
        assertNotNull(find("Starting the server...\n(a few seconds)"));
        later(1500);
        // srv1 because this is the fresh server's first game; the sheet closes after handing the
        // join over.
        assertEquals(Arrays.asList("join srv1"), NativeGame.received);
        assertNull(sheet());
    }

    @Test public void reopenFollowsTheKeptToken() {
        host();
        // Each HOST tap toggles the sheet. With the token kept, reopening shows the screen that
        // fits the game's state: starting, then the panel once ready, then the form once the game
        // has failed and the token is dropped.
        tapHost();
        assertNull(sheet());
        tapHost();
        assertNotNull(find("STARTING YOUR GAME"));
        tapHost();
        later(3000);
        tapHost();
        assertNotNull(find("Close game"));
        tapHost();
        master.fail("srv1", "Crashed");
        tapHost();
        assertNotNull(find("HOST A GAME"));
        assertEquals("", HostGame.token());
    }

    @Test public void livePanelShowsTheGame() {
        panel();
        assertTrue(master.join("srv1", "bob", "Bob"));
        later(3000);
        assertNotNull(find("ALICE'S GAME"));
        assertNotNull(find("1 / 16 players"));
        // The new game runs time attack at 300000 ms, shown as 5 minutes (300000 / 60000).
        assertNotNull(find("Time limit, min  "));
        assertEquals("5", fields().get(0).getText().toString());
        // A row is found through its track's name and then searched for its label: track 0 is
        // playing and track 1 is next.
        assertNotNull(find(((View) find("Green Valley").getParent()), "Playing "));
        assertNotNull(find(((View) find("Green Bridge").getParent()), "Next  "));
        assertNotNull(find("Nations Green"));
        assertNotNull(find("Bob"));
    }

    @Test public void switchModeAndLimit() {
        panel();
        tap("Laps");
        assertEquals("5", fields().get(0).getText().toString());
        fields().get(0).setText("9");
        tap("Next track");
        // Next track only sets the next mode, so the current mode stays timeattack, while the laps
        // limit is stored at once.
        assertEquals(Arrays.asList("timeattack", "laps", 9L),
                Arrays.asList(hosted().mode, hosted().nextMode, hosted().values.optLong("LapsNbLaps")));
        tap("Time attack");
        fields().get(0).setText("2.5");
        tap("Apply now");
        // 2.5 minutes times 60000 gives 150000 ms, and Apply now makes time attack the current
        // mode.
        assertEquals(Arrays.asList("timeattack", 150000L),
                Arrays.asList(hosted().mode, hosted().values.optLong("TimeAttackLimit")));
        assertNotNull(find("Done"));
    }

    @Test public void skipRestartEndRound() {
        panel();
        tap("▶ Skip");
        // Skip moves to the next index, 1; End round raises the round to 2, and the restart button
        // puts it back to 1.
        assertEquals(1, hosted().track);
        tap("End round");
        assertEquals(2, hosted().round);
        tap("↻");
        assertEquals(1, hosted().round);
        assertNotNull(find("Done"));
    }

    @Test public void pickNextAndPlayNow() {
        panel();
        tapIn("Green Ring", "Set next");
        // Green Ring is index 2 in the Nations Green list and Green Bridge is index 1.
        assertEquals(2, hosted().next);
        tapIn("Green Bridge", "Play");
        assertEquals(1, hosted().track);
    }

    @Test public void loadAnotherList() {
        panel();
        tap("Nations Green");
        assertNotNull(find("Nations Blue  (not loaded)"));
        tap("Load");
        assertEquals(BLUE, hosted().playlist);
        assertNotNull(find("Loaded Nations Blue"));
    }

    @Test public void changeEnvironments() {
        panel();
        tap("Stadium only");
        // The first tap only asks for confirmation; the packmask changes on the second tap.
        assertNotNull(find("tap again · restarts the game"));
        assertEquals("united", hosted().packmask);
        tap("Stadium only");
        assertEquals("stadium", hosted().packmask);
    }

    @Test public void chatAsTheServer() {
        panel();
        // The message is trimmed before it is sent.
        fields().get(1).setText(" gl hf ");
        tap("Send");
        assertEquals(Arrays.asList("gl hf"), hosted().chat);
    }

    @Test public void kickAPlayer() {
        panel();
        master.join("srv1", "alice", "Alice");
        master.join("srv1", "bob", "Bob");
        later(3000);
        // The host's own row has no Kick. On Bob's row the first tap only turns Kick into Sure?,
        // and the second tap removes him.
        assertNull(find((View) find("Alice").getParent(), "Kick"));
        tapIn("Bob", "Kick");
        assertEquals(2, hosted().players.length());
        tapIn("Bob", "Sure?");
        assertEquals(1, hosted().players.length());
    }

    @Test public void closeTheGame() {
        panel();
        tap("Close game");
        // Close also takes two taps; closing drops the token and the sheet.
        assertEquals("ready", hosted().state);
        tap("Tap again");
        assertEquals("closed", hosted().state);
        assertEquals("", HostGame.token());
        assertNull(sheet());
    }

    @Test public void joinFromThePanel() {
        panel();
        // Cleared because panel() already recorded the join made when the game became ready.
        NativeGame.received.clear();
        tap("Join");
        assertEquals(Arrays.asList("join srv1"), NativeGame.received);
        assertNull(sheet());
    }

    @Test public void formChecks() throws Exception {
        tapHost();
        // Checks run on the phone in the order name, max players, limit, so each fix reveals the
        // next message and nothing reaches the server.
        fields().get(0).setText(" ");
        tap("HOST GAME");
        assertNotNull(find("Enter a name for the game"));
        fields().get(0).setText("Race");
        fields().get(2).setText("33");
        tap("HOST GAME");
        assertNotNull(find("Max players: 2 to 32"));
        fields().get(2).setText("16");
        fields().get(1).setText("0");
        tap("HOST GAME");
        assertNotNull(find("Enter a number above 0 for the time limit, min"));
        assertNull(hosted());
        // Meanwhile alice hosts from another phone, so the server refuses this one.
        HostGame.call("POST", "/host/api/create", HostGame.who().put("name", "Other")
                .put("playlist", GREEN).put("mode", "rounds").put("max_players", 8), (r, e) -> { });
        fields().get(1).setText("5");
        tap("HOST GAME");
        assertNotNull(find("You already host a game"));
        assertEquals("", HostGame.token());
        // HOST again claims the game alice hosts and opens its panel.
        tap("Cancel");
        tapHost();
        assertEquals(hosted().token, HostGame.token());
        assertNotNull(find("Close game"));
    }

    @Test public void serverThatDoesNotHost() throws Exception {
        logout();
        // No start delay, and hosting turned off.
        start(new MasterServer(0, 0, false));
        tapHost();
        assertNotNull(find("This server does not host games for players."));
        assertFalse(find("HOST GAME").isEnabled());
    }

    @Test public void gameClosesWhileStarting() {
        host();
        // The game fails before the start delay ends, so the next poll sees it closed and no join
        // is sent.
        master.fail("srv1", "No free server");
        later(1500);
        assertNotNull(find("COULD NOT START"));
        assertNotNull(find("No free server"));
        assertEquals("", HostGame.token());
        assertTrue(NativeGame.received.isEmpty());
    }

    @Test public void gameClosesWhileThePanelIsOpen() {
        panel();
        master.fail("srv1", "Crashed");
        later(3000);
        assertNotNull(find("GAME CLOSED"));
        assertNotNull(find("Crashed"));
        assertEquals("", HostGame.token());
    }

    @Test public void panelRefusesWhatIsNotThere() {
        panel();
        // Both inputs are refused on the phone, so the limit stays at 300000 ms and no chat
        // reaches the server.
        fields().get(0).setText("0");
        tap("Apply now");
        assertNotNull(find("Enter a number above 0"));
        tap("Send");
        assertNotNull(find("Enter a message first"));
        assertEquals(300000L, hosted().values.optLong("TimeAttackLimit"));
        assertTrue(hosted().chat.isEmpty());
    }

    @Test public void secondTapsConfirmWithinThreeSeconds() {
        panel();
        tap("All (United)");
        // All (United) is already in use, so tapping it asks for nothing.
        assertNull(find("tap again · restarts the game"));
        tap("Stadium only");
        // 3500 ms is past the three-second window, so the next tap only asks again instead of
        // confirming.
        later(3500);
        tap("Stadium only");
        assertEquals("united", hosted().packmask);
        assertNotNull(find("tap again · restarts the game"));
        tap("Close game");
        later(3500);
        tap("Tap again");
        assertEquals("ready", hosted().state);
        assertNotNull(find("Tap again"));
    }
}
