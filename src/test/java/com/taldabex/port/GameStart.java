/*
 * Runs the whole flow once in a single Robolectric test and prints what each step shows instead of
 * asserting it. The steps are a MasterServer on loopback, a session on a bare Activity with the
 * HOST button read back, a soft-keyboard request, and a PrecacheScreen driven by writing its
 * status file. Between steps the main looper is idled so posted UI work has run before anything is
 * read.
 */
package com.taldabex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the game's part, under Robolectric as the phone. Starts the stand-in master server,
 * brings up the game's activity, and makes the game's calls into this code, then prints what
 * each shows. Run with {@code mvn -q test -Dtest=GameStart}; -Dmaster.port sets the stand-in's
 * port (0, the default, takes any free one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.Host.class, NativeGame.Keyboard.class}, instrumentedPackages = "com.taldabex.port")
public class GameStart {
    @Test public void start() throws Exception {
        // Integer.getInteger falls back to 0 when master.port is unset. 3000 ms is the delay
        // before a new game reports ready, and true makes the server accept hosting.
        MasterServer master = new MasterServer(Integer.getInteger("master.port", 0), 3000, true);
        String base = master.start();
        System.out.println("master server at " + base);

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HostGame.session(game, base, "player", "session-1");
        // Only the main looper runs here, not HostGame's network executor as in Phone.settle(), so
        // the header shows what the button holds once posted work has run.
        ShadowLooper.idleMainLooper();
        System.out.println("header: " + shows(Phone.popup("button").getContentView()));

        SoftKeyboard.show(game);
        ShadowLooper.idleMainLooper();
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        System.out.println("soft keyboard: " + (shadowOf(imm).isSoftInputVisible() ? "shown" : "hidden"));

        File dir = Files.createTempDirectory("precache").toFile();
        File status = new File(dir, "status");
        Intent i = new Intent(game, PrecacheScreen.class)
                .putExtra("status", status.getPath()).putExtra("cancel", new File(dir, "cancel").getPath());
        PrecacheScreen screen = Robolectric.buildActivity(PrecacheScreen.class, i).setup().get();
        // Four lines in the order PrecacheScreenTest writes them: state, progress fraction, step
        // text and current file.
        Files.write(status.toPath(), "running\n0.25\nConverting textures\nMedia/Texture/Sky.dds\n"
                .getBytes(StandardCharsets.UTF_8));
        // 250 ms matches the wait PrecacheScreenTest allows for the screen to poll the file.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        System.out.println("PrecacheScreen: " + shows(screen.getWindow().getDecorView()));
        master.stop();
    }

    /** The texts a view shows, in order. */
    static String shows(View v) {
        // Both INVISIBLE and GONE drop the whole subtree, even children that are themselves
        // visible.
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String c = shows(((ViewGroup) v).getChildAt(i));
            // Empty parts are skipped so no stray separators appear: a parent "HOST" with children
            // "" and "Go" gives "HOST | Go".
            s = s.isEmpty() ? c : c.isEmpty() ? s : s + " | " + c;
        }
        return s;
    }
}
