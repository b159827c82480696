/*
 * Reaches three of HostGame's private static fields by reflection: the PopupWindows named button
 * and sheet, and the ExecutorService net. find() walks a view tree depth-first for an exact text,
 * and the tap helpers click what it finds. Every tap ends in settle(), so callers read the state
 * after the network replies have been handled.
 */
package com.taldabex.port;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** The player's side of HostGame: the HOST button and the sheet it opens, tapped as views. */
final class Phone {
    private Phone() {
    }

    static PopupWindow popup(String name) {
        try {
            Field f = HostGame.class.getDeclaredField(name);
            f.setAccessible(true);
            // get(null) reads a static field; a missing name becomes an AssertionError, so the
            // test fails with the cause attached.
            return (PopupWindow) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The open sheet's views, or null when none is open. */
    static View sheet() {
        PopupWindow p = popup("sheet");
        return p == null ? null : p.getContentView();
    }

    static TextView find(String text) {
        return find(sheet(), text);
    }

    static TextView find(View v, String text) {
        // Text fields are skipped so typed text that equals a label is never taken for a button;
        // the first match depth-first wins.
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The text fields of the open sheet, top to bottom. */
    static List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        collect(sheet(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the view with that text, in the sheet or the row holding rowText, and waits for the replies. */
    static void tap(String text) {
        TextView t = find(text);
        assertNotNull("no " + text, t);
        t.performClick();
        settle();
    }

    static void tapIn(String rowText, String text) {
        // The row is the parent of the view holding rowText; a missing rowText fails with a
        // NullPointerException rather than the message below.
        TextView t = find((View) find(rowText).getParent(), text);
        assertNotNull("no " + text + " by " + rowText, t);
        t.performClick();
        settle();
    }

    static void tapHost() {
        popup("button").getContentView().performClick();
        settle();
    }

    /** Runs the main looper until every request queued so far has had its reply handled. */
    static void settle() {
        try {
            Field f = HostGame.class.getDeclaredField("net");
            f.setAccessible(true);
            // Four rounds let a reply start a follow-up request whose own reply still gets
            // handled. In each round the first idle lets queued UI code submit requests, and the
            // empty task gives net up to 10 seconds to reach it. The second idle then runs the
            // replies posted back to the main thread.
            for (int i = 0; i < 4; i++) {
                ShadowLooper.idleMainLooper();
                ((ExecutorService) f.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
                ShadowLooper.idleMainLooper();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets ms pass on the phone's clock, so the sheets poll. */
    static void later(long ms) {
        // Timers due within ms run first, then settle() handles any requests they sent.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        settle();
    }
}
