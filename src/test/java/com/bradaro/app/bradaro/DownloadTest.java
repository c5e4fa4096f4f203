package com.bradaro.app.bradaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.rundbligg.switzerland.R;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;
import net.calrozo.bradaro.projectweltweiser.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void host() throws Exception {
        // No main file is placed, so the app has to fall back to the bundled data set and start
        // the download.
        HostPart.new_device(false);
    }

    // job 9: no main file -> the fallback app on the default data set and the download; refused -> retry after 10 s; the file there -> restart
    @Test
    public void missing_main_file_runs_fallback_and_restarts_when_it_is_there() throws Exception {
        MainActivityPhoneApp app = HostPart.start_phone();
        assertTrue(Misc.default_fallback_app_started);
        // Five frames of 50 ms pass before the focus POI is read.
        HostPart.frames(HostPart.canvas_view(app), 5);
        assertEquals("Landesmuseum Zürich", HostPart.name(HostPart.focus(app)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fallback_app_dl_content), shadowOf(dialog).getMessage().toString());
        // The fallback start also asked for the download service.
        Intent service = shadowOf(HostPart.app()).getNextStartedService();
        assertEquals(ExpansionFileDownloaderService.class.getName(), service.getComponent().getClassName());

        // the host runs the download service; its licence check is refused and the app retries in 10 s, when the file is there
        Robolectric.buildService(ExpansionFileDownloaderService.class, service).create().startCommand(0, 1);
        // The refusal is handled here, before the file exists, so only the 10 s retry can find it.
        HostPart.idle(0);
        // The file appears after the refusal, and the app has not checked for it since.
        HostPart.place_main_file(HostPart.DEFAULT_DATASET);
        // 5 s is short of the 10 s retry, so the app must not have exited yet.
        assertFalse("restart before the retry", idle_until_exit(5000));
        // Another 10 s is 15 s past the refusal, well after the retry.
        assertTrue("no restart after the retry", idle_until_exit(10000));
        // The restart is an alarm that starts SplashActivity again after the exit.
        assertEquals(SplashActivity.class.getName(), restart_activity());
    }

    // job 9, with neither file (the bundled data set can't be copied out): the download's progress screen
    @Test
    public void without_any_data_set_the_download_progress_is_shown() throws Exception {
        File files = HostPart.app().getFilesDir();
        // A plain file replaces the files folder, so nothing can be written into it.
        files.delete();
        files.createNewFile(); // no room for the bundled data set
        MainActivityPhoneApp app = HostPart.start_phone();
        assertNull(HostPart.core(app));

        // A quarter of the main file is loaded and 7 minutes (in ms) remain; the screen shows 24.9
        // %, not 25 %.
        app.onDownloadProgress(new DownloadProgressInfo(Config.OBB_MAIN_DATAFILE_FILESIZE / 4, 7 * 60 * 1000));
        List<String> texts = HostPart.drawn_texts(HostPart.canvas_view(app));
        assertTrue(texts.contains(app.getString(R.string.download_screen_head)));
        assertTrue(texts.contains("24.9 %"));
        assertTrue(texts.contains(app.getString(R.string.download_screen_estimate) + "7 min"));
    }

    // job 15: the alarm restarts the download service; the service's run is refused (state 15)
    @Test
    public void alarm_restarts_download_service_which_is_refused() throws Exception {
        final List<Integer> states = new ArrayList<>();
        // This is a holder, because the anonymous client must reach a stub that exists only once
        // CreateStub returns.
        final IStub[] stub = new IStub[1];
        stub[0] = DownloaderClientMarshaller.CreateStub(new IDownloaderClient() {
            // On connection the client passes its own messenger to the service, so that state
            // changes reach it.
            @Override public void onServiceConnected(Messenger m) { DownloaderServiceMarshaller.CreateProxy(m).onClientUpdated(stub[0].getMessenger()); }
            @Override public void onDownloadStateChanged(int state) { states.add(state); }
            @Override public void onDownloadProgress(DownloadProgressInfo progress) { }
        }, ExpansionFileDownloaderService.class);
        stub[0].connect(HostPart.app());
        // Lets the connection finish before the alarm goes off.
        HostPart.idle(0);

        alarm();
        Intent service = shadowOf(HostPart.app()).getNextStartedService();
        assertEquals(ExpansionFileDownloaderService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ExpansionFileDownloaderService.class, service).create().startCommand(0, 1);
        HostPart.idle(0);
        // Exactly one state change is reported: the refusal.
        assertEquals(List.of(IDownloaderClient.STATE_FAILED_UNLICENSED), states);
    }

    // the download library's alarm goes off: a broadcast to the receiver it was given
    static void alarm() {
        HostPart.app().sendBroadcast(new Intent(HostPart.app(), ExpansionFileAlarmReceiver.class));
        HostPart.idle(0);
    }

    // the activity the scheduled restart alarm will start
    static String restart_activity() {
        AlarmManager alarms = (AlarmManager) HostPart.app().getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent carries the intent it will start.
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
    }

    /**
     * This is a marker, so a trapped exit can be told apart from any other SecurityException.
     */
    static class ExitTrapped extends SecurityException {
    }

    // idles the main looper for up to ms of real and looper time; true when the app called System.exit (trapped, so the run goes on)
    static boolean idle_until_exit(long ms) {
        SecurityManager old = System.getSecurityManager();
        // All other permission checks pass, so only System.exit is stopped.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new ExitTrapped(); }
        });
        try {
            // Time advances in 100 ms steps of both real and looper time, since the retry may wait
            // on either clock.
            for (long t = 0; t < ms; t += 100) {
                HostPart.sleep(100);
                HostPart.idle(100);
            }
            return false;
        } catch (RuntimeException e) {
            // The trapped exit may arrive wrapped by the looper, so the whole cause chain is
            // searched.
            for (Throwable c = e; c != null; c = c.getCause())
                if (c instanceof ExitTrapped)
                    return true;
            throw e;
        } finally {
            // The previous manager is put back, so that later tests and the runner can exit
            // normally.
            System.setSecurityManager(old);
        }
    }
}
