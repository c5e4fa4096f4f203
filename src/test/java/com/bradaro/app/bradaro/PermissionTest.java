package com.bradaro.app.bradaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.ViewGroup;

import net.calrozo.bradaro.projectweltweiser.BradaRoPhonePermissionActivity;
import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;
import net.calrozo.bradaro.projectweltweiser.MainWatchFace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Before
    public void host() throws Exception {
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
        assertTrue("a fix without the permission", before.m_sensor_data.is_location_old());
        assertEquals("Landesmuseum Zürich", HostPart.name(HostPart.focus(app)));

        HostPart.grant_location();
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        HostPart.idle(0);
        Core core = HostPart.core(app);
        assertNotSame(before, core);
        HostPart.fix(47.3898, 8.5155); // 2 km west-north-west, facing north
        HostPart.frames(HostPart.canvas_view(app), 5);
        assertFalse(core.m_sensor_data.is_location_old());
        assertEquals("Katzensee", HostPart.name(HostPart.focus(app)));
    }

    // job 11, watch face: opens the permission screen, whose button asks and which closes once granted (not when denied)
    @Test
    public void watch_face_opens_permission_screen() {
        MainWatchFace service = Robolectric.buildService(MainWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        Intent intent = shadowOf(HostPart.app()).getNextStartedActivity();
        assertEquals(BradaRoPhonePermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        BradaRoPhonePermissionActivity screen = Robolectric.buildActivity(BradaRoPhonePermissionActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {FINE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(screen.isFinishing());
        HostPart.grant_location();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
    }
}
