/*
 * Unit tests of Misc's geometry on the plain JVM, without Robolectric: compass bearings and the
 * sectors they fall in, great-circle distances in metres, and the wrapping and differences of
 * angles in radians.
 */
package com.bradaro.app.bradaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiscTest {
    /**
     * EPS is the tolerance in radians, and in metres for the zero distance.
     */
    static final float PI = (float) Math.PI, TWO_PI = 2.0f * PI, EPS = 1e-4f;
    static final float LAT = 47.3769f, LNG = 8.5417f;

    @Test
    public void bearings_are_compass_bearings_and_sectors_agree_with_the_view() {
        // Steps of 0.01 degree due north, east, south and west of the reference give 0, π/2, π and
        // 3π/2: bearings run clockwise from north.
        assertEquals(0.0f, Misc.get_angle(LAT, LNG, LAT + 0.01f, LNG), EPS);
        assertEquals(PI / 2, Misc.get_angle(LAT, LNG, LAT, LNG + 0.01f), 1e-3f);
        assertEquals(PI, Misc.get_angle(LAT, LNG, LAT - 0.01f, LNG), EPS);
        assertEquals(3 * PI / 2, Misc.get_angle(LAT, LNG, LAT, LNG - 0.01f), 1e-3f);

        // points on a ring around the centre, every 5 degrees: sector i is centred on bearing i * 2pi / n
        int n = SectoredPOIView.NUM_MAX_SECTORS;
        // Only align_to_sectors is used, so the outer view is built with a null argument.
        SectoredPOIView.PoiListView view = new SectoredPOIView(null).new PoiListView();
        for (int deg = 0; deg < 360; deg += 5) {
            double b = Math.toRadians(deg + 0.5);
            float lat2 = LAT + 0.01f * (float) Math.cos(b);
            // The longitude step is divided by cos(lat) so the point lies about 0.01 degree of arc
            // along bearing b; at b = 90° this gives LNG + 0.0148.
            float lng2 = LNG + 0.01f * (float) Math.sin(b) / (float) Math.cos(Math.toRadians(LAT));
            float bearing = Misc.get_angle(LAT, LNG, lat2, lng2);
            assertTrue(bearing >= 0.0f && bearing < TWO_PI);
            int sector = Misc.get_sector(LAT, LNG, lat2, lng2, n);
            // get_sector's index times 2π/n must equal the bearing as the view snaps it, so both
            // put a POI in the same sector.
            assertEquals("bearing " + deg, view.align_to_sectors(bearing), sector * TWO_PI / n, EPS);
        }
        // A point just west of north has a bearing just below 2π and must still land in sector 0,
        // which straddles north.
        assertEquals(0, Misc.get_sector(LAT, LNG, LAT + 0.01f, LNG - 0.001f, n));
    }

    @Test
    public void great_circle_distance_in_metres() {
        // 111195 m per degree of latitude is 6371 km × π/180.
        assertEquals(111195.0f, Misc.getDistance_m(47.0f, 8.0f, 48.0f, 8.0f), 2.0f);
        // Along a parallel a degree shrinks by cos(lat): about 111195 × 0.682 = 75835 m at 47°.
        assertEquals(111195.0f * (float) Math.cos(Math.toRadians(47.0)), Misc.getDistance_m(47.0f, 8.0f, 47.0f, 9.0f), 20.0f);
        assertEquals(0.0f, Misc.getDistance_m(LAT, LNG, LAT, LNG), EPS);
    }

    @Test
    public void angles_wrap_across_zero() {
        assertEquals(TWO_PI - 0.1f, Misc.wrap_mod_float(-0.1f, 0.0f, TWO_PI), EPS);
        assertEquals(0.1f, Misc.wrap_mod_float(TWO_PI + 0.1f, 0.0f, TWO_PI), EPS);
        // The upper bound is excluded: 2π wraps to 0.
        assertEquals(0.0f, Misc.wrap_mod_float(TWO_PI, 0.0f, TWO_PI), EPS);
        // In float, 1.0 + (−1e-9) rounds to 1.0, so the result must not land on the upper bound.
        assertTrue(Misc.wrap_mod_float(-1e-9f, 0.0f, 1.0f) < 1.0f);

        float a = 0.1f, b = TWO_PI - 0.1f;
        // The signed difference is first minus second, wrapped: 0.1 − (2π − 0.1) wraps to +0.2,
        // and a half turn gives +π.
        assertEquals(0.2f, Misc.get_shortest_angle_distance(a, b), EPS);
        assertEquals(-0.2f, Misc.get_shortest_angle_distance(b, a), EPS);
        assertEquals(PI, Misc.get_shortest_angle_distance(PI, 0.0f), EPS);

        // from base b (just left of north) to a (just right of north): 0.2 turning right, the rest turning left
        assertEquals(0.2f, Misc.get_angle_distance_to_base(a, b, false), EPS);
        assertEquals(TWO_PI - 0.2f, Misc.get_angle_distance_to_base(a, b, true), EPS);
        // From base a to b, turning left is the short way, 0.2.
        assertEquals(0.2f, Misc.get_angle_distance_to_base(b, a, true), EPS);
    }
}
