/*
 * Shared by the activity and the watch face to locate the main data file, fetch it and report
 * progress. The constructor sets Core.isWatchAW2 from the SDK level and points Core either at an
 * expansion file in obb_dir or at dataset.blob in data_dir. init builds the wearable client and
 * asks Core.ensure_data_exists. Depending on the answer, it switches to a fallback file, or it
 * schedules an app restart and exits when real data appears while the fallback runs. A channel
 * opened by the connected device is copied into the data file on a background task, after which
 * the host's initialize is called again. Progress is kept in fields here and in static Misc and
 * Core fields, which onDrawDatafilePending copies into the listener that draws.
 */
package net.calrozo.bradaro.projectweltweiser;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Wearable;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.bradaro.app.bradaro.Config;
import com.bradaro.app.bradaro.Core;
import com.bradaro.app.bradaro.CoreHost;
import com.bradaro.app.bradaro.DownloadListener;
import com.bradaro.app.bradaro.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WatchCommon<A extends CoreHost> implements IDownloaderClient, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener, ChannelApi.ChannelListener {

    static String debug_string1 = "deb1";

    A base_context;
    /**
     * Static so the activity can set it. onChannelOpened clears it, so announcements start a pull
     * only until a channel opens.
     */
    public static boolean react_on_announcement;

    /**
     * Built lazily in init, which must therefore run before onPause or onResume use it.
     */
    GoogleApiClient mGoogleApiClient_to_mobile = null;

    /**
     * A main-looper handler through which the background copy posts progress and repaints.
     */
    Handler mainHandler;

    public WatchCommon(File data_dir, A _base_context, Handler handler, String package_name, String obb_dir) {
        base_context = _base_context;
        mainHandler = handler;

        // N_MR1 is API level 25, so the flag is true on API 25 and above.
        Core.isWatchAW2 = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1);  // set before init is called!

        // The main expansion file name is built from the package and the configured version; only
        // devices with API 25 and above use it.
        String fileName = Helpers.getExpansionAPKFileName(package_name, true, Config.USE_OBB_MAIN_DATAFILE_VERSION);
        File aw2_file = new File(obb_dir, fileName);
        if(Core.isWatchAW2) {
            Core.set_main_datafile(aw2_file);
        } else {

            debug_string1 += " Nex";
            // mkdirs has no effect when the directory already exists.
            File datafile_dir = new File(data_dir.getAbsolutePath());
            datafile_dir.mkdirs();
            Core.set_main_datafile(new File(datafile_dir, "dataset.blob"));
        }

    }


    public void onPause() {
        Wearable.DataApi.removeListener(mGoogleApiClient_to_mobile, this);
        mGoogleApiClient_to_mobile.disconnect();
    }

    public void onResume() {
        mGoogleApiClient_to_mobile.connect();
    }

    public void onStop(Activity act) {
        if (Core.mDownloaderClientStub != null) {
            Core.mDownloaderClientStub.disconnect(act);
        }

    }

    /**
     * Returns false when the caller must not build Core. It returns true when data exists or when
     * the fallback was just selected.
     */
    public boolean init(Activity act) {
        if (mGoogleApiClient_to_mobile == null) {
            mGoogleApiClient_to_mobile = new GoogleApiClient.Builder(act)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        System.out.println("Init called");
        // Resetting to the real file first keeps an earlier fallback switch from hiding real data
        // on this check.
        Misc.main_data_file = Misc.main_data_file_backup;
        if (!Core.ensure_data_exists(act, this, mGoogleApiClient_to_mobile)) {
            // The fallback is taken at most once per process. The first failed check sets the flag
            // and returns true, and any later failed check returns false.
            if(Misc.default_fallback_file == null) return false;
            if(Misc.default_fallback_app_started) return false;
            Misc.default_fallback_app_started = true;
            Misc.main_data_file = Misc.default_fallback_file;
        } else if(Misc.default_fallback_app_started){

            // real data is now available while the fallback is running: schedule a restart and exit
            System.out.println("Qutting");
            // The launch activity is scheduled 100 ms ahead through AlarmManager and the process
            // then exits. The new process starts with the flag cleared and finds the real data.
            Intent mStartActivity = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());

            int mPendingIntentId = 123526;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent registered under the same
            // request code.
            PendingIntent mPendingIntent = PendingIntent.getActivity(act, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);

        }

        return true;


    }



    @Override
    public void onConnected(@Nullable Bundle bundle) {
        System.out.println("**** ON CONNECTED *****");
        // Listeners are registered only after the connection is up, and again on every reconnect
        // after onResume.
        Wearable.DataApi.addListener(mGoogleApiClient_to_mobile, this);
        Wearable.ChannelApi.addListener(mGoogleApiClient_to_mobile, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        System.out.println("**** CONNECTION SUSPENDED *****");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        System.out.println("**** CONNECTION FAILED *****");
    }


    /**
     * main_bytes_loaded is written on the main thread through mainHandler, and transfer_start_time
     * is set when a copy begins. Both are copied into the draw listener.
     */
    long main_bytes_loaded = 0;
    long transfer_start_time = 0;


    @Override
    public void onChannelOpened(Channel channel) {
        System.out.println("AAAAA Channel opened");
        // Clearing the flag keeps further announcements from starting another pull while this
        // channel is being read.
        react_on_announcement = false;
        new SaveDataFromChannelTask(channel).execute();
    }

    @Override
    public void onChannelClosed(Channel channel, int i, int i1) {
        System.out.println("AAAAA Channel closed");
    }

    @Override
    public void onInputClosed(Channel channel, int i, int i1) {
        System.out.println("AAAAA Input closed");
    }

    @Override
    public void onOutputClosed(Channel channel, int i, int i1) {
        System.out.println("AAAAA Output closed");
    }


    protected class SaveDataFromChannelTask extends AsyncTask<Void, Void, Void> {

        private final Channel channel;

        public SaveDataFromChannelTask(Channel c) {
            channel = c;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // await blocks, which is acceptable only because doInBackground runs off the UI
            // thread.
            Channel.GetInputStreamResult result =
                    channel.getInputStream(mGoogleApiClient_to_mobile).await();
            InputStream inputStream = result.getInputStream();
            // The shared transfer counters are reset before each copy.
            Misc.transfer__start_time = System.currentTimeMillis();
            Misc.transfer__bytes_loaded = 0;
            load_from_inputstream(inputStream);
            return null;
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // On API 25 and above, data comes through the expansion downloader, so announcements are
        // ignored.
        if (Core.isWatchAW2) return;

        System.out.println("MOBILE: On Data Changed");

        String path;

        for (DataEvent event : dataEvents) {
            path = event.getDataItem().getUri().getPath();
            System.out.println("  MOBILE: Data event: " + path);
            // Only changed items whose path begins with the announcement prefix trigger a pull.
            if(event.getType() == DataEvent.TYPE_CHANGED && path.startsWith("/HAVE_DATAFILE_") ) {

                System.out.println("Watch received announcement");
                if(react_on_announcement) {
                    Core.pull_data(mGoogleApiClient_to_mobile);
                } else {
                    System.out.println("Ignoring announcement ...");
                }
            }
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        System.out.println("On Service Connected: " + m);
        // A proxy to the downloader service is created, and the stub's messenger is handed to it
        // so that updates come back here. This relies on the stub already being set.
        Core.mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        Core.mRemoteService.onClientUpdated(Core.mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(final int newState) {
        System.out.println("Download state changed: " + newState);

        // State 5 reruns initialize at once. States 15 and above rerun it after a 10-second sleep
        // on a new thread, so this callback returns immediately.
        if (newState >= 15 || newState == 5) {
            System.out.println("Retrying");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(newState != 5) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    base_context.initialize();
                }
            }).start();

        }

    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo downloadProgressInfo) {
        System.out.println("Download progress");
        // Progress is stored both in the draw listener and in Misc before a repaint is requested.
        // This assumes the listener already exists.
        Core.thin_download_listener.main_bytes_loaded = downloadProgressInfo.mOverallProgress;
        Core.thin_download_listener.time_remaining = downloadProgressInfo.mTimeRemaining;
        Misc.transfer__bytes_loaded =  downloadProgressInfo.mOverallProgress;
        Misc.transfer_time_remaining = downloadProgressInfo.mTimeRemaining;
        Core.earlyHost.invalidateCanvas();
    }


    /**
     * Overwrites main_data_file_backup, the real file location that init resets to, copying in 256
     * KiB chunks.
     */
    public void load_from_inputstream(InputStream inputStream) {
        File file = Misc.main_data_file_backup;
        try {
            OutputStream output = new FileOutputStream(file);
            System.out.println("Starting transfer -> " + file.getAbsolutePath());
            transfer_start_time = System.currentTimeMillis();

            byte[] buf = new byte[256 * 1024];
            long known_bytes_loaded = 0;
            for (; ; ) {
                int length = inputStream.read(buf);
                if (length == -1) break;
                output.write(buf, 0, length);
                // The running total grows per chunk, e.g. reads of 262144, 262144 and 1000 bytes
                // give 525288.
                known_bytes_loaded += length;

                System.out.println(known_bytes_loaded + " bytes (" + length + ")");
                Misc.transfer__bytes_loaded = known_bytes_loaded;

                // A final copy is taken for the posted Runnable, since known_bytes_loaded keeps
                // changing.
                final long temp_total = known_bytes_loaded;


                // One post per chunk updates main_bytes_loaded on the UI thread and repaints.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        main_bytes_loaded = temp_total;
                        base_context.invalidateCanvas();
                    }
                });

            }
            System.out.println("Finished transfer.");
            inputStream.close();
            output.close();

            System.out.println("Done transfer.");

            // Calling initialize again makes init recheck the file; if the fallback is running,
            // that recheck leads to the restart.
            Core.earlyHost.initialize(); // check file and start core accordingly

        } catch (
                IOException e)

        {
            // An I/O error ends the copy without calling initialize.
            e.printStackTrace();

        }

    }

    boolean pull_requested = false;
    boolean pull_succeeded = false;


    public void onDrawDatafilePending(Canvas canvas, Rect bounds, boolean ambient_mode) {
        System.out.println("On Draw Datafile pending");


        // On API 25 and above, drawing happens only if a listener already exists. Otherwise a
        // listener is created on demand, given the channel transfer fields and drawn with the last
        // argument true.
        if(Core.isWatchAW2) {
            if (Core.thin_download_listener != null) {
                Core.thin_download_listener.onDrawDatafilePending(canvas, bounds, ambient_mode, false);
            }
        } else {
            if (Core.thin_download_listener == null) {
                Core.thin_download_listener = new DownloadListener();
            }
            Core.thin_download_listener.transfer_start_time = transfer_start_time;
            Core.thin_download_listener.main_bytes_loaded = main_bytes_loaded;
            Core.thin_download_listener.onDrawDatafilePending(canvas, bounds, ambient_mode, true);


            // When both flags are set, initialize reruns once, and pull_succeeded is cleared so
            // later frames do not repeat it.
            if(pull_requested) {
                if (pull_succeeded) {
                    pull_succeeded = false;
                    base_context.initialize();
                }
            }

        }


    }


    Thread expansion_puller = null;
}
