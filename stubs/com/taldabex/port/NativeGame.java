/*
 * Records each shadowed native call in received, adding under a lock on that list, and prints it
 * with backspaces and newlines escaped.
 */
package com.taldabex.port;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side, which this project has no copy of.
 *
 * Robolectric shadows of the two static native methods this code calls out through:
 * HostGame.join and SoftKeyboard.typeText. They record what the game received and print a line
 * for each call. A run that stands for the real app registers both, for instance with
 * {@code @Config(shadows = {NativeGame.Host.class, NativeGame.Keyboard.class})}.
 */
public final class NativeGame {
    private NativeGame() {
    }

    /** What the game has received, one entry a call: "join <login>" or "typed <text>". */
    public static final List<String> received = new ArrayList<>();

    static void receive(String what, String line) {
        synchronized (received) { received.add(what); }
        System.out.println("game: " + line);
    }

    @Implements(HostGame.class)
    public static final class Host {
        @Implementation
        protected static void join(String serverLogin) {
            receive("join " + serverLogin, "join " + serverLogin);
        }
    }

    @Implements(SoftKeyboard.class)
    public static final class Keyboard {
        @Implementation
        protected static void typeText(String text) {
            receive("typed " + text,
                    "typed \"" + text.replace("\b", "\\b").replace("\n", "\\n") + "\"");
        }
    }
}
