package com.taldabex.port;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * Soft keyboard support for text fields.
 *
 * A view that exists only to be an input-method target is given focus and asked to
 * show the soft keyboard; every character the keyboard commits is handed as a whole
 * string to the native side. Delete arrives through deleteSurroundingText and is sent
 * as backspace characters; the editor action is sent as a newline.
 */
public final class SoftKeyboard {
    private SoftKeyboard() {
    }

    /**
     * Receives committed text, backspaces as '\b' and the editor action as '\n'.
     */
    static native void typeText(String text);

    /** Must run on the UI thread, so it posts itself there. */
    public static void show(final Activity a) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View root = a.getWindow().getDecorView();
                // Created once per activity, kept in a static field and reused. Later calls from the
                // same activity only refocus it and show the keyboard.
                if ((sink == null || sink.getContext() != a) && root instanceof ViewGroup) {
                    sink = new TextSink(a);
                    // A 1x1 view attached to the decor view, so it can take focus.
                    ((ViewGroup) root).addView(sink, new FrameLayout.LayoutParams(1, 1));
                }
                // Focus the sink if there is one, otherwise the decor view itself.
                final View f = (sink != null) ? sink : root;
                f.setFocusable(true);
                f.setFocusableInTouchMode(true);
                f.requestFocus();

                InputMethodManager imm = (InputMethodManager)
                        a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) return;
                // Restarting input makes the input method ask the focused view for a fresh
                // connection and its EditorInfo.
                imm.restartInput(f);
                if (!imm.showSoftInput(f, InputMethodManager.SHOW_FORCED)) {
                    // Used only when showSoftInput reports that it did not show the keyboard.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
    }

    static void send(String s) {
        if (s == null || s.length() == 0) return;
        // Also absorbs UnsatisfiedLinkError if the native method is not bound.
        try {
            typeText(s);
        } catch (Throwable ignored) {
            // A missed character is not worth crashing over.
        }
    }

    private static TextSink sink;

    /** A view whose only job is to own the InputConnection. It draws nothing. */
    static final class TextSink extends View {
        TextSink(Context c) {
            super(c);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Plain visible text with no suggestions, so characters are committed whole.
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            // Not a full editor, so no text is kept here. Everything is forwarded as it arrives.
            return new BaseInputConnection(this, false) {
                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {
                    send(text.toString());
                    return true;
                }

                @Override
                public boolean deleteSurroundingText(int before, int after) {
                    StringBuilder sb = new StringBuilder();
                    // Always sends at least one backspace, even when before is 0. before = 3 sends
                    // "\b\b\b"; after is ignored.
                    for (int i = 0, n = Math.max(1, before); i < n; i++) sb.append('\b');
                    send(sb.toString());
                    return true;
                }

                @Override
                public boolean performEditorAction(int actionCode) {
                    // Every action code, not just DONE, becomes a newline.
                    send("\n");
                    return true;
                }

                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    // Backspace and enter as key events go the same way as delete and the action.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) { send("\b"); return true; }
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { send("\n"); return true; }
                    }
                    return super.sendKeyEvent(event);
                }

                @Override
                public boolean finishComposingText() {
                    // Nothing is composed: every character is committed whole.
                    return true;
                }

                @Override
                public boolean setComposingText(CharSequence text, int newCursorPosition) {
                    // Composing text is dropped, and only committed text reaches the native side.
                    return true;
                }
            };
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Tells the input method this view accepts text, so the keyboard can attach to it.
            return true;
        }
    }
}
