package com.bradaro.app.bradaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

// Job 4: the article of the shown POI in pages, text size, intro page, links and language.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so the article takes several pages
public class ArticleViewTest {

    @Test
    public void article_pages_size_intro_links_language() throws Exception {
        HostPart.new_device(true);
        MainActivityPhoneApp app = HostPart.phone_at_start(180); // Zürich Hauptbahnhof, the longest text
        View view = HostPart.canvas_view(app);
        HostPart.enhance(view);
        HostPart.tap(view, 0.5f, 0.4f); // the POI: its article
        // Frames let the article view fade in and format its pages.
        HostPart.frames(view, 12);

        UI_DescriptionView article = HostPart.ui(app).ui_description_mode;
        assertTrue(article.is_active());
        assertEquals(0, article.page_offset);
        assertTrue(text(article).startsWith("Der Hauptbahnhof ist der grösste Bahnhof der Schweiz"));
        int pages = article.get_num_pages();
        assertTrue(pages > 1);

        // A tap on the right edge turns to the next page, a tap on the left edge to the previous
        // one.
        HostPart.tap(view, 0.9f, 0.5f);
        assertEquals(1, article.page_offset);
        HostPart.tap(view, 0.1f, 0.5f);
        assertEquals(0, article.page_offset);

        // text size: smaller down to 16, then larger; stored
        for (int i = 0; i < 3; i++)
            HostPart.tap(view, 0.1f, 0.9f);
        assertEquals(16f, Misc.article_text_size, 0);
        assertTrue(article.get_num_pages() < pages);
        HostPart.tap(view, 0.9f, 0.9f);
        // Read back with a default of 0, so a value that was never stored fails the check.
        assertEquals(18f, app.getSharedPreferences("bradaro", Context.MODE_PRIVATE).getFloat("article_text_size", 0), 0);

        // the article's language: de or en
        HostPart.tap(view, 0.5f, 0.95f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Three entries, and item 1 must be English, for the click below.
        assertEquals(3, dialog.getListView().getCount());
        assertEquals("English", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        assertEquals("en", Misc.preferred_language);
        assertEquals("en", app.getSharedPreferences("bradaro", Context.MODE_PRIVATE).getString("preferred_language", null));
        // Choosing a language reformats the open article in it.
        assertTrue(text(article).startsWith("Zurich's main station is the largest railway station in Switzerland"));

        // intro page: author, licence and a QR code of the article's address
        HostPart.tap(view, 0.1f, 0.5f);
        // Going back from page 0 opens the intro page, offset -1.
        assertEquals(-1, article.page_offset);
        List<String> texts = HostPart.drawn_texts(view);
        assertTrue(texts.contains("\uf03e by rundbligg SWITZERLAND"));
        assertTrue(texts.contains("\uf0e3 CC BY-SA 4.0"));
        assertTrue(texts.contains("\uf266 en.wikipedia.org?curid=910001"));
        // Decoding the QR bitmap shows it carries the same address as the drawn text.
        assertEquals("en.wikipedia.org?curid=910001", decode(article.qr));

        HostPart.tap(view, 0.5f, 0.3f);
        assertEquals("https://example.org/rundbligg/images/zurich-hauptbahnhof.png", shadowOf(app).getNextStartedActivity().getDataString());
        HostPart.tap(view, 0.5f, 0.6f);
        assertEquals("http://en.wikipedia.org/?curid=910001", shadowOf(app).getNextStartedActivity().getDataString());

        // out of the article, to the next POI and its article, back, and into the first one again while the view
        // still fades out: the whole text is formatted once it has faded in
        app.onBackPressed();
        app.onBackPressed();
        quick_tap(view, 0.9f, 0.5f);
        quick_tap(view, 0.5f, 0.4f);
        app.onBackPressed();
        quick_tap(view, 0.1f, 0.5f);
        quick_tap(view, 0.5f, 0.4f);
        HostPart.frames(view, 12);
        POI poi = article.m_target_poi;
        assertEquals("Zürich Hauptbahnhof", HostPart.name(poi));
        // Whitespace is dropped because the page layout breaks lines differently from the source
        // text.
        assertEquals(poi.get_full_text().replaceAll("\\s", ""), text(article).replaceAll("\\s", ""));

        // the texts of a POI whose data was let go are loaded again
        poi.unload();
        // Each getter has to reload after an unload, not only the first one called.
        assertTrue(poi.get_first_text().startsWith("Zurich's main station"));
        poi.unload();
        assertTrue(poi.get_full_text().startsWith("Zurich's main station"));
    }

    // a tap with no frames after it
    static void quick_tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp, so this counts as a tap, not a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * view.getWidth(), y * view.getHeight(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x * view.getWidth(), y * view.getHeight(), 0));
    }

    static String text(UI_DescriptionView article) {
        return String.join(" ", article.formatted_desc.lines);
    }

    static String decode(Bitmap qr) throws Exception {
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // The code is drawn light on dark, so it is inverted before decoding. PURE_BARCODE works
        // because the bitmap holds only the code.
        RGBLuminanceSource light_on_dark = new RGBLuminanceSource(w, h, pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(light_on_dark.invert())),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
