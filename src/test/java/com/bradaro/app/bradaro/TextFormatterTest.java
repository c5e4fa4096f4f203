/*
 * Checks how TextFormatter pages text and formats distances under Robolectric. The expected line
 * breaks come from the same Paint the formatter is given, so they follow from real text metrics
 * and not from fixed pixel counts.
 */
package com.bradaro.app.bradaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextFormatterTest {

    /**
     * Joins n copies of word with single spaces and no space at either end. For example,
     * repeat("aaaa", 3) gives "aaaa aaaa aaaa", and n of 0 gives an empty string.
     */
    static String repeat(String word, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "" : " ").append(word);
        return sb.toString();
    }

    @Test
    public void pages_repeat_the_line_widths_and_are_bounded() {
        Paint paint = TextFormatter.createTextPaint(0xFFFFFFFF, 20);
        // Both widths are rounded up, so the measured text fits exactly: wide takes three words
        // and narrow takes one.
        int wide = (int) Math.ceil(paint.measureText("aaaa aaaa aaaa")), narrow = (int) Math.ceil(paint.measureText("aaaa"));
        int[] widths = {wide, narrow};
        String text = repeat("aaaa", 12);

        TextFormatter.TextAndPaint all = TextFormatter.page_format_text(text, paint, widths, 1000, 0.5f, 24, 24, false);
        assertEquals(24.0f, all.paint.getTextSize(), 0.0f);
        // 3 + 1 words per page, three pages
        assertEquals(6, all.lines.length);
        for (int i = 0; i < all.lines.length; i++)
            assertEquals(i % 2 == 0 ? "aaaa aaaa aaaa" : "aaaa", all.lines[i]);

        // Lowering that argument from 1000 to 1 bounds the result to one page, which is only the
        // wide line and the narrow line.
        TextFormatter.TextAndPaint first_page = TextFormatter.page_format_text(text, paint, widths, 1, 0.5f, 24, 24, false);
        assertEquals(2, first_page.lines.length);
    }

    @Test
    public void wraps_words_breaks_long_ones_and_keeps_newlines() {
        Paint paint = TextFormatter.createTextPaint(0xFFFFFFFF, 20);
        // The cast truncates, so the width is at most that of ten letters. The 34-letter word must
        // then be split, and 34 / 10 is 3 in integer division, so the last assertion needs at
        // least four lines.
        int width = (int) paint.measureText("abcdefghij");
        String long_word = "Donaudampfschifffahrtsgesellschaft";
        String text = "Ein Schiff der " + long_word + " fuhr.\nNeuer Absatz hier";

        String[] lines = TextFormatter.page_format_text(text, paint, new int[] {width, width, width}, 1000, 0.5f, 20, 20, false).lines;
        StringBuilder joined = new StringBuilder();
        boolean paragraph_starts_line = false;
        for (String line : lines) {
            assertTrue("too wide: " + line, paint.measureText(line) <= width);
            joined.append(line);
            // The newline must start a fresh line that begins with the next paragraph's first
            // word.
            paragraph_starts_line |= line.startsWith("Neuer");
        }
        // Whitespace is removed from both sides before comparing, so the check proves that no
        // letter was lost or added, whatever spaces the wrapping adds or drops.
        assertEquals(text.replaceAll("\\s", ""), joined.toString().replaceAll("\\s", ""));
        assertTrue(paragraph_starts_line);
        assertTrue(lines.length > long_word.length() / 10);
    }

    @Test
    public void distances_in_metres_and_kilometres() {
        // format_distance_m fills the result in place: text gets the number and metric the unit,
        // and the same object is reused across the three calls.
        TextFormatter.FormatResult r = new TextFormatter.FormatResult("", "");
        TextFormatter.format_distance_m(r, 350.2f);
        assertEquals("350 m", r.text + " " + r.metric);
        TextFormatter.format_distance_m(r, 1449.0f);
        // 1449 m gives 1.4 km with one decimal. The comma is turned into a point so the check also
        // passes in locales that write a decimal comma.
        assertEquals("1.4 km", r.text.replace(",", ".") + " " + r.metric);
        TextFormatter.format_distance_m(r, 0.0f);
        assertEquals("0", r.text);
    }
}
