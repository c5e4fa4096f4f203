/*
 * Draws a horizontally scrolling compass band. setup paints one full turn of direction labels and
 * tick dots into a bitmap, and draw shifts that bitmap so the given heading sits at the horizontal
 * centre of the bounds. The bitmap and its paint are rebuilt only when the bounds size changes.
 * Because the band's position wraps around the turn, draw adds a second copy one bitmap width away
 * to cover the gap. Optional marker angles are drawn as dots under the band using the same
 * position mapping, with the first marker drawn larger and in a highlight colour.
 */
package com.bradaro.app.bradaro;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class CompassStrip {
    /**
     * Bitmap size in pixels, width then height, set by setup.
     */
    int[] extent = new int[] {0, 0};

    Paint draw_paint;

    Bitmap bm;
    /**
     * Horizontal gap between neighbouring labels as a fraction of bounds width; 0.3 puts the eight
     * labels 0.3 widths apart, so one full turn spans 2.4 widths.
     */
    float scale = 0.3f;

    /**
     * Half the width of the N label; labels are centre-aligned, so shifting everything right by
     * this keeps N from being clipped at the bitmap's left edge, and draw subtracts it again.
     */
    float north_offset;

    static String[] markers = new String[] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    Rect last_bounds = null;

    private void setup(Rect bounds) {
        // Only the size matters: bounds with the same width and height at another position reuse
        // the existing bitmap.
        if (last_bounds==null || last_bounds.width()!=bounds.width() || last_bounds.height()!=bounds.height()) {
            last_bounds = new Rect(bounds);
        } else {
            return;
        }

        Paint main_large = new Paint();
        main_large.setFakeBoldText(true);
        main_large.setTextAlign(Paint.Align.CENTER);
        main_large.setTextSize(14*UserInterface.m_draw_reference_scale);

        Paint main_small = new Paint(main_large);
        main_small.setFakeBoldText(false);
        main_small.setTextSize(10.78f*UserInterface.m_draw_reference_scale);

        Paint main_ticks = new Paint(main_small);
        main_ticks.setColor(Color.GRAY);
        main_ticks.setTextSize(14*UserInterface.m_draw_reference_scale);

        north_offset = main_large.measureText(markers[0])/2;

        Paint.FontMetricsInt fm = main_large.getFontMetricsInt();
        Paint.FontMetricsInt fm2 = main_small.getFontMetricsInt();

        //border
        extent[0] = (int)Math.ceil(scale*bounds.width()*markers.length);
        // Height is the large font's ascent-to-descent span plus one extra descent of padding.
        extent[1] = fm.descent + (fm.descent - fm.ascent);
        int extent_text = (fm2.descent + (fm2.descent - fm2.ascent));

        bm = Bitmap.createBitmap(extent[0], extent[1], Bitmap.Config.ARGB_8888);
        bm.eraseColor(0);

        Canvas bm_canvas = new Canvas(bm);

        Paint border_paint = new Paint();
        border_paint.setColor(UserInterface.color1);
        border_paint.setStyle(Paint.Style.STROKE);
        border_paint.setStrokeWidth(4);

        Paint back_paint = new Paint();
        back_paint.setColor(Color.parseColor("#222222"));

        // The rectangle reaches 5% past both side edges of the bitmap, so its rounded sides fall
        // outside it and only the top and bottom lines remain, letting two copies join without a
        // visible seam.
        RectF border_rect = new RectF(-0.05f*extent[0], 0.0f*extent[1], (extent[0]-1)*1.05f, (extent[1]-1)*1.0f);
        Misc.drawRoundedRect(bm_canvas, border_rect.left, border_rect.top, border_rect.right, border_rect.bottom, 0.05f*extent[0], 0.05f*extent[1], false, back_paint);
        Misc.drawRoundedRect(bm_canvas, border_rect.left, border_rect.top, border_rect.right, border_rect.bottom, 0.05f*extent[0], 0.05f*extent[1], false, border_paint);

        float m_step = 1.0f/markers.length;
        // scale_factor is 0.3/0.125 = 2.4, turning x (a fraction of a turn) into a multiple of
        // bounds width; label i lands at i*0.3 widths, which is 96 px apart for a 320 px wide
        // bounds.
        float scale_factor = scale/m_step;

        float baseline_large = fm.descent*0.5f;

        baseline_large = baseline_large - fm.ascent;
        // Small labels are shifted by half the height difference between the two fonts so they sit
        // vertically centred against the large ones.
        float baseline_small = fm2.descent*0.5f - fm2.ascent - (extent_text-extent[1])*0.5f;
        for (int i=0; i<markers.length; i++) {
            float x = i*m_step;
            Paint paint;
            float baseline;
            // Even indices are the four cardinal points, drawn large and bold; the intercardinal
            // points are smaller.
            boolean large = i%2==0;
            if (large) {
                paint = main_large;
                baseline = baseline_large;
            } else {
                paint = main_small;
                baseline = baseline_small;
            }
            if (i==0) {
                paint.setColor(Color.parseColor("#ed6c1d"));
            } else if (i==4) {
                paint.setColor(Color.parseColor("#7AA0B2"));
            } else {
                paint.setColor(large ? Color.LTGRAY : Color.GRAY);
            }
            bm_canvas.drawText(markers[i], north_offset + x*scale_factor*bounds.width(), baseline, paint);

            //small ticks
            float num_ticks = 4;
            // Three dots at quarter steps between each label and the next, on the large baseline.
            for (int j=0; j<(num_ticks-1); j++) {
                bm_canvas.drawText("\u00B7", north_offset + (x + (j+1)*m_step/num_ticks)*scale_factor*bounds.width(), baseline_large, main_ticks);
            }
        }

        draw_paint = new Paint();
        draw_paint.setAntiAlias(true);
        draw_paint.setStyle(Paint.Style.FILL);

        Shader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        draw_paint.setShader(shader);
    }

    /**
     * north is an angle in radians, normalized_y is the band's vertical centre as a fraction of
     * bounds height, and alpha (0 to 1) scales opacity.
     */
    public void draw(Canvas canvas, Rect bounds, float alpha, float north, float normalized_y, float[] compass_markers, float marker_radius_scale) {
        setup(bounds);

        draw_paint.setAlpha((int)(255*alpha));
        draw_paint.setAntiAlias(true);

        // The heading as a fraction of a turn is wrapped to [0,1), negated, rewrapped to
        // [-0.5,0.5), scaled by 2.4 and offset by 0.5, giving the x of N in bounds widths. north 0
        // puts N at 0.5, the centre. north π/2 goes 0.25, -0.25, -0.6, -0.1, so N sits at -0.1
        // widths and E, 0.6 widths to its right, lands at the centre.
        float coord = north / (float) (2.0 * Math.PI);

        float m_step = 1.0f/markers.length;
        float scale_factor = scale/m_step;

        coord = Misc.wrap_mod_float(coord, 0.0f, 1.0f);
        coord = -coord;
        coord = Misc.wrap_mod_float(coord, -0.5f, 0.5f);
        coord = coord*scale_factor;
        coord = coord + 0.5f;

        float dx = coord*bounds.width() - north_offset;

        // Centres the bitmap vertically on normalized_y.
        float dy = normalized_y*bounds.height() - bm.getHeight()/2;

        canvas.drawBitmap(bm, dx, dy, draw_paint);
        // If the first copy starts at or right of 0, the gap on its left is filled by a copy one
        // bitmap width to the left; otherwise a copy goes one width to the right.
        if (dx>=0) {
            dx -= bm.getWidth();
        } else {
            dx += bm.getWidth();
        }
        canvas.drawBitmap(bm, dx, dy, draw_paint);

        if (compass_markers==null)
            return;

        for (int i=0; i<compass_markers.length; i++) {
            //draw current centered poi
            coord = (north - compass_markers[i]) / (float) (2.0 * Math.PI);
            // Same mapping as the band, but relative to each marker angle, so a marker equal to
            // north lands at the centre.
            coord = Misc.wrap_mod_float(coord, 0.0f, 1.0f);
            coord = -coord;
            coord = Misc.wrap_mod_float(coord, -0.5f, 0.5f);
            coord = coord*scale_factor;
            coord = coord + 0.5f;

            dx = coord*bounds.width() - north_offset;
            // Dots sit on the bottom edge of the band rather than its centre.
            dy = normalized_y*bounds.height() + bm.getHeight()/2;
            float rad = 4.0f*marker_radius_scale;
            // The first marker is 1.3 times larger and uses color4; the rest are gray.
            if (i==0)
                rad *= 1.3f;
            Paint paint = new Paint();
            paint.setColor(i==0?UserInterface.color4:Color.GRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha((int)(255*alpha));
            canvas.drawOval(new RectF(dx-rad, dy-rad, dx+rad, dy+rad), paint);
            // Second dot one bitmap width away, matching the wrapped copy of the band.
            dx = dx + ((dx>=0)?-bm.getWidth():bm.getWidth());
            canvas.drawOval(new RectF(dx-rad, dy-rad, dx+rad, dy+rad), paint);
        }
    }
}
