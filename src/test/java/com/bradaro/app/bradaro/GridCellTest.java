/*
 * Writes a small data file with DataFileWriter, then checks through GridManager and its cell that
 * nearest-POI lookup, language filtering, POI texts and images and the search tree read back what
 * was written. The language switches and the preferred language are static Misc state, so setUp
 * and tearDown reset them around each test.
 */
package com.bradaro.app.bradaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GridCellTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    GridManager gm;

    @Before
    public void setUp() throws Exception {
        DataFileWriter w = new DataFileWriter();
        // POI indices follow the order of adding: 101 is 0, 102 is 1, 103 is 2 and 104 is 3, as
        // read_POI_text, read_POI_image and the search entries use them.
        w.add_poi(101, 47.3700f, 8.5440f, 900, DataFileWriter.png(40, 30, 0xff0000), "Anna", "CC BY-SA 4.0", "https://i/101",
                "de", "Grossmuenster", "Kirche.", " Mehr.", "en", "Grossmuenster", "Church.", " More.");
        // 102 has only a de text, so turning de off hides it, while 104 has de and en and stays.
        w.add_poi(102, 47.3699f, 8.5410f, 500, null, "", "", "", "de", "Fraumuenster", "", "");
        w.add_poi(103, 47.3497f, 8.4875f, 300, null, "", "", "", "en", "Uetliberg", "", "");
        w.add_poi(104, 47.3493f, 8.4912f, 200, null, "", "", "", "de", "Uetlibergturm", "", "", "en", "Uetlibergturm", "", "");
        w.add_city("Zurich", 47.3769f, 8.5417f, 420000);
        w.add_city("Winterthur", 47.4988f, 8.7237f, 115000);
        File f = tmp.newFile("data.blob");
        w.write(f);
        Misc.main_data_file = f;
        Arrays.fill(Misc.get_lang_bools(), true);
        gm = new GridManager(RuntimeEnvironment.getApplication(), new Res());
    }

    @After
    public void tearDown() {
        Arrays.fill(Misc.get_lang_bools(), true);
        Misc.preferred_language = "";
    }

    /**
     * This relies on get_lang_bools being indexed like get_available_languages.
     */
    static void disable(String code) {
        Misc.get_lang_bools()[Arrays.asList(Misc.get_available_languages()).indexOf(code)] = false;
    }

    long[] closest_ids() {
        POI[] pois = new POI[10];
        // The query point is 101's own position, so 101 comes first; 10 slots are more than the
        // four POIs.
        int n = gm.GetClosest(new float[] {47.3700f, 8.5440f}, pois);
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) ids[i] = pois[i].page_id();
        return ids;
    }

    @Test
    public void closest_pois_and_city() {
        assertArrayEquals(new long[] {101, 102, 104, 103}, closest_ids());
        disable("de");
        assertArrayEquals(new long[] {101, 104, 103}, closest_ids());

        // 47.49, 8.70 lies about 0.025 degrees from Winterthur and more than 0.1 from Zurich.
        GridCell.City city = gm.get_closest_city(47.49f, 8.70f);
        assertEquals("Winterthur", city.name);
        assertEquals(115000, city.population);
    }

    @Test
    public void poi_text_and_image() {
        Misc.preferred_language = "en";
        POIData d = gm.cell.read_POI_text(0, false);
        assertEquals("en", d.source_dump_2letters);
        assertEquals("Grossmuenster", d.page_name);
        assertEquals(2, d.available_languages.size());
        // First and rest are stored as separate gzip texts, and the rest keeps its leading space,
        // which gives "Church. More.".
        assertEquals("Church. More.", new String(GridCell.decompress(d.page_text_first_compressed))
                + new String(GridCell.decompress(d.page_text_rest_compressed)));
        assertEquals("CC BY-SA 4.0", d.license);
        assertEquals("Anna", d.author);
        assertEquals("https://i/101", d.img_source_address);

        disable("en");
        d = gm.cell.read_POI_text(0, false);
        assertEquals("de", d.source_dump_2letters);
        // Only enabled languages are listed, so with en off one remains.
        assertEquals(1, d.available_languages.size());
        assertEquals("Kirche.", new String(GridCell.decompress(d.page_text_first_compressed)));

        Bitmap bm = gm.cell.read_POI_image(0, false);
        assertEquals(40, bm.getWidth());
        assertEquals(30, bm.getHeight());
        // POI 102 had no image, so it carries the default 160 x 100 PNG.
        assertEquals(160, gm.cell.read_POI_image(1, false).getWidth());
    }

    @Test
    public void search_nodes() {
        GridCell.SearchNode root = gm.load_search_node(0);
        assertEquals("", root.common_prefix);
        // Root entries are sorted by next char: F (Fraumuenster), G (Grossmuenster) and U (the
        // Uetliberg group).
        assertEquals(3, root.entries.length);
        assertEquals("F", root.entries[0].next_char);
        assertTrue(root.entries[0].is_leaf);
        assertEquals(102, root.entries[0].page_id);
        GridCell.ListEntry u = root.entries[2];
        assertTrue(!u.is_leaf);
        // The U group holds two POIs, so it is not a leaf; Uetliberg (index 2, 300 accesses) beats
        // Uetlibergturm (200), and both share 9 chars.
        assertEquals(2, u.most_popular[0]);
        assertEquals("Uetliberg", u.to_postfix);
        assertEquals(9, u.actual_common_prefix_next);

        GridCell.SearchNode child = gm.load_search_node(u.target_idx);
        assertEquals("Uetliberg", child.common_prefix);
        assertEquals(2, child.entries.length);
        // The "#2" key of the name that ends at Uetliberg sorts before "t", so the empty rest
        // comes first.
        assertEquals("", child.entries[0].from_postfix);
        GridCell.ListEntry e = child.entries[1];
        assertTrue(e.is_leaf);
        assertEquals("turm", e.from_postfix);
        assertEquals(3, e.target_idx);
        assertEquals(104, e.page_id);
        assertEquals(47.3493f, e.lat, 1e-6f);
    }
}
