/*
 * Runs the watch app as a full-screen activity that draws through one custom view, TCanvas.
 * onCreate builds the WatchCommon helper and registers the activity as Core.earlyHost. It then
 * calls initialize, which posts initialize_internal to the UI thread, and that method creates the
 * Core only once wc.init accepts the data file or a fallback. Until core exists, drawing goes to
 * wc.onDrawDatafilePending and touches go to the default View handling. Afterwards, drawing, taps
 * and ambient changes are forwarded to core, while pause, resume and stop are passed to wc.
 */
package net.calrozo.bradaro.projectweltweiser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DismissOverlayView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;

import com.bradaro.app.bradaro.Core;
import com.bradaro.app.bradaro.CoreHost;
import com.bradaro.app.bradaro.Misc;
import com.bradaro.app.bradaro.ResourceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainActivityWatchApp extends WearableActivity
                               implements CoreHost, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final SimpleDateFormat AMBIENT_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);
    private GestureDetector mDetector;
    private DismissOverlayView mDismissOverlay;

    Core core;

    TCanvas tCanvas;

    WatchCommon wc;
    ResourceManager resource_manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Compatibility setup runs before WatchCommon is constructed, and that constructor sets
        // Core.isWatchAW2 and the main data file location.
        Core.init_compatibility(this);

        // The Handler is bound to the main looper, so progress that WatchCommon posts from its
        // background copy runs on the UI thread.
        wc = new WatchCommon(getFilesDir(), this, new Handler(getApplicationContext().getMainLooper()), getPackageName(), getObbDir().getAbsolutePath());

        // requestWindowFeature is only accepted before content is set, so fullscreen must stay
        // ahead of the first setContentView.
        fullscreen();

        setContentView(R.layout.activity_main_watch_app);

        setAmbientEnabled();

        resource_manager = new ResourceManager(getResources());
        tCanvas = new TCanvas(this);
        // From here on tCanvas is the whole UI and handles all drawing and touch.
        setContentView(tCanvas);
        // Set before initialize so WatchCommon and Core can call back into this activity while
        // core is still null, for example on download progress or when a transfer ends.
        Core.earlyHost = this;
        initialize();
    }

    @Override
    protected void onStop() {
        wc.onStop(this);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        System.out.println("PERMISSION CALLBACK");
        // Any permission result, granted or not, reruns the data check and the Core creation.
        initialize();
    }

    @Override
    public void initialize() {
        // initialize is also called from background threads, such as the retry thread in
        // onDownloadStateChanged and the channel copy task, so the work is moved onto the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initialize_internal();
            }
        });
    }

    public void initialize_internal() {
        // A false result leaves core null, and the view keeps drawing the pending-data screen.
        if(!wc.init(this)) return;

        // Data announcements are acted on only while the fallback data set is in use.
        WatchCommon.react_on_announcement = Misc.default_fallback_app_started;


    setContentView(tCanvas);

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    ResImpl resimpl = new ResImpl(resource_manager);
    core = new Core(this, resource_manager, resimpl, pm, this, (SensorManager) getSystemService(SENSOR_SERVICE), getResources(), true, false);

    // When fallback data is active, a one-button dialog is shown, and its message is chosen by
    // Core.isWatchAW2.
    if(Misc.default_fallback_app_started) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setNeutralButton(R.string.fallback_app_dl_action, null)
                .create();
        alertDialog.setMessage(Core.earlyHost.get_string_resource(Core.isWatchAW2 ? R.string.fallback_app_dl_content : R.string.fallback_app_dl_content_aw1));
        // The neutral button only exists once the dialog is shown, so its text size, gravity and
        // dismiss handler are set in the show listener.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setTextSize(12);
                neutralButton.setGravity(Gravity.CENTER);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }

    }

    public void fullscreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        System.out.println("Enter AMBIENT");
        // Ambient callbacks can arrive before initialize_internal has built core, so they are
        // ignored until then.
        if (core == null) return;
        core.setAmbient(true);

    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        System.out.println("On update ambients");
        if (core == null) return;
        core.setAmbient(true);
        // On each ambient update, ambient is forced on before update_internal runs.
        core.update_internal();
    }


    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        System.out.println("Leave AMBIENT");
        if (core == null) return;
        core.setAmbient(false);

    }




    /**
     * A View that reads core, wc and isAmbient from the enclosing activity.
     */
    public class TCanvas extends View {

        Rect last_draw_bounds;
        public TCanvas(Context context) {
            super(context);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // The chin height is the stable bottom inset plus the system-window bottom inset, e.g.
            // 30 + 0 gives 30 px.
            Core.chin_height = insets.getStableInsetBottom() + insets.getSystemWindowInsetBottom();
            // OR-ing means that once roundness is seen it stays true.
            Core.is_round |= insets.isRound();
            return insets;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Roundness is rechecked from the root insets on every frame.
            WindowInsets i = tCanvas.getRootWindowInsets();
            Core.is_round |= i.isRound();

            // The bounds cover the full canvas, e.g. a 320x290 canvas gives Rect(0,0,320,290).
            Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

            if (core == null) {
                wc.onDrawDatafilePending(canvas,bounds, isAmbient());
                return;
            }

            core.onDraw(canvas, bounds);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (core == null) return super.onTouchEvent(e);
            // Down, move and up become tap commands with coordinates truncated to int. Cancel and
            // outside are consumed without telling core, so core gets no TAP_UP for a cancelled
            // gesture.
            switch (MotionEventCompat.getActionMasked(e)) {
                case MotionEvent.ACTION_DOWN:
                    core.onTapCommand(Core.InputAction.TAP_DOWN, (int) e.getX(), (int) e.getY(), 0);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    core.onTapCommand(Core.InputAction.TAP_MOVE, (int) e.getX(), (int) e.getY(), 0);
                    return true;

                case MotionEvent.ACTION_UP:
                    core.onTapCommand(Core.InputAction.TAP_UP, (int) e.getX(), (int) e.getY(), 0);
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    return true;


                default:
                    // Other actions, such as secondary pointers, fall back to the default View
                    // handling.
                    if (super.onTouchEvent(e)) {
                        return true;
                    }
            }
            return false;

        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("Main: OnPause");

        // Pausing switches core to ambient and resuming switches it back; both are guarded because
        // core may still be null.
        if(core != null)
          core.setAmbient(true);

        // Removes the data listener and disconnects the wearable client.
        wc.onPause();
    }

    @Override
    protected void onResume() {
        // Reconnecting triggers onConnected, which registers the listeners again.
        wc.onResume();

        if(core != null)
         core.setAmbient(false);

        // The downloader stub, if one exists, is reconnected here and disconnected in onStop.
        if(Core.mDownloaderClientStub != null)
            Core.mDownloaderClientStub.connect(this);

        System.out.println("Main: OnResume");
        super.onResume();

    }

    @Override
    public String get_string_resource(int id) {
        return getResources().getString(id);
    }

    @Override
    public void invalidateCanvas() {
        // Core and WatchCommon request repaints through this method.
        tCanvas.invalidate();
    }
}
