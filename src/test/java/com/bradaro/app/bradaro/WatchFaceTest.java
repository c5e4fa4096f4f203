/*
 * Drives the watch face engine under the watch resources with native graphics. start() builds the
 * service, creates an engine and calls its onCreate, and run(n) advances the host so the engine
 * draws frames into its bitmap. Each test starts from a reset host. The first test places the main
 * file, and the second denies fine location before starting.
 */
package com.bradaro.app.bradaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.ViewGroup;

import net.calrozo.bradaro.projectweltweiser.BradaRoPhonePermissionActivity;
import net.calrozo.bradaro.projectweltweiser.MainActivityWatchApp;
import net.calrozo.bradaro.projectweltweiser.MainWatchFace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(WatchRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {

    @Before
    public void host() throws Exception {
        HostPart.new_device(false);
    }

    static CanvasWatchFaceService.Engine start() {
        // onCreate is called by hand with no surface holder, and HostPart.core(engine) is read
        // only after it.
        CanvasWatchFaceService.Engine engine = Robolectric.buildService(MainWatchFace.class).create().get().onCreateEngine();
        engine.onCreate(null);
        return engine;
    }

    // lets the watch face's frames run for n times 100 ms
    static void run(int n) {
        for (int i = 0; i < n; i++) {
            HostPart.sleep(50);
            HostPart.idle(100);
        }
    }

    // job 14: with the main file Core draws the watch face, a tap enhances, the web search opens in a task of its own,
    // hidden -> ambient, the time tick redraws; with the file cut short the watch app is opened instead
    @Test
    public void watch_face_runs_core_or_opens_the_app() throws Exception {
        HostPart.place_main_file(HostPart.DEFAULT_DATASET);
        CanvasWatchFaceService.Engine engine = start();
        Core core = HostPart.core(engine);
        // Facing pi puts the focus on Zürich Hauptbahnhof within five rounds. getBitmap stays null
        // until the first frame is drawn, hence the null check.
        HostPart.face((float) Math.PI);
        run(5);
        Bitmap screen = engine.getBitmap();
        assertNotNull(screen);
        assertEquals("Zürich Hauptbahnhof", HostPart.name(HostPart.focus(engine)));

        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, screen.getWidth() / 2, screen.getHeight() / 2, 0);
        assertEquals(UserInterface.ViewMode.ENHANCED, HostPart.ui(engine).current_view_mode);

        // the POI actions
        run(12);
        // After twelve more rounds the POI actions are ready. A tap at nine tenths of the width
        // and height opens their list, and item 1 is the web search.
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, screen.getWidth() * 9 / 10, screen.getHeight() * 9 / 10, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent search = shadowOf(HostPart.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The search is started from outside any activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK for the start to succeed.
        assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        engine.onVisibilityChanged(false);
        assertTrue(core.m_ambient);
        // The bitmap is painted red first, so the black corner pixel after onTimeTick proves that
        // the tick drew a new frame while ambient.
        screen.eraseColor(Color.RED);
        engine.onTimeTick();
        assertEquals(Color.BLACK, screen.getPixel(0, 0));

        HostPart.reset();
        // As in WatchAppTest, the shorter bundled data set makes the main file incomplete. Then no
        // Core is made and the watch app activity is started instead.
        Files.copy(HostPart.DEFAULT_DATASET.toPath(), HostPart.obb_file().toPath(), StandardCopyOption.REPLACE_EXISTING);
        engine = start();
        assertNull(HostPart.core(engine));
        assertEquals(MainActivityWatchApp.class.getName(), shadowOf(HostPart.app()).getNextStartedActivity().getComponent().getClassName());
    }

    // job 11, watch face: opens the permission screen, whose button asks and which closes once granted (not when denied)
    @Test
    public void watch_face_opens_permission_screen() throws Exception {
        // Fine location is denied before start, so the engine opens the permission screen from a
        // service, which needs FLAG_ACTIVITY_NEW_TASK.
        shadowOf(HostPart.app()).denyPermissions(PermissionTest.FINE);
        HostPart.place_main_file(HostPart.DEFAULT_DATASET);
        start();
        Intent intent = shadowOf(HostPart.app()).getNextStartedActivity();
        assertEquals(BradaRoPhonePermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        BradaRoPhonePermissionActivity screen = Robolectric.buildActivity(BradaRoPhonePermissionActivity.class, intent).setup().get();
        // Relies on the screen's layout order: the content view's first child is the layout, and
        // that layout's second child is the button that asks for the permission.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {PermissionTest.FINE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(screen.isFinishing());
        // The host grants location before the granted result is delivered, so the screen's own
        // permission check agrees with the result and the screen finishes.
        HostPart.grant_location();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
    }
}
