package com.bradaro.app.bradaro;

import android.support.wearable.watchface.CanvasWatchFaceService;

import net.calrozo.bradaro.projectweltweiser.MainActivityWatchApp;
import net.calrozo.bradaro.projectweltweiser.MainWatchFace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// Starts each watch program on the watch's package from the class the host calls, plays the host's part and writes
// its screen to target/<name>.png. Not part of the test run: mvn -B -q test -Dtest=WatchStart#watch (or #watchface)
@RunWith(WatchRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchStart {

    @Before
    public void host() throws Exception {
        HostPart.new_device(true);
    }

    @Test
    public void watch() throws Exception {
        MainActivityWatchApp app = Robolectric.buildActivity(MainActivityWatchApp.class).setup().get();
        Start.show("watch", app, Start.draw(HostPart.canvas_view(app)));
    }

    @Test
    public void watchface() throws Exception {
        MainWatchFace service = Robolectric.buildService(MainWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        Start.locate();
        for (int i = 0; i < 20; i++)
            HostPart.idle(100);
        Start.show("watchface", engine, engine.getBitmap());
    }
}
