/*
 * Robolectric tests of the phone app on a fresh device with the main data file. They cover which
 * POI is focused for a given bearing and fix, and how fixes are taken, held back or refused. They
 * also cover browsing the enhanced view with taps and swipes, the back-button sequence that quits,
 * and the switch to the ambient screen on pause. Location fixes and rotation events go through
 * HostPart, and frames are run between steps so the focus and animations can follow.
 */
package com.bradaro.app.bradaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.rundbligg.switzerland.R;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {
    /**
     * The start location from Config; the app shows it before any fix and falls back to it.
     */
    static final double LAT = Config.init_cur_lat_lng[0], LNG = Config.init_cur_lat_lng[1];

    MainActivityPhoneApp app;
    View view;

    @Before
    public void host() throws Exception {
        HostPart.new_device(true);
    }

    private void start() {
        // Starts at the start location facing north, after ten frames.
        app = HostPart.phone_at_start(0);
        view = HostPart.canvas_view(app);
    }

    /**
     * Sends one rotation event, then runs five frames so the focus can follow, and returns the
     * focused POI's name.
     */
    private String turn_to(double degrees) {
        HostPart.face((float) Math.toRadians(degrees));
        HostPart.frames(view, 5);
        return HostPart.name(HostPart.focus(app));
    }

    @Test
    public void phone_start_shows_the_poi_in_the_facing_direction() {
        start();
        assertEquals("ETH Zürich", turn_to(120));

        POI poi = HostPart.focus(app);
        // distance_m must be within 2 m of 645.
        assertEquals(645, poi.distance_m, 2);
        assertEquals("Zürich", HostPart.ui(app).focus_poi_closest_city.name);
        // Width × 100 / height in integer arithmetic: an image of 1.6:1 gives 160.
        assertEquals(160, poi.get_image(false).getWidth() * 100 / poi.get_image(false).getHeight());
        assertTrue(poi.get_preview_text().lines[0].startsWith("Die ETH"));
        // With the main data file in place, the fallback data is not used.
        assertFalse(Misc.default_fallback_app_started);
    }

    @Test
    public void location_and_direction() {
        // Started without a fix, so the sensors hold the start location, marked old.
        app = HostPart.start_phone();
        view = HostPart.canvas_view(app);
        SensorData sensors = HostPart.ui(app).m_sensor_data;
        HostPart.frames(view, 2);
        assertTrue(sensors.is_location_old());
        // get_cur_latlng holds floats, so the double start latitude is cast for an exact
        // comparison.
        assertEquals((float) LAT, sensors.get_cur_latlng()[0], 0);

        // fix idles the main looper itself, so the new location is applied with no frames in
        // between.
        HostPart.fix(LAT, LNG);
        assertFalse(sensors.is_location_old());
        assertEquals("Landesmuseum Zürich", turn_to(0));
        assertEquals("Zürich Hauptbahnhof", turn_to(180));

        // below the Uetliberg tower: the POIs are sorted anew around the fix
        HostPart.fix(47.3495, 8.4915);
        HostPart.frames(view, 5);
        assertEquals("Türlersee", HostPart.name(HostPart.focus(app)));
        // distance_m must be within 2 m of 8636.
        assertEquals(8636, HostPart.focus(app).distance_m, 2);

        // while the enhanced view is open the fix waits, and is applied when it closes
        HostPart.tap(view, 0.5f, 0.5f);
        HostPart.fix(LAT, LNG);
        // The Uetliberg fix is still in use.
        assertEquals(47.3495f, sensors.get_cur_latlng()[0], 1e-4);
        app.onBackPressed();
        // Back closes the enhanced view, and the held fix is applied then.
        assertEquals((float) LAT, sensors.get_cur_latlng()[0], 0);

        // more than 100 km from every POI: back to the start location, with a notice
        HostPart.fix(46.2044, 6.1432);
        HostPart.frames(view, 2);
        // The fix is replaced by the start location exactly.
        assertArrayEquals(new float[] {(float) LAT, (float) LNG}, sensors.get_cur_latlng(), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("too far away"));

        // the next start takes the device's last known fix, three hours old: there, but old
        Location last_known = new Location(LocationManager.GPS_PROVIDER);
        last_known.setLatitude(47.3495);
        last_known.setLongitude(8.4915);
        last_known.setTime(System.currentTimeMillis() - 3 * 60 * 60 * 1000);
        shadowOf((LocationManager) HostPart.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last_known);
        // A new activity, with no fresh fix yet, takes the device's last known location.
        sensors = HostPart.ui(HostPart.start_phone()).m_sensor_data;
        assertEquals(47.3495f, sensors.get_cur_latlng()[0], 1e-4);
        assertTrue(sensors.is_location_old());
    }

    @Test
    public void browse_and_quit() {
        start();
        assertEquals("Letten", turn_to(300));

        HostPart.tap(view, 0.5f, 0.5f);
        assertEquals(UserInterface.ViewMode.ENHANCED, HostPart.ui(app).current_view_mode);
        // The frames let the opening transition finish before the taps below.
        HostPart.frames(view, 10);
        // A tap at the right edge steps to the next POI.
        HostPart.tap(view, 0.9f, 0.5f);
        assertEquals("Landesmuseum Zürich", HostPart.name(HostPart.focus(app)));
        // a finger that trembles a little still taps
        HostPart.touch(view, 0.9f, 0.5f, 0.92f, 0.51f, 100);
        // The finger moved 0.02 of the width and 0.01 of the height in 100 ms, which still counts
        // as a tap.
        assertEquals("Zoo Zürich", HostPart.name(HostPart.focus(app)));
        // A tap at the left edge steps back.
        HostPart.tap(view, 0.1f, 0.5f);
        assertEquals("Landesmuseum Zürich", HostPart.name(HostPart.focus(app)));
        // a swipe to the right goes back, a short slow one goes nowhere
        HostPart.touch(view, 0.3f, 0.5f, 0.8f, 0.5f, 100);
        // Half the width in 100 ms counts as a swipe.
        assertEquals("Letten", HostPart.name(HostPart.focus(app)));
        // A tenth of the width over one second is neither a tap nor a swipe.
        HostPart.touch(view, 0.5f, 0.5f, 0.6f, 0.5f, 1000);
        assertEquals("Letten", HostPart.name(HostPart.focus(app)));

        // The order matters: the first back leaves the enhanced view, the second only warns, and
        // the third finishes the activity.
        app.onBackPressed();
        assertEquals(UserInterface.ViewMode.MINIMAL, HostPart.ui(app).current_view_mode);
        app.onBackPressed();
        assertEquals(app.getString(R.string.quit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void pause_draws_the_ambient_screen_and_resume_the_pois() {
        // Built straight from an explicit intent, skipping the splash screen.
        ActivityController<MainActivityPhoneApp> controller = Robolectric.buildActivity(MainActivityPhoneApp.class,
                new Intent(HostPart.app(), MainActivityPhoneApp.class)).setup();
        app = controller.get();
        view = HostPart.canvas_view(app);
        HostPart.fix(LAT, LNG);
        HostPart.frames(view, 3);

        // On pause the core draws the ambient screen, with the logo text drawn straight onto the
        // canvas, and schedules no frame.
        controller.pause();
        assertTrue(HostPart.core(app).m_ambient);
        assertFalse(HostPart.core(app).m_frame_pending);
        assertTrue(HostPart.drawn_texts(view).contains(Config.APP_LOGO_NAME));

        // On resume frames are scheduled again, and after three of them the POI view has replaced
        // the logo.
        controller.resume();
        assertTrue(HostPart.core(app).m_frame_pending);
        HostPart.frames(view, 3);
        assertFalse(HostPart.drawn_texts(view).contains(Config.APP_LOGO_NAME));
        assertNotNull(HostPart.focus(app));
    }
}
