/*
 * Runs without the NativeGame shadows in its config, so HostGame cannot hand a join to the game.
 * autoJoin gives false, and a game that is ready at once (start delay 0) leaves the sheet on its
 * ready message until OK closes it. With no @After here, the second test ends its session and
 * stops the server itself.
 */
package com.taldabex.port;

import static com.taldabex.port.Phone.find;
import static com.taldabex.port.Phone.settle;
import static com.taldabex.port.Phone.sheet;
import static com.taldabex.port.Phone.tap;
import static com.taldabex.port.Phone.tapHost;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without the native stand-in the game's side is missing. */
@RunWith(RobolectricTestRunner.class)
public class NoNativeTest {
    @Test public void joinWithoutTheGameFails() {
        assertFalse(HostGame.autoJoin("srv1"));
    }

    @Test public void readyGameSaysHowToJoin() throws Exception {
        MasterServer master = new MasterServer(0, 0, true);
        String base = master.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HostGame.session(game, base, "alice", "s1");
        settle();
        tapHost();
        tap("HOST GAME");
        assertNotNull(find("YOUR GAME IS READY"));
        tap("OK");
        assertNull(sheet());
        HostGame.session(game, base, "", "");
        settle();
        master.stop();
    }
}
