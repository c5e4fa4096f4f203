/*
 * An Android activity that hosts a Core engine, drawing it through one custom View and passing it
 * touch input, back presses and pause/resume as ambient mode. onCreate resolves the expansion-file
 * path of the main datafile and hands it to Core, then initialize() runs initialize_internal on
 * the UI thread; the downloader and permission callbacks call initialize() again later. Each pass
 * either builds the Core over the real data, or swaps in a fallback datafile and shows an update
 * dialog. If the real data turns up while the fallback is running, it schedules a relaunch and
 * exits the process. State shared with other code lives in static fields on Core and Misc, such as
 * earlyHost, the downloader stub, the remote service and the transfer progress.
 */
package net.calrozo.bradaro.projectweltweiser;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.bradaro.app.bradaro.Config;
import com.bradaro.app.bradaro.Core;
import com.bradaro.app.bradaro.CoreHost;
import com.bradaro.app.bradaro.Misc;
import com.bradaro.app.bradaro.ResourceManager;

import java.io.File;

public class MainActivityPhoneApp extends AppCompatActivity implements CoreHost, IDownloaderClient, ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Null until initialize_internal builds it and again after onDestroy, so each method here that
     * uses it checks for null first.
     */
    Core core;
    ResourceManager resource_manager;

    TCanvas tCanvas;

    @Override
    public void onBackPressed()
    {
        // Core gets the first chance at the back press; a true result consumes it and skips the
        // default finish.
        if (core != null && core.on_back_pressed())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // Pausing puts Core into ambient mode, and onResume switches it back.
        if (core != null)
            core.setAmbient(true);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (core != null)
            core.setAmbient(false);

        // Connects the downloader stub while the activity is visible so progress callbacks reach
        // it; onStop disconnects it again.
        if (Core.mDownloaderClientStub != null)
            Core.mDownloaderClientStub.connect(this);

        super.onResume();
    }

    @Override
    protected void onStop()
    {
        if (Core.mDownloaderClientStub != null)
            Core.mDownloaderClientStub.disconnect(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The canvas exists before initialization so onDraw can paint the pending-download screen
        // while core is still null.
        tCanvas = new TCanvas(this);
        setContentView(tCanvas);

        // Set before init so static code and onDownloadProgress can reach this host before any
        // Core exists.
        Core.earlyHost = this;

        Core.init_compatibility(this);

        /** Create main datafile instance. */
        String full_bundle_name = Helpers.getExpansionAPKFileName(getPackageName(), true, Config.USE_OBB_MAIN_DATAFILE_VERSION);

        // Path where the expansion downloader stores the main file for the configured version; it
        // may not exist yet.
        File main_file = new File(Helpers.generateSaveFileName(this, full_bundle_name));

        System.out.println("File exists: " + main_file.getAbsolutePath() + " -> " + main_file.exists());

        Core.set_main_datafile(main_file);

        /** Start the actual initialization */
        initialize();
    }

    @Override
    protected void onDestroy()
    {
        if (core != null)
        {
            core.whenDestroyed();
            core = null;
        }
        super.onDestroy();
    }

    //**********************************************************************************************

    @Override
    public void initialize()
    {
        // Posted to the UI thread because one caller is the background thread in
        // onDownloadStateChanged, and initialize_internal changes views.
        runOnUiThread(new Runnable() { @Override public void run() { initialize_internal(); } });
    }

    @Override
    public String get_string_resource(int resid)
    {
        return getResources().getString(resid);
    }

    public void initialize_internal()
    {
        // Each pass starts from the backup path, so a fallback file chosen in an earlier pass does
        // not carry over.
        Misc.main_data_file = Misc.main_data_file_backup;
        if (Core.ensure_data_exists(this, this, null))
        {
            // The main data file is present now; if the fallback app is running, restart the app
            if (Misc.default_fallback_app_started)
            {
                // Relaunches the app's launch intent about 100 ms later; System.exit then ends
                // this process so the new start loads the real data instead of the fallback.
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
                // code.
                PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123526, getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                System.exit(0);
            }
        } else {
            // We have a problem: is an update of the main datafile pending?
            if (Misc.default_fallback_file == null)
                return;
            // With no fallback file, or with the fallback already running, the pass ends here and
            // the canvas keeps drawing whatever it draws now, so repeated retries do not rebuild
            // the fallback or show the dialog again.
            if (Misc.default_fallback_app_started)
                return;

            Misc.default_fallback_app_started = true;

            // Engage fallback app and let user update the main app archive.
            Misc.main_data_file = Misc.default_fallback_file;
        }

        setContentView(R.layout.activity_main);

        resource_manager = new ResourceManager(getResources());
        ResImpl res = new ResImpl(resource_manager);

        PowerManager power_manager = (PowerManager)getSystemService(Context.POWER_SERVICE);

        setContentView(tCanvas);
        // Runs the resume steps by hand so the downloader stub is connected after this pass.
        onResume();

        core = new Core(this, resource_manager, res, power_manager, this, (SensorManager)getSystemService(Context.SENSOR_SERVICE), getResources(), false, false);

        Core.res = res;

        if (Misc.default_fallback_app_started)
        {
            // The neutral button gets a null listener here; the real click handler is attached in
            // onShow, because getButton only returns the button once the dialog has been shown.
            final AlertDialog update_needed_dialog = new AlertDialog.Builder(this).setNeutralButton(R.string.fallback_app_dl_action, null).create();
            update_needed_dialog.setTitle(R.string.fallback_app_dl_headline);
            update_needed_dialog.setMessage(Core.earlyHost.get_string_resource(R.string.fallback_app_dl_content));

            update_needed_dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    Button cancelButton = update_needed_dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Our event is done, dismiss the whole dialog
                            update_needed_dialog.dismiss();
                        }
                    });
                }
            });

            update_needed_dialog.show();
        }
    }

    //**********************************************************************************************

    @Override
    public void invalidateCanvas()
    {
        tCanvas.invalidate();
    }

    //**********************************************************************************************

    public class TCanvas extends View
    {
        public TCanvas(Context context)
        {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            // Bounds come from the window's content view, so drawing uses the full content area
            // with its origin at 0,0.
            View window_view = MainActivityPhoneApp.this.getWindow().findViewById(android.R.id.content);
            Rect window_bounds = new Rect(0, 0, window_view.getWidth(), window_view.getHeight());

            // If the thin download listener is also null, nothing is drawn.
            if (core == null)
            {
                // Fallback case: Draw something until the app is ready
                if (Core.thin_download_listener != null)
                    Core.thin_download_listener.onDrawDatafilePending(canvas, window_bounds, false, false);
            } else {
                core.onDraw(canvas, window_bounds);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt)
        {
            // Touches are consumed and dropped while no Core exists.
            if (core == null)
                return true;

            // Down, move and up reach Core as tap commands with the first pointer's coordinates
            // truncated to int. Cancel and outside are consumed without action, and any other
            // action, such as a second finger going down, gets the default handling and no redraw.
            switch (MotionEventCompat.getActionMasked(evt))
            {
                case MotionEvent.ACTION_DOWN:
                    core.onTapCommand(Core.InputAction.TAP_DOWN, (int)evt.getX(), (int)evt.getY(), 0);
                    break;
                case MotionEvent.ACTION_UP:
                    core.onTapCommand(Core.InputAction.TAP_UP, (int)evt.getX(), (int)evt.getY(), 0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                case MotionEvent.ACTION_MOVE:
                    core.onTapCommand(Core.InputAction.TAP_MOVE, (int)evt.getX(), (int)evt.getY(), 0);
                    break;
                default:
                    return super.onTouchEvent(evt);
            }

            super.onTouchEvent(evt);
            // Redraws after each handled event so Core's response to the tap shows at once.
            invalidate();

            return true;
        }
    }

    @Override
    public void onServiceConnected(Messenger messenger)
    {
        System.out.println("On Service Connected: ");
        // Wraps the service messenger in a proxy and registers this client's messenger so the
        // service sends its updates here; this needs mDownloaderClientStub to be set.
        Core.mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        Core.mRemoteService.onClientUpdated(Core.mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(final int new_state)
    {
        System.out.println("Download state changed: " + new_state);

        // Retry on failure states and once the download has completed
        if ((new_state >= 15) || (new_state == 5))
        {
            System.out.println("Retrying");
            // A background thread keeps the wait off the UI thread; initialize then posts its work
            // back to the UI thread. For example, state 16 sleeps 10000 ms before retrying, while
            // state 5 retries at once.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (new_state != 5)
                    {
                        try { Thread.sleep(10000); } catch (InterruptedException e) { e.printStackTrace(); }
                    }
                    initialize();
                }
            }).start();
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo info)
    {
        System.out.println("Download progress");
        // Copies the progress to both the thin listener and Misc, then repaints through earlyHost
        // so the pending screen shows the new byte count and time remaining;
        // thin_download_listener must be non-null here.
        Core.thin_download_listener.main_bytes_loaded = info.mOverallProgress;
        Core.thin_download_listener.time_remaining = info.mTimeRemaining;
        Misc.transfer__bytes_loaded = info.mOverallProgress;
        Misc.transfer_time_remaining = info.mTimeRemaining;
        Core.earlyHost.invalidateCanvas();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        System.out.println("PERMISSION CALLBACK");
        // Any result, granted or denied, runs the initialization pass again, and
        // ensure_data_exists then decides the outcome afresh.
        initialize();
    }

}
