package com.taldabex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.Host.class, NativeGame.Keyboard.class}, instrumentedPackages = "com.taldabex.port")
public class SoftKeyboardTest {
    Activity game;

    @Before public void start() throws Exception {
        NativeGame.received.clear();
        // The sink is kept for the game's one activity; each test brings up a new one.
        java.lang.reflect.Field sink = SoftKeyboard.class.getDeclaredField("sink");
        sink.setAccessible(true);
        sink.set(null, null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the keyboard as the game asks for it, and gives the focused sink's connection. */
    InputConnection show() {
        SoftKeyboard.show(game);
        ShadowLooper.idleMainLooper();
        View sink = game.getWindow().getDecorView().findFocus();
        assertTrue(sink instanceof SoftKeyboard.TextSink);
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        return sink.onCreateInputConnection(new EditorInfo());
    }

    @Test public void typedTextReachesTheGame() {
        show().commitText("hello", 1);
        assertEquals(Arrays.asList("typed hello"), NativeGame.received);
    }

    @Test public void deleteActionAndComposing() {
        InputConnection ic = show();
        ic.setComposingText("hel", 1);
        ic.deleteSurroundingText(3, 0);
        ic.deleteSurroundingText(0, 0);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("typed \b\b\b", "typed \b", "typed \n"), NativeGame.received);
    }

    @Test public void joinReachesTheGame() {
        assertTrue(HostGame.autoJoin("srv1"));
        assertFalse(HostGame.autoJoin(""));
        assertEquals(Arrays.asList("join srv1"), NativeGame.received);
    }
}
