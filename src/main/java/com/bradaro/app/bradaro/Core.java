/*
 * Drives a watch or phone screen. The constructor builds the grid, sensor and user-interface
 * objects, asks once for fine location, and starts a frame loop: a main-thread handler invalidates
 * the host's canvas, onDraw advances and draws the user interface, and each draw posts the next
 * frame at the rate the interface asks for. Ambient mode and whenDestroyed stop that loop. Touch
 * events become normalized taps and swipes for the interface. Static helpers load stored
 * preferences into Misc and make sure the main data file is present, preparing a bundled fallback
 * data set while the file is fetched by the expansion downloader or requested from the phone.
 */
package com.bradaro.app.bradaro;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import net.calrozo.bradaro.projectweltweiser.BradaRoPhonePermissionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Core {

    public enum InputAction { TAP_DOWN, TAP_MOVE, TAP_UP }

    public static CoreHost earlyHost;
    public static Res res;
    public static IStub mDownloaderClientStub;
    public static IDownloaderService mRemoteService;
    public static DownloadListener thin_download_listener;
    public static TwitterManager twitter_manager;
    public static int chin_height = 0;
    public static boolean is_round = false;
    public static boolean isWatchAW2 = false;
    /**
     * Static, so the request is made at most once per process, even when several Core instances
     * are created.
     */
    static boolean location_permission_asked = false;

    static final String DEFAULT_DATASET_NAME = "default.blob";
    static final int PERMISSION_REQUEST_LOCATION_FINE = 1;
    /**
     * On a 400-pixel-wide screen, a move must go 20 pixels from the tap-down point along either
     * axis before it becomes a swipe.
     */
    static final float SWIPE_THRESHOLD = 0.05f; // fraction of the screen a move needs to count as a swipe

    CoreHost m_host;
    Context m_context;
    GridManager m_grid_manager;
    SensorData m_sensor_data;
    UserInterface m_user_interface;

    /**
     * Bound to the main looper, so frame callbacks run on the main thread whichever thread builds
     * the Core.
     */
    Handler m_handler = new Handler(Looper.getMainLooper());
    boolean m_ambient = false;
    /**
     * True while a frame callback is queued. It keeps schedule_next_frame from posting a second
     * one, and is cleared when the callback runs or is removed.
     */
    boolean m_frame_pending = false;
    long m_last_update_time = System.currentTimeMillis();
    /**
     * Display size until the first onDraw replaces it with the drawn bounds; touch coordinates are
     * normalized by it.
     */
    Rect m_bounds;

    float m_tap_down_x, m_tap_down_y;
    long m_tap_down_time;
    boolean m_swiping = false;

    Runnable m_next_frame = new Runnable() {
        @Override
        public void run() {
            m_frame_pending = false;
            m_host.invalidateCanvas();
        }
    };

    /**
     * SensorData is built before UserInterface because the interface receives it. twitter_manager
     * is static and only assigned when long texts are used, so otherwise it keeps whatever an
     * earlier Core set.
     */
    public Core(CoreHost host, ResourceManager resource_manager, Res res, PowerManager power_manager, Context context, SensorManager sensor_manager, Resources resources, boolean use_short_texts, boolean is_watchface) {
        m_host = host;
        m_context = context;
        Core.res = res;

        DisplayMetrics metrics = resources.getDisplayMetrics();
        m_bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        m_grid_manager = new GridManager(context, res);
        m_sensor_data = new SensorData(context, sensor_manager);
        if (!use_short_texts)
            twitter_manager = new TwitterManager(context);
        m_user_interface = new UserInterface(context, res, m_grid_manager, m_sensor_data, resource_manager, use_short_texts, is_watchface);

        request_location_permission();
        schedule_next_frame();
    }

    // asked once: the host's answer starts a new Core
    private void request_location_permission() {
        if (location_permission_asked || ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return;
        location_permission_asked = true;

        if (m_context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) m_context, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION_FINE);
        } else {
            // no activity of ours is in front (watch face)
            Intent intent = new Intent(m_context, BradaRoPhonePermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_context.startActivity(intent);
        }
    }

    /**
     * For example, 30 frames per second gives 1000 / 30 = 33.3, cast down to a 33 ms delay. Does
     * nothing in ambient mode or while a frame is already queued.
     */
    private void schedule_next_frame() {
        if (m_ambient || m_frame_pending)
            return;
        m_frame_pending = true;
        m_handler.postDelayed(m_next_frame, (long) (1000.0f / m_user_interface.get_needed_fps()));
    }

    private void update() {
        long now = System.currentTimeMillis();
        // Called every frame because it returns at once after the first success; this is how
        // location updates begin once permission is granted later.
        m_sensor_data.start_location_updates();
        m_user_interface.update(now - m_last_update_time);
        m_last_update_time = now;
    }

    public void onDraw(Canvas canvas, Rect bounds) {
        // Copied, so later changes to the caller's rectangle do not affect tap normalization.
        m_bounds = new Rect(bounds);
        // Set only once, from the shorter side: bounds of 360 by 330 give 330 for both sizes.
        if (POI.large_size_x == 0) {
            POI.large_size_x = Math.min(bounds.width(), bounds.height());
            POI.large_size_y = POI.large_size_x;
        }

        if (!m_ambient)
            update();

        Time time = new Time();
        time.setToNow();
        m_user_interface.draw(canvas, bounds, m_ambient, time);

        // Each drawn frame queues the next, which keeps the loop going until ambient mode or
        // destruction.
        schedule_next_frame();
    }

    /**
     * Forces an update and redraw outside the frame loop; the following onDraw updates again with
     * a small elapsed time.
     */
    public void update_internal() {
        update();
        m_host.invalidateCanvas();
    }

    public void setAmbient(boolean ambient) {
        m_ambient = ambient;
        if (ambient) {
            m_handler.removeCallbacks(m_next_frame);
            // Clearing the flag lets schedule_next_frame queue again once ambient mode ends; the
            // single invalidate redraws the frozen state in ambient style.
            m_frame_pending = false;
            m_host.invalidateCanvas();
        } else {
            schedule_next_frame();
        }
    }

    public boolean on_back_pressed() {
        return m_user_interface.on_back_pressed(false);
    }

    /**
     * A gesture starts with TAP_DOWN, and later events are measured from its position. Moves under
     * the threshold are ignored until one crosses it. After that, every move reports the offset
     * from the down point as a fraction of the screen. An up confirms a swipe, or otherwise
     * selects at the up position.
     */
    public void onTapCommand(InputAction action, int x, int y, long time) {
        float w = m_bounds.width();
        float h = m_bounds.height();
        long now = System.currentTimeMillis();

        if (action == InputAction.TAP_DOWN) {
            m_tap_down_x = x;
            m_tap_down_y = y;
            m_tap_down_time = now;
            m_swiping = false;
            m_user_interface.user_interaction_tap(WWInput.Action.INPUT_TAP_PRECALL, x / w, y / h, 0, false);
            return;
        }

        float dx = (x - m_tap_down_x) / w;
        float dy = (y - m_tap_down_y) / h;

        if (action == InputAction.TAP_MOVE) {
            if (!m_swiping && Math.abs(dx) < SWIPE_THRESHOLD && Math.abs(dy) < SWIPE_THRESHOLD)
                return;
            m_swiping = true;
            m_user_interface.user_interaction_tap(WWInput.Action.INPUT_SWIPE_MOVE, dx, dy, 0, false);
        } else if (m_swiping) {
            m_swiping = false;
            // Clamped to 1 ms so an up in the same millisecond as the down does not divide by
            // zero. Example: dx 0.3 and dy 0.1 over 200 ms give 0.3 / 0.2 = 1.5 screens per
            // second, taken from the larger axis with its sign.
            float dt_s = Math.max(0.001f, (now - m_tap_down_time) / 1000.0f);
            float velocity = (Math.abs(dx) > Math.abs(dy) ? dx : dy) / dt_s;
            m_user_interface.user_interaction_tap(WWInput.Action.INPUT_SWIPE_CONFIRM, dx, dy, velocity, true);
        } else {
            m_user_interface.user_interaction_tap(WWInput.Action.INPUT_SELECT, x / w, y / h, 0, false);
        }
    }

    public void whenDestroyed() {
        // Setting this makes any later schedule_next_frame call return early, so no frame is
        // queued after destruction.
        m_ambient = true;
        m_handler.removeCallbacks(m_next_frame);
        m_sensor_data.stop();
        m_user_interface.onDestroy();
    }

    //**********************************************************************************************

    public static void init_compatibility(Context context) {
        // Stored values win; missing keys keep the current Misc values.
        SharedPreferences prefs = context.getSharedPreferences(Misc.PREFERENCES_NAME, Context.MODE_PRIVATE);
        Misc.preferred_language = prefs.getString("preferred_language", Misc.preferred_language);
        Misc.article_text_size = prefs.getFloat("article_text_size", Misc.article_text_size);
        Misc.show_twitter = prefs.getBoolean("show_twitter", Misc.show_twitter);

        // One character per language, '1' for enabled: "10110" enables the first, third and
        // fourth. A shorter string leaves the remaining flags as they are, and extra characters
        // are ignored.
        String languages = prefs.getString("languages", "");
        boolean[] lang_bools = Misc.get_lang_bools();
        for (int i = 0; i < Math.min(languages.length(), lang_bools.length); i++)
            lang_bools[i] = languages.charAt(i) == '1';
    }

    /**
     * Both fields point to the same file. ensure_data_exists reads main_data_file_backup, so this
     * must run before it.
     */
    public static void set_main_datafile(File file) {
        Misc.main_data_file = file;
        Misc.main_data_file_backup = file;
    }

    // true when the complete main data file is there; else prepares the fallback data set and starts the download
    public static boolean ensure_data_exists(Context context, IDownloaderClient client, GoogleApiClient google_api_client) {
        File main_file = Misc.main_data_file_backup;
        // A file of any other size counts as incomplete, such as one cut short during a download.
        if (main_file.exists() && main_file.length() == Config.OBB_MAIN_DATAFILE_FILESIZE)
            return true;

        prepare_default_fallback(context);

        if (thin_download_listener == null)
            thin_download_listener = new DownloadListener();

        // Without a Google API client, or when isWatchAW2 is set, the expansion downloader fetches
        // the file; otherwise it is requested through the Wearable data layer.
        if (google_api_client == null || isWatchAW2) {
            try {
                PendingIntent pending_intent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
                int result = DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pending_intent, ExpansionFileDownloaderService.class);
                // The stub is made only when a download is needed and only once, so repeated calls
                // do not create more clients.
                if (result != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED && mDownloaderClientStub == null)
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(client, ExpansionFileDownloaderService.class);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            pull_data(google_api_client);
        }

        return false;
    }

    // copies the bundled default data set out of the assets, once; under another name until it is complete
    private static void prepare_default_fallback(Context context) {
        File file = new File(context.getFilesDir(), DEFAULT_DATASET_NAME);
        try {
            if (!file.exists()) {
                // The copy goes to a .part file and is renamed only when complete. This keeps an
                // interrupted copy from leaving a default.blob that the exists check would accept.
                File part = new File(context.getFilesDir(), DEFAULT_DATASET_NAME + ".part");
                try (InputStream input = context.getAssets().open(DEFAULT_DATASET_NAME);
                     OutputStream output = new FileOutputStream(part)) {
                    byte[] buf = new byte[64 * 1024];
                    int length;
                    while ((length = input.read(buf)) != -1)
                        output.write(buf, 0, length);
                }
                if (!part.renameTo(file))
                    throw new IOException("could not rename " + part + " to " + file);
            }
            // Set on every successful call, including when the file was copied earlier; on failure
            // it keeps its previous value.
            Misc.default_fallback_file = file;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // asks the phone for the main data file (older Wear)
    public static void pull_data(GoogleApiClient google_api_client) {
        Misc.transfer__start_time = System.currentTimeMillis();
        // The start time in the path makes each request a distinct data item, so a repeated
        // request is still a new change; the same time is kept in Misc for transfer progress.
        Wearable.DataApi.putDataItem(google_api_client, PutDataRequest.create("/PULL_DATAFILE_" + Misc.transfer__start_time));
    }
}
