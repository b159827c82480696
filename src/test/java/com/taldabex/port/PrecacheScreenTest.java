/*
 * Checks PrecacheScreen through its two files: the intent names a status file the screen reads and
 * a cancel file it writes. write() replaces the status with four lines (state, progress fraction,
 * step, current file) and advances the clock 250 ms so the screen's polling sees them. find()
 * matches by prefix, so a label such as "SKIP  " matches whatever follows it.
 */
package com.taldabex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrecacheScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    File status;
    File cancel;

    /** Starts the screen as the app does: an intent naming the status and cancel files. */
    PrecacheScreen start() throws Exception {
        // The status file exists from the start, empty. The cancel file is not created, since
        // whether it exists is what the tests check.
        status = tmp.newFile("status");
        cancel = new File(tmp.getRoot(), "cancel");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrecacheScreen.class)
                .putExtra("status", status.getPath()).putExtra("cancel", cancel.getPath());
        ActivityController<PrecacheScreen> c = Robolectric.buildActivity(PrecacheScreen.class, i);
        return c.setup().get();
    }

    void write(String... lines) throws Exception {
        Files.write(status.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }

    static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test public void progressFollowsTheStatusFile() throws Exception {
        PrecacheScreen s = start();
        View root = s.getWindow().getDecorView();
        TextView skip = find(root, "SKIP  ");
        write("running", "0.425", "Converting textures", "Media/Texture/A.dds");
        // 0.425 shows as 42%, and 0.999 below shows as 99%, so the percentage is cut, never
        // rounded up.
        assertTrue(find(root, "42%") != null);
        assertTrue(find(root, "Converting textures") != null);
        assertTrue(find(root, "Media/Texture/A.dds") != null);
        assertEquals(View.VISIBLE, skip.getVisibility());

        write("saving", "0.999", "Saving the cache", "");
        assertTrue(find(root, "99%") != null);
        // SKIP hides while saving. It stays hidden in the running state while the step reads
        // Skipping the rest, and returns for a converting step.
        assertEquals(View.INVISIBLE, skip.getVisibility());
        write("running", "0.5", "Skipping the rest", "");
        assertEquals(View.INVISIBLE, skip.getVisibility());
        write("running", "oops", "Converting textures", "B.dds");
        // An unreadable fraction shows as 0%.
        assertTrue(find(root, "0%") != null);
        assertEquals(View.VISIBLE, skip.getVisibility());

        write("done", "1", "Done", "");
        assertTrue(find(root, "100%") != null);
        assertEquals(View.INVISIBLE, skip.getVisibility());
        // done does not end the screen at once; it finishes within 1200 ms.
        assertFalse(s.isFinishing());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertTrue(s.isFinishing());
    }

    @Test public void skipWritesTheCancelFile() throws Exception {
        PrecacheScreen s = start();
        View root = s.getWindow().getDecorView();
        write("running", "0.1", "Converting textures", "");
        find(root, "SKIP  ").performClick();
        // SKIP writes "1", switches the label to Skipping... and hides itself.
        assertEquals("1", new String(Files.readAllBytes(cancel.toPath()), StandardCharsets.UTF_8));
        assertTrue(find(root, "Skipping...") != null);
        assertEquals(View.INVISIBLE, find(root, "SKIP  ").getVisibility());

        cancel.delete();
        // Back while running writes the cancel file too.
        s.onBackPressed();
        assertTrue(cancel.exists());

        // Once finished, neither SKIP nor Back writes any more.
        write("skipped", "0.1", "Skipped", "");
        cancel.delete();
        s.onBackPressed();
        assertFalse(cancel.exists());
        // The skipped state ends the screen within 400 ms.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(s.isFinishing());
    }
}
