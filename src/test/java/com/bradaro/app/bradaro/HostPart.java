package com.bradaro.app.bradaro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.wearable.PhoneSide;
import com.google.android.gms.wearable.Wearable;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.twitter.sdk.android.core.services.SearchService;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;
import net.calrozo.bradaro.projectweltweiser.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The host's part under Robolectric: permission, OBB file, location fixes, the rotation sensor.
public class HostPart {
    /**
     * The path is relative to the working directory, so the tests must run from the module folder.
     */
    public static final File DEFAULT_DATASET = new File("src/main/assets/default.blob");

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // the app's statics outlive a test in the same sandbox: start each from a fresh install
    public static void reset() {
        Misc.main_data_file = Misc.main_data_file_backup = Misc.default_fallback_file = null;
        Misc.default_fallback_app_started = false;
        Misc.preferred_language = "";
        Misc.show_twitter = true;
        Misc.article_text_size = 20f;
        Misc.chosen_latlng_is_out_of_range = false;
        Misc.transfer__bytes_loaded = Misc.transfer__start_time = 0;
        Misc.transfer_time_remaining = null;
        Arrays.fill(Misc.get_lang_bools(), true);
        Core.earlyHost = null;
        Core.res = null;
        Core.mDownloaderClientStub = null;
        Core.mRemoteService = null;
        Core.thin_download_listener = null;
        Core.twitter_manager = null;
        Core.is_round = Core.isWatchAW2 = Core.location_permission_asked = false;
        POI.large_size_x = POI.large_size_y = 0;
        UI_DescriptionView.line_widths = null;
        UI_DescriptionView.target_text_size = 0;
        // The download library keeps its state and client list in statics too.
        ReflectionHelpers.setStaticField(DownloaderService.class, "s_state", 0);
        ReflectionHelpers.<java.util.List<?>>getStaticField(DownloaderService.class, "s_clients").clear();
        SearchService.serverTweets.clear();
        PhoneSide.sentPaths.clear();
        ReflectionHelpers.<java.util.Map<?, ?>>getField(Wearable.DataApi, "m_listeners").clear();
        ReflectionHelpers.<java.util.Map<?, ?>>getField(Wearable.ChannelApi, "m_listeners").clear();
        // An external storage folder for getObbDir to live under.
        ShadowEnvironment.addExternalDir("sd");
        obb_file().delete(); // the OBB folder outlives a test
        // The data set in the files folder outlives a test as well.
        new File(app().getFilesDir(), "dataset.blob").delete();
    }

    // a fresh device that lets the app have its location and has the rotation sensor, with or without the store's main data file
    public static void new_device(boolean with_main_file) throws Exception {
        // Reset comes first, so the permission and sensor are added to the fresh state.
        reset();
        grant_location();
        add_rotation_sensor();
        if (with_main_file)
            place_main_file(DEFAULT_DATASET);
    }

    public static void grant_location() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static File obb_file() {
        File dir = app().getObbDir();
        dir.mkdirs();
        // main.<version>.<package>.obb, the name the expansion downloader expects for the main
        // file.
        return new File(dir, "main." + Config.USE_OBB_MAIN_DATAFILE_VERSION + "." + app().getPackageName() + ".obb");
    }

    // the store's part: the data set grown to the size of the complete main file
    public static File place_main_file(File dataset) throws Exception {
        File obb = obb_file();
        // Copied first, then grown with setLength, so the file has the full size Config expects;
        // the bytes past the data set are padding.
        Files.copy(dataset.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        RandomAccessFile f = new RandomAccessFile(obb, "rw");
        f.setLength(Config.OBB_MAIN_DATAFILE_FILESIZE);
        f.close();
        return obb;
    }

    public static void add_rotation_sensor() {
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    // the device turned to the compass bearing azimuth (radians clockwise from north)
    public static void face(float azimuth) {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // A rotation about z by -azimuth, as the quaternion (0, 0, sin(θ/2), cos(θ/2)); for east
        // (π/2) that is (0, 0, -0.707, 0.707).
        float half = -azimuth / 2;
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)})
                .setTimestamp(System.nanoTime()).build());
    }

    public static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy is given in metres.
        location.setAccuracy(5);
        // Over a second of looper time passes before each fix; the fix's times are set after it,
        // so they are current.
        idle(1100);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(0);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    // the launcher starts SplashActivity, which starts the phone app
    public static MainActivityPhoneApp start_phone() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The phone app is built from the very intent the splash started, extras included.
        return Robolectric.buildActivity(MainActivityPhoneApp.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    // the phone app started and located at the start location, facing the bearing in degrees
    public static MainActivityPhoneApp phone_at_start(double degrees) {
        MainActivityPhoneApp app = start_phone();
        fix(Config.init_cur_lat_lng[0], Config.init_cur_lat_lng[1]);
        face((float) Math.toRadians(degrees));
        frames(canvas_view(app), 10);
        return app;
    }

    public static View canvas_view(Object host) {
        // Read by field name, so renaming tCanvas breaks every test.
        return ReflectionHelpers.getField(host, "tCanvas");
    }

    // lets the frame loop run for n frames of 50 ms, drawing the view each time (the UI's animations run on the real clock)
    public static void frames(final View view, int n) {
        Canvas canvas = new Canvas() {
            // A bare Canvas reports no size, so the view's size is passed through.
            @Override
            public int getWidth() { return view.getWidth(); }

            @Override
            public int getHeight() { return view.getHeight(); }
        };
        for (int i = 0; i < n; i++) {
            sleep(50);
            idle(50);
            view.draw(canvas);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // a finger on the view: down at (x0, y0), moved to and lifted at (x1, y1), fractions of the view, taking ms
    public static void touch(View view, float x0, float y0, float x1, float y1, long ms) {
        float w = view.getWidth(), h = view.getHeight();
        long t = SystemClock.uptimeMillis();
        // All events share down time t; their event times run from t to t + ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        // A tap sends no moves.
        if (x0 != x1 || y0 != y1) {
            sleep(ms / 2);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, (x0 + x1) / 2 * w, (y0 + y1) / 2 * h, 0));
            sleep(ms / 2);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, x1 * w, y1 * h, 0));
        }
        // Lifted at the end point; ten frames follow so the UI can react to the touch.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
        frames(view, 10);
    }

    public static void tap(View view, float x, float y) {
        touch(view, x, y, x, y, 0);
    }

    // a tap into the enhanced view, which then has finished its transition
    public static void enhance(View view) {
        tap(view, 0.5f, 0.5f);
        // Twelve more frames for the transition to finish.
        frames(view, 12);
    }

    // the texts drawn straight onto the canvas in one frame
    public static List<String> drawn_texts(View view) {
        final List<String> texts = new ArrayList<>();
        // Only this drawText overload is recorded; text drawn by other means is not.
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    public static Core core(Object host) {
        return ReflectionHelpers.getField(host, "core");
    }

    public static UserInterface ui(Object host) {
        return core(host).m_user_interface;
    }

    public static POI focus(Object host) {
        return ui(host).animator.cur_state.focus_poi;
    }

    public static String name(POI poi) {
        return poi.full_data().page_name;
    }
}
