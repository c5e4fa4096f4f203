/*
 * Runs the same Core as a watch face. Each Engine builds its own WatchCommon and ResourceManager
 * in onCreate, sets the face style and calls initialize. initialize creates Core only when the
 * main data file exists with exactly the configured size; otherwise it opens the app's launch
 * activity so the data can be fetched there. Once core exists, drawing, ambient changes and taps
 * are forwarded to it, and until then nothing is drawn. Visibility changes are treated as ambient
 * changes.
 */
package net.calrozo.bradaro.projectweltweiser;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import com.bradaro.app.bradaro.Config;
import com.bradaro.app.bradaro.Core;
import com.bradaro.app.bradaro.CoreHost;
import com.bradaro.app.bradaro.Misc;
import com.bradaro.app.bradaro.ResourceManager;

public class MainWatchFace extends CanvasWatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine implements CoreHost {

        Core core;
        WatchCommon wc;
        ResourceManager resource_manager;


        @Override
        public String get_string_resource(int id) {
            return getResources().getString(id);
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            Core.init_compatibility(MainWatchFace.this);

            // The constructor sets Core.isWatchAW2 and the main data file that initialize checks.
            wc = new WatchCommon(getFilesDir(), this, new Handler(getMainLooper()), getPackageName(), getObbDir().getAbsolutePath());

            resource_manager = new ResourceManager(getResources());

            // setAcceptsTapEvents(true) is what delivers onTapCommand calls, and the system clock
            // is hidden so it does not overlap the face's own drawing.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MainWatchFace.this)
                            .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                            .setShowSystemUiTime(false)
                            .setAcceptsTapEvents(true)
                            .build());

            initialize();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void invalidateCanvas() {
            invalidate();
        }


        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Unlike the activity, only the system-window bottom inset counts here, and roundness
            // is overwritten rather than OR-ed.
            Core.chin_height = insets.getSystemWindowInsetBottom();
            Core.is_round = insets.isRound();
            System.out.println("***** CHIN HEIGHT: " + Core.chin_height);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            // Frames stay blank until core exists.
            if (core == null) return;

            core.onDraw(canvas, bounds);

        }

        @Override
        public void initialize() {
            // start the core only once the full data file is present
            if (Misc.main_data_file.exists() && Misc.main_data_file.length() == Config.OBB_MAIN_DATAFILE_FILESIZE) {

                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                ResImpl resimpl = new ResImpl(resource_manager);
                // Unlike the activity, which passes false, the last argument is true here.
                core = new Core(this, resource_manager, resimpl, pm, MainWatchFace.this, (SensorManager) getSystemService(SENSOR_SERVICE), getResources(), true, true);
            } else {
                // A missing file or one whose length differs, e.g. one byte short after a partial
                // copy, opens the launch activity instead. The toast covers a package with no
                // launch intent.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launchIntent != null) {
                    startActivity(launchIntent);
                } else {
                    Toast.makeText(MainWatchFace.this, "Please run watch app before starting the watchface.", Toast.LENGTH_LONG).show();
                }

            }

        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // A hidden face is treated as ambient and a visible one as interactive.
            onAmbientModeChanged(!visible);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // super still runs, but changes before core exists are dropped.
            if (core == null) return;
            System.out.println("*** SETTING AMBIENT: " + inAmbientMode);
            core.setAmbient(inAmbientMode);

            invalidate();

        }




        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Each time tick only requests a redraw, and core draws the current state.
            invalidate();
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            if (core == null) return;
            System.out.println("Touch event: " + tapType + " " + x + " " + y);

            // A completed tap is replayed as TAP_DOWN then TAP_UP at the same point. Touch and
            // touch-cancel events are dropped, so core never sees moves from the face.
            switch (tapType) {

                case TAP_TYPE_TAP:
                    core.onTapCommand(Core.InputAction.TAP_DOWN, x, y, 0);
                    core.onTapCommand(Core.InputAction.TAP_UP, x, y, 0);
                    break;

                case TAP_TYPE_TOUCH:
                    break;

                case TAP_TYPE_TOUCH_CANCEL:
                    break;


            }

            // Redraws after every tap type, including the ignored ones.
            invalidate();

        }









    }



}
