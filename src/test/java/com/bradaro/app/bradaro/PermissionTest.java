/*
 * Starts the phone app on a device without the fine location permission and checks that it asks
 * for it and ignores fixes until then. After a granted answer, the app runs with a new Core that
 * takes fixes.
 */
package com.bradaro.app.bradaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Before
    public void host() throws Exception {
        // Like new_device but without grant_location, so the app starts without the permission.
        HostPart.reset();
        HostPart.add_rotation_sensor();
        HostPart.place_main_file(HostPart.DEFAULT_DATASET);
    }

    // job 11, phone: asked for; the answer starts the app again, and location fixes arrive from then on
    @Test
    public void phone_app_asks_and_uses_location_once_granted() {
        MainActivityPhoneApp app = HostPart.start_phone();
        PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertArrayEquals(new String[] {FINE}, request.requestedPermissions);
        Core before = HostPart.core(app);
        HostPart.fix(47.3898, 8.5155);
        HostPart.frames(HostPart.canvas_view(app), 3);
        // The fix does not reach the first Core, so its location stays old and the focus stays the
        // one chosen at the start location.
        assertTrue("a fix without the permission", before.m_sensor_data.is_location_old());
        assertEquals("Landesmuseum Zürich", HostPart.name(HostPart.focus(app)));

        // The permission is granted before the result is delivered, as on a device where the user
        // accepted.
        HostPart.grant_location();
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the work the answer posted, so the app has rebuilt its Core before it is read.
        HostPart.idle(0);
        Core core = HostPart.core(app);
        assertNotSame(before, core);
        HostPart.fix(47.3898, 8.5155); // 2 km west-north-west, facing north
        HostPart.frames(HostPart.canvas_view(app), 5);
        assertFalse(core.m_sensor_data.is_location_old());
        // At the new fix, north points at a different POI than at the start location.
        assertEquals("Katzensee", HostPart.name(HostPart.focus(app)));
    }
}
