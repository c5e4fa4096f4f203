package com.bradaro.app.bradaro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Arrays;

public class Misc {

    // === data files and transfer progress ==================================

    public static File main_data_file = null;
    public static File main_data_file_backup = null;
    public static File default_fallback_file = null;
    public static boolean default_fallback_app_started = false;

    public static long transfer__bytes_loaded = 0;
    public static long transfer__start_time = 0;
    public static Long transfer_time_remaining = null;

    public static boolean chosen_latlng_is_out_of_range = false;

    // === preferences =======================================================

    public static final String PREFERENCES_NAME = "bradaro";

    public static String preferred_language = "";
    public static boolean show_twitter = true;
    public static float article_text_size = 20.0f;

    public static void store_preferences(Context context) {
        StringBuilder languages = new StringBuilder();
        for (boolean enabled : lang_bools)
            languages.append(enabled ? '1' : '0');

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("preferred_language", preferred_language);
        editor.putString("languages", languages.toString());
        editor.putFloat("article_text_size", article_text_size);
        editor.putBoolean("show_twitter", show_twitter);
        editor.apply();
    }

    // === languages =========================================================

    // the data set's languages; the index of a language is its bit in lang_availability_bits
    private static final String[] available_languages = {"de", "fr", "it", "rm", "en"};
    private static final String[][] language_infos = {{"Deutsch"}, {"Fran\u00e7ais"}, {"Italiano"}, {"Rumantsch"}, {"English"}};
    private static final boolean[] lang_bools = {true, true, true, true, true};

    public static String[] get_available_languages() {
        return available_languages;
    }

    public static int get_dataset_lang_index(String code) {
        for (int i = 0; i < available_languages.length; ++i)
            if (available_languages[i].equals(code))
                return i;
        return -1;
    }

    public static boolean[] get_lang_bools() {
        return lang_bools;
    }

    public static boolean is_lang_enabled(String code) {
        int index = get_dataset_lang_index(code);
        return index >= 0 && lang_bools[index];
    }

    public static String[] get_language_infos(String code) {
        int index = get_dataset_lang_index(code);
        return index >= 0 ? language_infos[index] : new String[]{code};
    }

    // === geometry (angles in radians, bearings clockwise from north) ======

    private static final double EARTH_RADIUS_M = 6371000.0;

    public static float getDistance_m(float lat1, float lng1, float lat2, float lng2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double d_phi = phi2 - phi1;
        double d_lambda = Math.toRadians(lng2 - lng1);
        double a = Math.sin(d_phi / 2) * Math.sin(d_phi / 2) + Math.cos(phi1) * Math.cos(phi2) * Math.sin(d_lambda / 2) * Math.sin(d_lambda / 2);
        return (float) (2.0 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)));
    }

    // initial compass bearing from point 1 to point 2, in [0, 2pi)
    public static float get_angle(float lat1, float lng1, float lat2, float lng2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double d_lambda = Math.toRadians(lng2 - lng1);
        double y = Math.sin(d_lambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(d_lambda);
        return wrap_mod_float((float) Math.atan2(y, x), 0.0f, (float) (2.0 * Math.PI));
    }

    // sector i of n is centred on bearing i * 2pi / n (as SectoredPOIView.PoiListView.align_to_sectors)
    public static int get_sector(float lat1, float lng1, float lat2, float lng2, int n) {
        float bearing = get_angle(lat1, lng1, lat2, lng2);
        int sector = (int) (wrap_mod_float(bearing / (float) Math.PI / 2.0f + 1.0f / n / 2.0f, 0.0f, 1.0f) * n);
        return sector % n;
    }

    // the map of (lat, lng) onto the plane of the KD trees: longitudes shrink with the latitude
    public static void normalize_latlng(float[] latlng) {
        latlng[1] = latlng[1] * (float) Math.cos(Math.toRadians(latlng[0]));
    }

    // wraps v into [lo, hi)
    public static float wrap_mod_float(float v, float lo, float hi) {
        float range = hi - lo;
        float r = v - lo;
        r = r - range * (float) Math.floor(r / range);
        if (r >= range || r < 0.0f)
            r = 0.0f;
        return lo + r;
    }

    // signed shortest difference a - b, in (-pi, pi]
    public static float get_shortest_angle_distance(float a, float b) {
        float d = wrap_mod_float(a - b, (float) -Math.PI, (float) Math.PI);
        return d == (float) -Math.PI ? (float) Math.PI : d;
    }

    // distance from base to angle turning left (counter-clockwise) or right (clockwise), in [0, 2pi)
    public static float get_angle_distance_to_base(float angle, float base, boolean left) {
        float d = left ? base - angle : angle - base;
        return wrap_mod_float(d, 0.0f, (float) (2.0 * Math.PI));
    }

    // === numbers ===========================================================

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public static int color_lerp(int c1, int c2, float t) {
        int a = Math.round(lerp(Color.alpha(c1), Color.alpha(c2), t));
        int r = Math.round(lerp(Color.red(c1), Color.red(c2), t));
        int g = Math.round(lerp(Color.green(c1), Color.green(c2), t));
        int b = Math.round(lerp(Color.blue(c1), Color.blue(c2), t));
        return Color.argb(a, r, g, b);
    }

    // eases in and out: lingers near 0 and 1, passes 0.5 in the middle
    public static float make_sticky(float t) {
        t = clamp(t, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    // visibility of an element that switches in the middle of a transition: 1 at both ends, 0 at 0.5
    public static float crossfade(float t) {
        return Math.abs(1.0f - 2.0f * clamp(t, 0.0f, 1.0f));
    }

    // as crossfade, but the element stays hidden longer around the switch and comes back last
    public static float crossfade_last(float t) {
        float f = crossfade(t);
        return f * f;
    }

    // scale at which the bitmap is size_y of the bounds' height, but at most max_x of their width
    public static float fit_scale_y(float max_x, float size_y, Bitmap bm, Rect bounds) {
        float scale_y = size_y * bounds.height() / bm.getHeight();
        float scale_x = max_x * bounds.width() / bm.getWidth();
        return Math.min(scale_x, scale_y);
    }

    // scale at which the bitmap is as high as the bounds
    public static float get_scale_normalizer_y(Bitmap bm, Rect bounds) {
        return (float) bounds.height() / bm.getHeight();
    }

    // tap regions: three rows of five columns, numbered row by row (2 = top centre)
    public static int getTapIndex(float x, float y) {
        int col = clamp((int) (x * 5.0f), 0, 4);
        int row = clamp((int) (y * 3.0f), 0, 2);
        return row * 5 + col;
    }

    // === drawing ===========================================================

    // scratch objects of the drawing helpers, created on first use
    private static class Scratch {
        static final Matrix matrix = new Matrix();
        static final Matrix tilt = new Matrix();
        static final Camera camera = new Camera();
        static final RectF rect = new RectF();
    }

    public static void drawImage(Bitmap bm, Canvas canvas, int x, int y, float angle_deg, float scale, Paint paint) {
        if (bm == null)
            return;
        Scratch.matrix.reset();
        Scratch.matrix.postTranslate(-bm.getWidth() * 0.5f, -bm.getHeight() * 0.5f);
        Scratch.matrix.postScale(scale, scale);
        Scratch.matrix.postRotate(angle_deg);
        Scratch.matrix.postTranslate(x, y);
        canvas.drawBitmap(bm, Scratch.matrix, paint);
    }

    // rotates the bitmap in its own plane, then tilts that plane around the x and y axes
    public static void drawImage3D(Bitmap bm, Canvas canvas, int x, int y, float tilt_x_deg, float tilt_y_deg, float rotation_deg, float scale, Paint paint) {
        Scratch.camera.save();
        // far away camera: close to a parallel projection, matching draw_oval_3d
        Scratch.camera.setLocation(0.0f, 0.0f, -64.0f);
        Scratch.camera.rotateX(tilt_x_deg);
        Scratch.camera.rotateY(tilt_y_deg);
        Scratch.camera.getMatrix(Scratch.tilt);
        Scratch.camera.restore();

        Scratch.matrix.reset();
        Scratch.matrix.postTranslate(-bm.getWidth() * 0.5f, -bm.getHeight() * 0.5f);
        Scratch.matrix.postScale(scale, scale);
        Scratch.matrix.postRotate(rotation_deg);
        Scratch.matrix.postConcat(Scratch.tilt);
        Scratch.matrix.postTranslate(x, y);
        canvas.drawBitmap(bm, Scratch.matrix, paint);
    }

    private static void scaled_rect(Bitmap bm, Rect bounds, float x_nrm, float y_nrm, float scale_x, float scale_y, RectF out) {
        float cx = x_nrm * bounds.width();
        float cy = y_nrm * bounds.height();
        float hw = 0.5f * bm.getWidth() * scale_x;
        float hh = 0.5f * bm.getHeight() * scale_y;
        out.set(cx - hw, cy - hh, cx + hw, cy + hh);
    }

    // draws the bitmap scaled and centred at the fractions x_nrm, y_nrm of the bounds
    public static void draw_rect_image(Canvas canvas, Bitmap bm, Rect bounds, Paint paint, float x_nrm, float y_nrm, float scale_x, float scale_y) {
        scaled_rect(bm, bounds, x_nrm, y_nrm, scale_x, scale_y, Scratch.rect);
        canvas.drawBitmap(bm, null, Scratch.rect, paint);
    }

    // the frame of the rectangle that draw_rect_image fills
    public static void draw_rect_border(Canvas canvas, Bitmap bm, Rect bounds, Paint paint, float x_nrm, float y_nrm, float scale_x, float scale_y, float stroke_width) {
        scaled_rect(bm, bounds, x_nrm, y_nrm, scale_x, scale_y, Scratch.rect);
        Paint.Style old_style = paint.getStyle();
        float old_width = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke_width);
        canvas.drawRect(Scratch.rect, paint);
        paint.setStyle(old_style);
        paint.setStrokeWidth(old_width);
    }

    // a rounded rectangle (all callers pass square_bottom false)
    public static void drawRoundedRect(Canvas canvas, float left, float top, float right, float bottom, float rx, float ry, boolean square_bottom, Paint paint) {
        Scratch.rect.set(left, top, right, bottom);
        canvas.drawRoundRect(Scratch.rect, rx, ry, paint);
    }

    // a circle lying in a plane tilted by tilt_deg around the x axis
    public static void draw_oval_3d(Canvas canvas, float cx, float cy, float radius, float tilt_deg, Paint paint) {
        float radius_y = radius * (float) Math.cos(Math.toRadians(tilt_deg));
        Scratch.rect.set(cx - radius, cy - radius_y, cx + radius, cy + radius_y);
        canvas.drawOval(Scratch.rect, paint);
    }

    // === nested helpers ====================================================

    // lines of text rendered once into a bitmap, drawn centred, rotated, scaled and faded
    public static class BufferedText {
        private String[] lines = null;
        private float text_size, margin;
        private int color;
        private Typeface typeface;
        private boolean fake_bold;
        private Bitmap buffer = null;
        private final Paint draw_paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private int paint_alpha = 255;
        private final String[] single = new String[1];

        public void setText(String[] lines, Paint paint) {
            setTextInternal(lines, paint, 0.0f);
        }

        public void setTextSingle(String text, Paint paint) {
            single[0] = text;
            setTextInternal(single, paint, 0.0f);
        }

        // margin: room in pixels kept around the text in the buffer
        public void setTextInternal(String[] lines, Paint paint, float margin) {
            paint_alpha = paint.getAlpha();
            int opaque_color = paint.getColor() | 0xFF000000;
            if (buffer != null && Arrays.equals(lines, this.lines) && text_size == paint.getTextSize() && color == opaque_color
                    && typeface == paint.getTypeface() && fake_bold == paint.isFakeBoldText() && this.margin == margin)
                return;

            this.lines = lines.clone();
            text_size = paint.getTextSize();
            color = opaque_color;
            typeface = paint.getTypeface();
            fake_bold = paint.isFakeBoldText();
            this.margin = margin;

            Paint render_paint = new Paint(paint);
            render_paint.setColor(opaque_color);
            render_paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = render_paint.getFontMetrics();
            float line_height = fm.descent - fm.ascent;
            float max_width = 0.0f;
            for (String line : this.lines)
                max_width = Math.max(max_width, render_paint.measureText(line));

            int w = Math.max(1, (int) Math.ceil(max_width + 2.0f * margin) + 2);
            int h = Math.max(1, (int) Math.ceil(line_height * this.lines.length + 2.0f * margin) + 2);
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(buffer);
            float y = (h - line_height * this.lines.length) * 0.5f - fm.ascent;
            for (String line : this.lines) {
                c.drawText(line, w * 0.5f, y, render_paint);
                y += line_height;
            }
        }

        // draws the text centred at the fractions x, y of rect
        public void draw(Canvas canvas, Rect rect, float x, float y, float angle_deg, float scale, float alpha) {
            if (buffer == null || alpha <= 0.0f)
                return;
            draw_paint.setAlpha((int) (clamp(alpha, 0.0f, 1.0f) * paint_alpha));
            matrix.reset();
            matrix.postTranslate(-buffer.getWidth() * 0.5f, -buffer.getHeight() * 0.5f);
            matrix.postScale(scale, scale);
            matrix.postRotate(angle_deg);
            matrix.postTranslate(x * rect.width(), y * rect.height());
            canvas.drawBitmap(buffer, matrix, draw_paint);
        }
    }

    // exponential smoothing of a measured value with a time constant in seconds
    public static class ContinuousMeasurement {
        private float estimation;
        private final float time_constant;

        public ContinuousMeasurement(float initial, float time_constant) {
            this.estimation = initial;
            this.time_constant = time_constant;
        }

        public void AddMeasurement(float value, float dt_s) {
            float weight = time_constant <= 0.0f ? 1.0f : 1.0f - (float) Math.exp(-dt_s / time_constant);
            estimation += (value - estimation) * weight;
        }

        public float GetEstimation() {
            return estimation;
        }
    }

    // a span that sets the typeface, for a styled toast text
    public static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    public static class QR {
        // a QR code of text, size pixels wide or as wide as its modules need; null if it cannot be encoded
        public static Bitmap encodeAsBitmap(String text, int size, int colour, int background) {
            BitMatrix matrix;
            try {
                matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            } catch (WriterException e) {
                return null;
            }
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; ++y)
                for (int x = 0; x < w; ++x)
                    pixels[y * w + x] = matrix.get(x, y) ? colour : background;
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bm.setPixels(pixels, 0, w, 0, 0, w, h);
            return bm;
        }
    }
}
