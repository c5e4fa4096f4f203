package com.bradaro.app.bradaro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextFormatter {

    public static final Typeface SERIF_TYPEFACE = Typeface.SERIF;

    // an anti-aliased paint for text centred on its x position
    public static Paint createTextPaint(int colour, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    public static class TextAndPaint {
        public Paint paint;
        public String[] lines;

        // draws the lines as a block centred at the fractions x_nrm, y_nrm of rect, with a centred paint
        public static void draw_centered(Canvas canvas, Rect rect, float x_nrm, float y_nrm, String[] lines, Paint paint) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            float line_height = fm.descent - fm.ascent;
            float cx = x_nrm * rect.width();
            float y = y_nrm * rect.height() - 0.5f * line_height * lines.length - fm.ascent;
            for (String line : lines) {
                canvas.drawText(line, cx, y, paint);
                y += line_height;
            }
        }
    }

    public static class FormatResult {
        public String text;
        public String metric;

        public FormatResult(String text, String metric) {
            this.text = text;
            this.metric = metric;
        }
    }

    // whole metres below a kilometre, kilometres with one decimal above, "0" for no distance
    public static void format_distance_m(FormatResult result, float metres) {
        long rounded = Math.round(metres);
        if (metres <= 0.0f) {
            result.text = "0";
            result.metric = "m";
        } else if (rounded < 1000) {
            result.text = Long.toString(rounded);
            result.metric = "m";
        } else {
            result.text = String.format(Locale.ROOT, "%.1f", metres / 1000.0f);
            result.metric = "km";
        }
    }

    // Word-wraps text into lines no wider than line_widths; one page is line_widths.length lines and
    // the next page repeats the widths. At most max_pages pages are formatted. The paint's text size is
    // kept within min_size..max_size (callers pass one size; size_step and the last flag are not used).
    public static TextAndPaint page_format_text(String text, Paint paint, int[] line_widths, int max_pages, float size_step, float min_size, float max_size, boolean shrink_to_fit) {
        paint.setTextSize(Misc.clamp(paint.getTextSize(), min_size, max_size));

        List<String> lines = new ArrayList<>();
        wrap_lines(text, paint, line_widths, max_pages * line_widths.length, lines);
        if (lines.isEmpty())
            lines.add("");

        TextAndPaint result = new TextAndPaint();
        result.paint = paint;
        result.lines = lines.toArray(new String[0]);
        return result;
    }

    // fills out with at most max_lines lines
    private static void wrap_lines(String text, Paint paint, int[] line_widths, int max_lines, List<String> out) {
        String[] paragraphs = text.replaceAll("\\s+$", "").split("\n", -1);
        for (String paragraph : paragraphs) {
            String line = "";
            for (String word : paragraph.trim().split("\\s+")) {
                while (!word.isEmpty()) {
                    float width = line_widths[out.size() % line_widths.length];
                    String candidate = line.isEmpty() ? word : line + " " + word;
                    if (paint.measureText(candidate) <= width) {
                        line = candidate;
                        break;
                    }
                    if (out.size() >= max_lines)
                        return;
                    if (!line.isEmpty()) {
                        out.add(line);
                        line = "";
                        continue;
                    }
                    // the word alone is wider than the line: break it
                    int n = 1;
                    while (n < word.length() && paint.measureText(word, 0, n + 1) <= width)
                        ++n;
                    out.add(word.substring(0, n));
                    word = word.substring(n);
                }
            }
            if (out.size() >= max_lines)
                return;
            out.add(line);
        }
    }
}
