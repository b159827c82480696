/*
 * Supplies the palette and three Drawables that paint the full-screen pages. Backdrop fills its
 * bounds with a vertical gradient crossed by faint 45-degree strokes. Panel fills and outlines the
 * leaning shape that lean() builds, and Slant fills that shape with a top-to-bottom gradient. Each
 * Shape owns one anti-aliased Paint that draw() reconfigures on every call: it sets style, colour,
 * shader or path effect before use and clears the shader or path effect afterwards. All sizes
 * arrive as pixel counts.
 */
package com.taldabex.port;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The colours and slanted shapes the full-screen pages share.
 *
 * Everything is drawn with plain Canvas calls: a dark backdrop, a slanted board, and slanted
 * fills that shade from one colour to another.
 */
final class DriverPicker {
    private DriverPicker() {
    }

    /**
     * Panel draws its outline in ACCENT.
     */
    static final int ACCENT = Color.rgb(29, 184, 255);
    static final int ACCENT_HI = Color.rgb(127, 211, 255);
    static final int ACCENT_DARK = Color.rgb(12, 110, 168);
    static final int YELLOW = Color.rgb(255, 214, 10);
    static final int WHITE = Color.rgb(233, 238, 246);
    static final int GREY = Color.rgb(143, 160, 184);
    static final int INK = Color.rgb(6, 18, 28);

    /**
     * The rectangle leant to the right by lean pixels: the top edge starts lean in from the left,
     * the bottom edge ends lean short of the right.
     */
    static Path lean(RectF r, float lean) {
        // Example: r = (0, 0, 100, 50) with lean 10 gives the corners (10, 0), (100, 0), (90, 50)
        // and (0, 50). That is a parallelogram whose two sides both slope right by 10 px; a
        // negative lean slopes them left, and lean 0 gives the plain rectangle.
        Path p = new Path();
        p.moveTo(r.left + lean, r.top);
        p.lineTo(r.right, r.top);
        p.lineTo(r.right - lean, r.bottom);
        p.lineTo(r.left, r.bottom);
        p.close();
        return p;
    }

    /** The Drawable plumbing shared by the shapes below; each only draws. */
    abstract static class Shape extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Alpha and colour filter go onto the one Paint that draw() uses, and invalidateSelf()
         * asks the holder to redraw.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
        /**
         * TRANSLUCENT because the leaning shapes leave their corner triangles unpainted and the
         * fills and lines use partly transparent colours.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** The screen's background: night blue shading darker downwards, with faint diagonal lines. */
    static final class Backdrop extends Shape {
        /** Pixels per dp; the lines are one dp wide and 24 dp apart. */
        final int unit;

        Backdrop(int unit) {
            // The floor of 1 keeps both the stroke width and the loop step (unit * 24) above zero;
            // with a step of 0 the line loop in draw() would never end.
            this.unit = Math.max(1, unit);
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            paint.setStyle(Paint.Style.FILL);
            // The gradient is built from the current bounds on every draw, so it follows any size
            // change.
            paint.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                    Color.rgb(16, 26, 42), Color.rgb(4, 8, 14), Shader.TileMode.CLAMP));
            c.drawRect(b, paint);
            // The shader must be removed before the strokes, or it would override the line colour
            // and the lines would show the gradient instead.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit);
            paint.setColor(Color.argb(14, 255, 255, 255));
            // Lines leaning like the shapes on top, from below the left edge to past the right.
            for (int x = b.left - b.height(); x < b.right; x += unit * 24) {
                c.drawLine(x, b.bottom, x + b.height(), b.top, paint);
            }
        }
    }

    /** The centred board: a dark slanted panel with an accent outline and rounded corners. */
    static final class Panel extends Shape {
        final int lean;
        final int edge;
        final int round;

        Panel(int lean, int edge, int round) {
            this.lean = lean;
            this.edge = edge;
            this.round = round;
        }

        @Override public void draw(Canvas c) {
            // Inset by half the outline, so the outline stays inside the bounds.
            RectF r = new RectF(getBounds());
            r.inset(edge / 2f, edge / 2f);
            Path p = lean(r, lean);
            // One CornerPathEffect shapes both the fill and the outline, so their rounded corners
            // coincide; it is cleared afterwards and set again on the next draw.
            paint.setPathEffect(new CornerPathEffect(round));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(235, 10, 14, 22));
            c.drawPath(p, paint);
            // The outline is drawn after the fill so it covers the fill's edge, and with the
            // rectangle inset by edge / 2 the stroke's outer half ends exactly at the bounds.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(edge);
            paint.setColor(ACCENT);
            c.drawPath(p, paint);
            paint.setPathEffect(null);
        }
    }

    /** A slanted fill over the whole bounds, shading from top to bottom between two colours. */
    static final class Slant extends Shape {
        /**
         * top and bottom are colour values handed to LinearGradient, not coordinates; the gradient
         * always spans the full bounds height.
         */
        final int top;
        final int bottom;
        final int lean;

        Slant(int top, int bottom, int lean) {
            this.top = top;
            this.bottom = bottom;
            this.lean = lean;
        }

        @Override public void draw(Canvas c) {
            RectF r = new RectF(getBounds());
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, top, bottom,
                    Shader.TileMode.CLAMP));
            // No inset here, so the shape touches the bounds on all four sides.
            c.drawPath(lean(r, lean), paint);
            paint.setShader(null);
        }
    }
}
