package com.bradaro.app.bradaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    IDownloaderClient client = new IDownloaderClient() {
        public void onServiceConnected(Messenger m) { }
        public void onDownloadStateChanged(int new_state) { }
        public void onDownloadProgress(DownloadProgressInfo info) { }
    };

    @Before
    public void host() {
        HostPart.reset();
    }

    @Test
    public void only_a_complete_main_file_counts_else_the_bundled_data_set_runs_and_the_download_starts() throws Exception {
        // The placed file must have exactly Config.OBB_MAIN_DATAFILE_FILESIZE bytes, or the first
        // check fails.
        File obb = HostPart.place_main_file(HostPart.DEFAULT_DATASET);
        Core.set_main_datafile(obb);
        // A null Google API client takes the expansion downloader path.
        assertTrue(Core.ensure_data_exists(HostPart.app(), client, null));
        assertNull(shadowOf(HostPart.app()).getNextStartedService());
        // With a complete file, no fallback copy is made.
        assertNull(Misc.default_fallback_file);

        // one byte short: the bundled data set runs meanwhile, and the download is started
        RandomAccessFile f = new RandomAccessFile(obb, "rw");
        f.setLength(Config.OBB_MAIN_DATAFILE_FILESIZE - 1);
        f.close();
        assertFalse(Core.ensure_data_exists(HostPart.app(), client, null));
        // The fallback must be a byte-for-byte copy of the bundled data set.
        assertArrayEquals(Files.readAllBytes(HostPart.DEFAULT_DATASET.toPath()), Files.readAllBytes(Misc.default_fallback_file.toPath()));
        assertNotNull(shadowOf(HostPart.app()).getNextStartedService());
        // A download is required here, so the stub must exist.
        assertNotNull(Core.mDownloaderClientStub);
    }
}
