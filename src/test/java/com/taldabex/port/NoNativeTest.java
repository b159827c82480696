package com.taldabex.port;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without the native stand-in the game's side is missing. */
@RunWith(RobolectricTestRunner.class)
public class NoNativeTest {
    @Test public void joinWithoutTheGameFails() {
        assertFalse(HostGame.autoJoin("srv1"));
    }
}
