/*
 * Drives the two dialog menus of the enhanced view by tapping the canvas and clicking items of the
 * latest alert dialog, then checks what they change. For the languages these are the filter in
 * Misc, the POI list and focus name, the stored preference and its reload on a new start. For the
 * POI actions these are the intents started, or a toast when none can be. Each test builds a fresh
 * device with the main data file, starts the phone app facing north and enters the enhanced view,
 * so both begin with the same focused POI.
 */
package com.bradaro.app.bradaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TreeSet;

// Jobs 6 and 7: the settings menu (languages) and the POI actions menu of the enhanced view.
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    // the phone app in the enhanced view at the start location, facing the Landesmuseum
    static MainActivityPhoneApp enhanced_view() throws Exception {
        // new_device(true) clears the app's statics and deletes old data files first, so no
        // setting from an earlier test in the same sandbox carries over.
        HostPart.new_device(true);
        MainActivityPhoneApp app = HostPart.phone_at_start(0);
        HostPart.enhance(HostPart.canvas_view(app));
        return app;
    }

    /**
     * Clicks the most recently shown dialog, so one helper serves the settings list and then the
     * languages list it opens.
     */
    static void click(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void languages_filter_stored_and_loaded() throws Exception {
        MainActivityPhoneApp app = enhanced_view();
        HostPart.tap(HostPart.canvas_view(app), 0.1f, 0.9f); // settings
        click(0); // languages: de, fr, it, rm, en
        // Turns off de, fr, it and rm in that order; once one language is left, that one (en)
        // becomes the preferred language.
        for (int i : new int[] {0, 1, 2, 3})
            click(i);
        assertEquals("en", Misc.preferred_language); // the single one left
        click(4); // none left: all come back
        assertArrayEquals(new boolean[] {true, true, true, true, true}, Misc.get_lang_bools());
        assertEquals("", Misc.preferred_language);

        // This time de, en, it and rm go off, leaving only fr, so the focused POI is named by its
        // French text.
        for (int i : new int[] {0, 4, 2, 3})
            click(i);
        assertEquals("fr", Misc.preferred_language);
        assertEquals("Musée national suisse", HostPart.name(HostPart.focus(app)));
        // TreeSet sorts the ids, so the string compared does not depend on the order the view
        // keeps them in.
        TreeSet<Long> ids = new TreeSet<>();
        for (POI poi : HostPart.ui(app).m_sectored_poi_view.get_all_pois())
            ids.add(poi.page_id());
        assertEquals("[910002, 910005, 910006, 910008, 910011, 910017, 910021]", ids.toString()); // the POIs with French texts
        SharedPreferences prefs = app.getSharedPreferences("bradaro", Context.MODE_PRIVATE);
        // One character per language in dialog order de, fr, it, rm, en, with 1 for kept: only fr
        // kept gives "01000".
        assertEquals("01000", prefs.getString("languages", null));

        // the next start loads them
        Misc.preferred_language = "";
        Arrays.fill(Misc.get_lang_bools(), true);
        HostPart.start_phone();
        assertArrayEquals(new boolean[] {false, true, false, false, false}, Misc.get_lang_bools());
        assertEquals("fr", Misc.preferred_language);
    }

    @Test
    public void poi_actions() throws Exception {
        MainActivityPhoneApp app = enhanced_view();
        // The lower right corner of the enhanced view opens the POI actions.
        HostPart.tap(HostPart.canvas_view(app), 0.9f, 0.9f); // actions
        click(0); // routing, with no map app
        assertNull(shadowOf(app).getNextStartedActivity());

        // A made-up activity that answers ACTION_VIEW intents with a geo URI; once registered, the
        // routing action resolves and starts it.
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Map");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        pm.addIntentFilterForActivity(maps, geo);
        click(0);
        // The geo URI carries the POI's coordinates twice, the second time followed by its name in
        // brackets as a label.
        assertEquals("geo:47.3796,8.5408?q=47.3796,8.5408(Landesmuseum Zürich)", shadowOf(app).getNextStartedActivity().getDataString());
        click(1);
        // The name is form-encoded: the space becomes + and ü its UTF-8 bytes %C3%BC.
        assertEquals("https://www.tripadvisor.de/Search?q=Landesmuseum+Z%C3%BCrich", shadowOf(app).getNextStartedActivity().getDataString());
        click(2);
        // curid is the POI's page id, the same 910002 found in the French list above.
        assertEquals("https://de.wikipedia.org/?curid=910002", shadowOf(app).getNextStartedActivity().getDataString());
        click(3);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Landesmuseum Zürich", search.getStringExtra(SearchManager.QUERY));
        click(4);
        // The geocode value is "lat,lng,0.1km" with ':' encoded as %3A and ',' as %2C.
        assertEquals("https://twitter.com/search?q=geocode%3A47.3796%2C8.5408%2C0.1km&result_type=popular", shadowOf(app).getNextStartedActivity().getDataString());

        // no browser
        shadowOf(HostPart.app()).checkActivities(true);
        click(2);
        assertEquals("Could not launch action.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
