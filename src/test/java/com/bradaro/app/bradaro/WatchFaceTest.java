package com.bradaro.app.bradaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.wearable.watchface.CanvasWatchFaceService;

import net.calrozo.bradaro.projectweltweiser.MainWatchFace;
import net.calrozo.bradaro.projectweltweiser.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {

    @Before
    public void host() throws Exception {
        HostPart.new_device(false);
    }

    static CanvasWatchFaceService.Engine start() {
        CanvasWatchFaceService.Engine engine = Robolectric.buildService(MainWatchFace.class).create().get().onCreateEngine();
        engine.onCreate(null);
        return engine;
    }

    // job 14: with the main file Core draws the watch face, a tap enhances, hidden -> ambient, the time tick redraws;
    // with the file cut short the watch app is opened instead
    @Test
    public void watch_face_runs_core_or_opens_the_app() throws Exception {
        HostPart.place_main_file(HostPart.DEFAULT_DATASET);
        CanvasWatchFaceService.Engine engine = start();
        Core core = HostPart.core(engine);
        HostPart.face((float) Math.PI);
        for (int i = 0; i < 5; i++) {
            HostPart.sleep(50);
            HostPart.idle(100);
        }
        Bitmap screen = engine.getBitmap();
        assertNotNull(screen);
        assertEquals("Zürich Hauptbahnhof", HostPart.name(HostPart.focus(engine)));

        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, screen.getWidth() / 2, screen.getHeight() / 2, 0);
        assertEquals(UserInterface.ViewMode.ENHANCED, HostPart.ui(engine).current_view_mode);

        engine.onVisibilityChanged(false);
        assertTrue(core.m_ambient);
        screen.eraseColor(Color.RED);
        engine.onTimeTick();
        assertEquals(Color.BLACK, screen.getPixel(0, 0));

        HostPart.reset();
        Files.copy(HostPart.DEFAULT_DATASET.toPath(), HostPart.obb_file().toPath(), StandardCopyOption.REPLACE_EXISTING);
        engine = start();
        assertNull(HostPart.core(engine));
        assertEquals(SplashActivity.class.getName(), shadowOf(HostPart.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
