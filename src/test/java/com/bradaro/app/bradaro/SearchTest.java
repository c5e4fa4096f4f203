package com.bradaro.app.bradaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Job 5: the prefix tree of POI names; choosing a name jumps the view to its place.
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static String selected(UI_Search search) {
        UI_Search.StackEntry top = search.stack.getLast();
        GridCell.ListEntry e = top.node.entries[top.selected_entry];
        return top.total_prefix + (e.is_leaf ? e.from_postfix : e.to_postfix);
    }

    @Test
    public void search_steps_levels_and_jumps() throws Exception {
        HostPart.new_device(true);
        MainActivityPhoneApp app = HostPart.phone_at_start(0);
        View view = HostPart.canvas_view(app);
        UserInterface ui = HostPart.ui(app);
        UI_Search search = ui.ui_search;

        HostPart.tap(view, 0.5f, 0.1f); // the top of the minimal view: search
        assertTrue(search.accepts_input());
        assertEquals("Aéroport de Zurich", selected(search));
        HostPart.tap(view, 0.8f, 0.7f);
        assertEquals("Bahnhofstrasse", selected(search));
        for (int i = 0; i < 3; i++)
            HostPart.tap(view, 0.2f, 0.7f); // left, past the first entry to the last ones
        assertEquals("Z", selected(search));

        HostPart.tap(view, 0.5f, 0.7f); // one level down, at the most popular name
        assertEquals(2, search.stack.size());
        assertEquals("Zürich", selected(search));
        app.onBackPressed(); // up again
        assertEquals(1, search.stack.size());
        assertTrue(search.accepts_input());
        app.onBackPressed(); // leaves
        HostPart.frames(view, 12);
        assertFalse(search.is_active());
        assertEquals(UserInterface.ViewMode.MINIMAL, ui.current_view_mode);
        assertFalse(ui.m_sensor_data.is_location_forced());

        // a leaf: Zürichsee
        HostPart.tap(view, 0.5f, 0.1f);
        HostPart.tap(view, 0.5f, 0.7f);
        HostPart.tap(view, 0.5f, 0.7f);
        HostPart.tap(view, 0.8f, 0.7f);
        assertEquals("Zürichsee", selected(search));
        HostPart.tap(view, 0.5f, 0.7f);
        HostPart.frames(view, 12);
        assertFalse(search.is_active());
        assertTrue(ui.m_sensor_data.is_location_forced());
        assertArrayEquals(new float[] {47.345f, 8.555f}, ui.m_sensor_data.get_cur_latlng(), 1e-5f);
        assertEquals("Zürichsee", HostPart.name(HostPart.focus(app)));

        // the shown POI of the selected entry: Zürich Hauptbahnhof
        HostPart.tap(view, 0.5f, 0.05f); // the top of the enhanced view
        HostPart.tap(view, 0.2f, 0.7f);
        assertEquals("Zürich Hauptbahnhof", selected(search));
        HostPart.tap(view, 0.5f, 0.3f);
        HostPart.frames(view, 12);
        assertArrayEquals(new float[] {47.3779f, 8.54025f}, ui.m_sensor_data.get_cur_latlng(), 1e-5f);
        assertEquals("Zürich Hauptbahnhof", HostPart.name(HostPart.focus(app)));
        assertEquals(0, HostPart.focus(app).distance_m, 1);
    }
}
