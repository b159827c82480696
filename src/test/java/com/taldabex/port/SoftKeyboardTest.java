/*
 * Checks that SoftKeyboard.show() focuses a TextSink and raises the soft input. Input through the
 * sink's InputConnection must reach the game as "typed ..." entries in NativeGame.received, with
 * backspace sent as \b and enter as \n.
 */
package com.taldabex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.Host.class, NativeGame.Keyboard.class}, instrumentedPackages = "com.taldabex.port")
public class SoftKeyboardTest {
    ActivityController<Activity> controller;
    Activity game;

    @Before public void start() {
        // received is static, so it is cleared per test.
        NativeGame.received.clear();
        controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
    }

    /** Shows the keyboard as the game asks for it, and gives the focused sink's connection. */
    InputConnection show() {
        SoftKeyboard.show(game);
        ShadowLooper.idleMainLooper();
        View sink = game.getWindow().getDecorView().findFocus();
        assertTrue(sink instanceof SoftKeyboard.TextSink);
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The connection is built the way an input method gets it, from a fresh EditorInfo.
        return sink.onCreateInputConnection(new EditorInfo());
    }

    @Test public void typedTextReachesTheGame() {
        show().commitText("hello", 1);
        assertEquals(Arrays.asList("typed hello"), NativeGame.received);
    }

    @Test public void deleteActionAndComposing() {
        InputConnection ic = show();
        ic.setComposingText("hel", 1);
        // Composing "hel" adds no entry. The expected list shows three backspaces for (3, 0), one
        // more for (0, 0), then an enter for Done.
        ic.deleteSurroundingText(3, 0);
        ic.deleteSurroundingText(0, 0);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Keyboards send backspace and enter as key events when the connection holds no text.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("typed \b\b\b", "typed \b", "typed \n", "typed \b", "typed \n"),
                NativeGame.received);
    }

    @Test public void typingGoesOnAfterRotation() {
        show();
        // recreate() replaces the activity, so game is read again and show() must find the new
        // window's sink.
        controller.recreate();
        game = controller.get();
        show().commitText("hi", 1);
        assertEquals(Arrays.asList("typed hi"), NativeGame.received);
    }

    @Test public void joinReachesTheGame() {
        assertTrue(HostGame.autoJoin("srv1"));
        // An empty server login is refused and records nothing.
        assertFalse(HostGame.autoJoin(""));
        assertEquals(Arrays.asList("join srv1"), NativeGame.received);
    }
}
