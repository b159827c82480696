/*
 * Shows a full-screen progress panel for a texture conversion that runs elsewhere and is reached
 * only through two file paths given as the intent extras "status" and "cancel". onCreate builds
 * the view tree and posts poll on the main-thread handler. poll rereads the status file every 200
 * ms through read and updates the bar, the percentage and both text lines, then finishes the
 * activity after a short delay once the state line says "done" or "skipped". skip, reached from
 * the button or the back key, writes to the cancel file. The closing flag is shared by poll and
 * skip and stops both once finishing has begun.
 */
package com.taldabex.port;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * Progress screen for the one-time texture conversion.
 *
 * A plain Activity driven by two files passed in the intent: a status file it polls
 * (state, fraction, status line, detail line) and a cancel file it writes to skip.
 */
public class PrecacheScreen extends Activity {

    /** How often to look at the status file. */
    private static final long POLL_MS = 200;

    /**
     * Bound to the main looper so poll and the delayed finish run on the UI thread and can touch
     * the views directly; onDestroy empties it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Typeface regular;
    private Typeface boldItalic;

    private Bar bar;
    private TextView percent;
    private TextView status;
    private TextView detail;
    private TextView hint;
    private TextView go;

    private String statusPath;
    private String cancelPath;

    /**
     * Set only by poll when the state line is finished; after that poll stops rescheduling itself
     * and skip does nothing.
     */
    private boolean closing;

    /**
     * Converts density-independent pixels to pixels, truncated toward zero; at density 2.75, dp(7)
     * gives 19.25 and returns 19.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Font padding is turned off so the padding each caller sets is the only spacing around the
     * text.
     */
    private TextView text(String s, float sp, int color, Typeface face) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(face);
        t.setIncludeFontPadding(false);
        return t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        regular = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        boldItalic = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);

        // Either extra may be null; with no status path every read returns null, so the screen
        // keeps polling and never closes by itself, and with no cancel path skip returns at once.
        statusPath = getIntent().getStringExtra("status");
        cancelPath = getIntent().getStringExtra("cancel");

        // A conversion is going on; do not let the screen lock in the middle of it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new DriverPicker.Backdrop(dp(1)));
        root.setFitsSystemWindows(true);

        // The centred panel holding everything else.
        LinearLayout board = new LinearLayout(this);
        board.setOrientation(LinearLayout.VERTICAL);
        board.setBackground(new DriverPicker.Panel(dp(18), dp(2), dp(14)));
        board.setPadding(dp(38), dp(22), dp(38), dp(20));

        int screenW = getResources().getDisplayMetrics().widthPixels;
        // The panel is the screen width less 40dp, capped at 760dp; on a 1080px screen at density
        // 3 that is min(960, 2280) = 960px.
        FrameLayout.LayoutParams boardLp = new FrameLayout.LayoutParams(
                Math.min(screenW - dp(40), dp(760)),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(board, boardLp);

        // Heading, with a slanted notch in front of it.
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        View notch = new View(this);
        notch.setBackground(new DriverPicker.Slant(
                DriverPicker.ACCENT, DriverPicker.ACCENT_HI, dp(5)));
        head.addView(notch, new LinearLayout.LayoutParams(dp(12), dp(26)));

        TextView title = text("PREPARING TEXTURES", 25,
                DriverPicker.YELLOW, boldItalic);
        title.setPadding(dp(12), 0, 0, 0);
        head.addView(title);
        board.addView(head);

        TextView why = text(
                "This phone's GPU can't read the game's compressed textures, so they are converted once and kept. Later starts skip this.",
                14, DriverPicker.WHITE, regular);
        why.setLineSpacing(dp(3), 1f);
        why.setPadding(dp(24), dp(10), 0, dp(18));
        board.addView(why);

        // The bar, with the percentage beside it on the same row.
        LinearLayout barRow = new LinearLayout(this);
        barRow.setOrientation(LinearLayout.HORIZONTAL);
        barRow.setGravity(Gravity.CENTER_VERTICAL);
        bar = new Bar(this, dp(7));
        // Zero width with weight 1 gives the bar all the row width left over after the 78dp
        // percentage column.
        barRow.addView(bar, new LinearLayout.LayoutParams(0, dp(24), 1f));

        percent = text("0%", 20, DriverPicker.YELLOW, boldItalic);
        percent.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        barRow.addView(percent, new LinearLayout.LayoutParams(
                dp(78), LinearLayout.LayoutParams.WRAP_CONTENT));
        board.addView(barRow);

        status = text("Starting", 17, Color.WHITE, boldItalic);
        status.setPadding(dp(4), dp(12), 0, 0);
        board.addView(status);

        detail = text("", 12, DriverPicker.GREY, regular);
        detail.setSingleLine(true);
        // Middle ellipsizing keeps both the start and the end of a long detail line visible.
        detail.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        detail.setPadding(dp(4), dp(5), 0, 0);
        board.addView(detail);

        // The skip control and its hint.
        LinearLayout foot = new LinearLayout(this);
        foot.setOrientation(LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(0, dp(16), 0, 0);

        hint = text("SKIP: START NOW - THE REST IS CONVERTED WHILE YOU PLAY", 12,
                DriverPicker.GREY, regular);
        foot.addView(hint, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        go = text("SKIP  \u25b6\u25b6", 18, DriverPicker.INK, boldItalic);
        go.setGravity(Gravity.CENTER);
        StateListDrawable goBg = new StateListDrawable();
        goBg.addState(new int[]{android.R.attr.state_pressed},
                new DriverPicker.Slant(DriverPicker.ACCENT_DARK, DriverPicker.ACCENT, dp(14)));
        goBg.addState(new int[]{},
                new DriverPicker.Slant(DriverPicker.ACCENT, DriverPicker.ACCENT_HI, dp(14)));
        go.setBackground(goBg);
        go.setClickable(true);
        go.setFocusable(true);
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { skip(); }
        });
        foot.addView(go, new LinearLayout.LayoutParams(dp(170), dp(46)));
        board.addView(foot);

        setContentView(root);
        immersive();
        // The first poll runs once onCreate returns to the looper; each later one is scheduled by
        // poll itself.
        handler.post(poll);
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Indexes are 0 state, 1 fraction, 2 status line, 3 detail line.
            String[] s = read();
            if (s != null && s.length >= 4) {
                float frac = 0f;
                // A fraction that does not parse is shown as 0 instead of stopping the rest of the
                // update.
                try { frac = Float.parseFloat(s[1]); } catch (NumberFormatException ignored) {}

                bar.set(frac);
                // The fraction is clamped to 0..1 and floored, so 0.4567 shows 45%, 0.999 shows
                // 99% and only a full 1 reaches 100%.
                percent.setText(((int) Math.floor(Math.max(0f, Math.min(1f, frac)) * 100)) + "%");
                status.setText(s[2]);
                detail.setText(s[3]);

                boolean finished = s[0].equals("done") || s[0].equals("skipped");
                // closing makes the delayed finish get posted a single time.
                if (finished && !closing) {
                    closing = true;
                    // Nothing left to skip.
                    go.setVisibility(View.INVISIBLE);
                    hint.setVisibility(View.INVISIBLE);
                    // Let "done" be seen for a beat rather than vanishing.
                    handler.postDelayed(new Runnable() {
                        @Override public void run() { finish(); }
                    }, s[0].equals("done") ? 1200 : 400);
                } else if (!finished) {
                    // While skipping or saving there is nothing to skip.
                    final boolean saving = s[2].startsWith("Skipping") || s[0].equals("saving");
                    go.setVisibility(saving ? View.INVISIBLE : View.VISIBLE);
                    hint.setVisibility(saving ? View.INVISIBLE : View.VISIBLE);
                }
            }
            // A null read does not stop polling; only closing does.
            if (!closing) handler.postDelayed(this, POLL_MS);
        }
    };

    /** Read the four status lines, or null if the file is not there yet / not whole. */
    private String[] read() {
        // read returns null for a missing path, any I/O error or a file with fewer than four
        // lines, and poll then leaves the display as it was and tries again; lines after the
        // fourth are ignored.
        if (statusPath == null) return null;
        try (BufferedReader r = new BufferedReader(new FileReader(statusPath))) {
            String[] s = new String[4];
            for (int i = 0; i < s.length; i++) {
                s[i] = r.readLine();
                if (s[i] == null) return null;   // still being written
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    private void skip() {
        // No cancel request is written once finishing has begun.
        if (cancelPath == null || closing) return;
        try (FileOutputStream f = new FileOutputStream(new File(cancelPath))) {
            // FileOutputStream creates or truncates the file and writes a single '1'; a failed
            // write is ignored, and the screen still shows the skip.
            f.write('1');
        } catch (Exception ignored) {
        }
        go.setVisibility(View.INVISIBLE);
        hint.setVisibility(View.INVISIBLE);
        // This text is only held until the next poll replaces it with the file's status line.
        status.setText("Skipping...");
    }

    /** Back means skip. */
    @Override public void onBackPressed() { skip(); }

    @Override protected void onDestroy() {
        // Drops the pending poll and any delayed finish so neither runs after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void immersive() {
        // Sticky immersive mode hides the status and navigation bars, and onWindowFocusChanged
        // applies it again whenever the window regains focus.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }

    /** The fill bar: a slanted track with a gradient fill. */
    static class Bar extends View {
        /**
         * One Paint serves all three draws in onDraw, so each draw sets its own style, shader and
         * colour first.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Horizontal slant in pixels, handed to DriverPicker.lean for both the track and the fill.
         */
        final float lean;
        /**
         * Kept within 0..1 by set.
         */
        float frac;

        Bar(Context c, float lean) {
            super(c);
            this.lean = lean;
        }

        void set(float f) {
            f = Math.max(0f, Math.min(1f, f));
            // Redraws only when the value changes, so polls that report the same fraction cause no
            // redraw.
            if (f != frac) { frac = f; invalidate(); }
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // The inset is 8% of the height and is also the outline's stroke width, so the stroke,
            // which is centred on the path, stays inside the view; at h = 66px, t = 5.28px.
            float t = h * 0.08f;
            RectF track = new RectF(t, t, w - t, h - t);
            // Corners are rounded with a radius of a quarter of the bar height.
            paint.setPathEffect(new CornerPathEffect(h * 0.25f));

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(Color.argb(32, 255, 255, 255));
            c.drawPath(DriverPicker.lean(track, lean), paint);

            if (frac > 0f) {
                RectF fill = new RectF(track.left, track.top,
                        track.left + Math.max(lean * 2.2f, track.width() * frac), track.bottom);
                // An opaque white paint colour keeps the track's translucent alpha from fading the
                // gradient shader.
                paint.setColor(Color.WHITE);
                paint.setShader(new LinearGradient(0, track.top, 0, track.bottom,
                        DriverPicker.ACCENT_HI, DriverPicker.ACCENT, Shader.TileMode.CLAMP));
                c.drawPath(DriverPicker.lean(fill, lean), paint);
                paint.setShader(null);
            }

            // The outline is drawn last so it sits over both the track and the fill.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(t);
            paint.setColor(Color.argb(110, 255, 255, 255));
            c.drawPath(DriverPicker.lean(track, lean), paint);
            paint.setPathEffect(null);
        }
    }
}
