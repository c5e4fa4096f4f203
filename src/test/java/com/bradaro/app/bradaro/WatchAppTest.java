/*
 * Runs the watch activity on the watch resources through WatchRunner, with the host reset before
 * each test. The first test places the full main file, checks the watch layout and the ambient
 * hooks, then copies the shorter bundled data set over the OBB file to reach the fallback. The
 * second test poses as API 24, so the data set comes from the phone through the Wearable classes,
 * with PhoneSide playing the phone.
 */
package com.bradaro.app.bradaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import com.google.android.gms.wearable.PhoneSide;
import com.rundbligg.switzerland.R;

import net.calrozo.bradaro.projectweltweiser.MainActivityWatchApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

@RunWith(WatchRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchAppTest {

    @Before
    public void host() throws Exception {
        HostPart.new_device(false);
    }

    /**
     * Reads the message of the most recently shown alert dialog, which is how the fallback notices
     * are told apart.
     */
    static String dialog_message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // job 12: Wear 2 reads the OBB file; Core in watch layout; ambient stops and resumes the frame loop; an incomplete file -> fallback
    @Test
    public void watch_app_runs_core_in_watch_layout_or_fallback() throws Exception {
        HostPart.place_main_file(HostPart.DEFAULT_DATASET);
        ActivityController<MainActivityWatchApp> controller = Robolectric.buildActivity(MainActivityWatchApp.class).setup();
        MainActivityWatchApp app = controller.get();
        Core core = HostPart.core(app);
        assertTrue(HostPart.ui(app).is_watch);
        // face takes radians, so 120 degrees is converted first. With this heading the focus
        // settles on ETH Zürich within five frames.
        HostPart.face((float) Math.toRadians(120));
        HostPart.frames(HostPart.canvas_view(app), 5);
        assertEquals("ETH Zürich", HostPart.name(HostPart.focus(app)));

        // Entering ambient must drop Core's pending next-frame callback so that no frame runs. An
        // update while ambient must not post it again, and only leaving ambient posts it back.
        app.onEnterAmbient(null);
        assertTrue(core.m_ambient);
        assertFalse(core.m_handler.hasCallbacks(core.m_next_frame));
        app.onUpdateAmbient();
        assertTrue(core.m_ambient);
        assertFalse(core.m_handler.hasCallbacks(core.m_next_frame));
        app.onExitAmbient();
        assertFalse(core.m_ambient);
        assertTrue(core.m_handler.hasCallbacks(core.m_next_frame));
        controller.pause().stop();

        // the main file cut short: the bundled data set runs, with the download notice
        HostPart.reset();
        // Copying the bundled data set over the OBB file leaves a main file shorter than a
        // complete one. The activity answers with the fallback app and its download notice.
        Files.copy(HostPart.DEFAULT_DATASET.toPath(), HostPart.obb_file().toPath(), StandardCopyOption.REPLACE_EXISTING);
        MainActivityWatchApp fallback = Robolectric.buildActivity(MainActivityWatchApp.class).setup().get();
        assertTrue(Misc.default_fallback_app_started);
        assertEquals(fallback.getString(R.string.fallback_app_dl_content), dialog_message());
    }

    // job 13: older Wear asks the phone for the data set, saves the channel's stream to files/dataset.blob and restarts with it
    @Test
    public void older_wear_gets_data_set_from_phone() throws Exception {
        // SDK_INT is saved and put back in finally because it is a static field that every later
        // test in the same JVM would see. The value 24 sends the activity down the older-Wear
        // path.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        try {
            MainActivityWatchApp app = Robolectric.buildActivity(MainActivityWatchApp.class).setup().get();
            File blob = new File(app.getFilesDir(), "dataset.blob");
            assertEquals(blob, Misc.main_data_file_backup);
            assertTrue(Misc.default_fallback_app_started);
            assertEquals(app.getString(R.string.fallback_app_dl_content_aw1), dialog_message());
            // On start the watch asks for the data file exactly once, by putting one data item
            // whose path begins with /PULL_DATAFILE_.
            assertEquals(1, PhoneSide.sentPaths.size());
            assertTrue(PhoneSide.sentPaths.get(0).startsWith("/PULL_DATAFILE_"));

            // When the phone announces /HAVE_DATAFILE_1, the watch answers with a second pull
            // request.
            PhoneSide.sendDataItem("/HAVE_DATAFILE_1");
            assertEquals(2, PhoneSide.sentPaths.size());
            assertTrue(PhoneSide.sentPaths.get(1).startsWith("/PULL_DATAFILE_"));

            // Arrays.copyOf pads with zeros or truncates to OBB_MAIN_DATAFILE_FILESIZE, so the
            // streamed bytes are exactly as long as a complete main file.
            byte[] data = Arrays.copyOf(Files.readAllBytes(HostPart.DEFAULT_DATASET.toPath()), (int) com.bradaro.app.bradaro.Config.OBB_MAIN_DATAFILE_FILESIZE);
            PhoneSide.openChannel(data);
            // The channel is read and the activity restarts off the test's own flow.
            // idle_until_exit waits up to 30000 for the exit, and both the blob and the
            // loaded-bytes count must then equal the bytes sent.
            assertTrue("no restart", DownloadTest.idle_until_exit(30000));
            assertEquals(data.length, blob.length());
            assertEquals(data.length, Misc.transfer__bytes_loaded);
            assertEquals(MainActivityWatchApp.class.getName(), DownloadTest.restart_activity());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
