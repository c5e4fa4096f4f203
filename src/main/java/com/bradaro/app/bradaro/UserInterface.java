/*
 * Runs the main screen of a location-based POI browser: it turns taps and swipes into turn offsets
 * on a SectoredPOIView, switches between a minimal and an enhanced mode through animated values,
 * and draws the focused POI with its neighbours, a compass, a headline and touch feedback. Two
 * loops share the state: update() measures heading speed, advances the Animator and calls
 * update_focus_poi, which reads the POI at offset 0, hands changes to the animator and loads or
 * unloads POI data around it; draw() reads the same animated values to lay out each frame. Input
 * enters through user_interaction_tap and evaluate_tap, which forward to the description and
 * search overlays when they accept it, or else open dialogs, change the offset or switch the mode.
 * Shared state includes the static layout scales set at the start of each frame and the vr result
 * that each get_poi call overwrites. update_focus_poi does nothing until the first frame has
 * configured the description view's bounds.
 */
package com.bradaro.app.bradaro;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rundbligg.switzerland.R;
import com.twitter.sdk.android.core.models.Tweet;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the root overlay: it owns the two child overlays in ui_overlays, and is itself enabled
 * or disabled as control passes to or from them in transition_to_overlay.
 */
public class UserInterface extends UI_Overlay {

    /**
     * List positions in the display-options dialog: the toggle row sits at 0 and the close row at
     * 1, matching the rows built by update_display_options_list.
     */
    static final int DISPLAY_OPTION_TWITTER_ENABLED = 0;
    static final int DISPLAY_OPTION_CLOSE = 1;

    /**
     * Action codes for the POI dialog. Rows are mapped to these codes through item_translator, so
     * a code need not equal its row position: on a watch, row 1 maps to POI_ACTION_SEARCH, which
     * is 3.
     */
    static final int POI_ACTION_ROUTING = 0;
    static final int POI_ACTION_TRIPADVISOR = 1;
    static final int POI_ACTION_WIKI = 2;
    static final int POI_ACTION_SEARCH = 3;
    static final int POI_ACTION_TWITTER = 4;
    static final int POI_ACTION_CLOSE = 5;

    /**
     * Action codes for the settings dialog rows, mapped through that dialog's own item_translator.
     */
    static final int SETTINGS_ACTION_LANGUAGE = 0;
    static final int SETTINGS_ACTION_CLOSE = 1;

    public static final float SMALL_ESCAPE_LOCATION = 0.8f;
    /**
     * Normalized tap height below which a phone tap in minimal mode opens search directly; 0.25
     * means the top quarter of the screen.
     */
    public static final float UPPER_LOCATION = 0.25f;

    /**
     * Static flag that draw_internal sets false while the compass strip may show (center less than
     * six steps from the turn offset and location not forced) and true otherwise.
     */
    static boolean is_distance_sorted = true;
    /**
     * Layout scales recomputed each frame by predraw_background against a 360 by 360 reference.
     * Text sizes, radii and stroke widths in this class multiply by these values, so they hold
     * their initial value of 1 until the first frame is drawn.
     */
    public static float m_draw_reference_ratio = 1;
    public static float m_draw_reference_scale = 1;
    public static float m_draw_reference_scale_x = 1;
    public static float m_draw_reference_scale_y = 1;

    /**
     * Fixed palette; draw_internal copies color0 and color1 into the theme colors on every frame.
     */
    public static int color0 = Color.parseColor("#AEF6FF");
    public static int color1 = Color.parseColor("#9EA6B2");
    public static int color2 = Color.parseColor("#FFD5CF");
    public static int color3 = Color.parseColor("#A8B288");
    public static int color4 = Color.parseColor("#fde203");

    public static int color0_bg_alert = Color.parseColor("#FFA9B3");
    public static int color1_fg_highlight = Color.parseColor("#FFF500");
    public static int color2_fg_main_text = Color.parseColor("#FFFFFF");
    public static int color3_fg_optional = Color.parseColor("#FFFB95");
    public static int color3_fg_optional_half = Color.parseColor("#888542");
    public static int color4_bg_passive_element = Color.parseColor("#88AEC2");
    public static int color4_bg_passive_element_half = Color.parseColor("#445761");
    static Misc.ContinuousMeasurement needle_angle_approx = new Misc.ContinuousMeasurement(0.0f, 0.3f);

    /**
     * Reusable result that format_distance_m fills in draw_distance, so no new object is made per
     * drawn POI.
     */
    static TextFormatter.FormatResult distance_txt = new TextFormatter.FormatResult("", "");
    public static final String ESCAPE_DOWN = "\u25BC";
    public static final String ESCAPE_UNDO = "\uf0e2";
    public static final String ESCAPE_UP = "\u25B2";
    /**
     * Set when a tap arrives, backdated by tap_repeat_delta_ms.
     */
    long last_tap_time;
    int last_tap_type;
    Paint icon_paint = new Paint();
    /**
     * Horizontal image displacement of an active swipe, signed like swipe_x and capped at
     * center_img_displace.
     */
    float swipe_offset;
    /**
     * Fraction 0..1 of center_img_displace the swipe has reached; evaluate_tap compares it with
     * 0.3 to decide whether a released swipe snaps back.
     */
    float swipe_amount_nrm;
    /**
     * Scale from swipe distance to image displacement: a swipe_x of 0.4 gives 0.1.
     */
    float swipe_effect = 0.25f;
    /**
     * Starting point of the next image_change_transition; update_focus_poi consumes it and resets
     * it to 0.
     */
    float transition_start_nrm;

    /**
     * Shared result that get_poi overwrites on every call, so a caller must read .target before
     * the next get_poi.
     */
    SectoredPOIView.ViewResult vr = new SectoredPOIView.ViewResult();
    /**
     * Child overlays in priority order: input and back presses go to the first entry that wants
     * them, so the description view takes precedence over search.
     */
    private LinkedList<UI_Overlay> ui_overlays = new LinkedList<>();
    private POI selected_poi;
    /**
     * Together with tap_index, selects the enlarged time paint when a tap lands in the area that
     * Misc.getTapIndex reports as 2.
     */
    private boolean tap_in_progress = false;
    private int tap_index;
    long last_action_in_enhanced_mode_timestamp = 0;
    long enhanced_mode_max_inactivity_duration_ms = 7000; //after this inactivity in enhanced mode, the watch goes back to minimal mode

    Paint focus_image_paint_full = new Paint();
    Paint focus_image_paint_transparent = new Paint();

    /**
     * 0 means minimal and 1 enhanced; nearly every position, size and alpha in the draw code is
     * interpolated by this value (the locals named mixer and mixer2).
     */
    public Animator.AnimatedValue<Float> minimal_to_extended_transition = new Animator.AnimatedValue<Float>(0.0f, Animator.FloatAnimatorInvCos);
    /**
     * Runs from transition_start_nrm to 1 after each accepted focus change; the draw code turns 1
     * minus its value into the sliding offset of the incoming image.
     */
    public Animator.AnimatedValue<Float> image_change_transition = new Animator.AnimatedValue<Float>(1.0f, Animator.FloatAnimatorLinear);
    /**
     * Smoothed heading change, fed in update with each tick's angle delta and duration;
     * get_needed_fps scales its estimate into a frame rate.
     */
    Misc.ContinuousMeasurement angle_change_speed = new Misc.ContinuousMeasurement(0,0.5f);
    /**
     * Smoothed angle from the current location to the focused POI, used to turn the compass
     * needle.
     */
    Misc.ContinuousMeasurement angle_to_target_measure = new Misc.ContinuousMeasurement(0,0.2f);
    /**
     * Vertical shift of the whole main layout, rebuilt on each frame in draw_internal from the
     * cross-fade and any vertical swipe.
     */
    float main_y_offset = 0.0f;
    LinkedList<TouchFeedback> feedbacks = new LinkedList<>();
    Paint feedback_paint = new Paint();
    public ViewMode current_view_mode = ViewMode.MINIMAL;
    /**
     * Largest horizontal displacement a swipe can produce, in screen widths.
     */
    float center_img_displace = 0.2f;

    /**
     * Focus POI from the previous update_focus_poi; comparing its page_id detects a focus change,
     * and setting it to null forces one.
     */
    private POI prev_frame_poi = null;
    public GridCell.City focus_poi_closest_city = null;
    public int color_default = Color.parseColor("#FFFFFF");
    public int m_draw_current_theme_color = color_default;
    public int m_draw_current_theme_color_dark = color_default;
    /**
     * Reused keep-set that unload_pois fills on every call.
     */
    HashSet<POI> m_used_pois = new HashSet<POI>();

    Paint image_border_paint = new Paint();
    Paint debug_paint = TextFormatter.createTextPaint(Color.WHITE, 10);
    Paint direction_needle_paint = new Paint();

    /**
     * While true the view is sliding back to minimal mode with a reset pending; draw_poi_image
     * then fades images with the transition instead of keeping them fully visible.
     */
    boolean reset_to_minimal_smooth = false;
    /**
     * False until the halfway point of that slide, where handle_transition_to_minimal_smooth
     * clears the forced location and turn offset exactly once.
     */
    boolean reset_to_minimal_smooth__flip_done = true;

    public int selected_upper_menu = 0;

    /**
     * Last tap position in normalized screen units 0..1, compared against the 0.25, 0.33, 0.66 and
     * 0.75 zone borders in evaluate_tap.
     */
    float tap_x = 0.0f;
    float tap_y = 0.0f;
    long tap_repeat_delta_ms = 800;
    float tap_velocity = 0;
    /**
     * Signed swipe displacement, copied from the tap position while INPUT_SWIPE_MOVE events
     * arrive; only the signs and relative sizes of x and y choose the direction.
     */
    float swipe_x = 0.0f;
    float swipe_y = 0.0f;
    boolean swipe_active = false;
    /**
     * Set when a precall already switched to enhanced mode, so the select that follows it is
     * swallowed once.
     */
    boolean reject_next_tap = false;
    /**
     * Time of the last back press that reached the quit check; starting at 0 makes the first press
     * always show the toast.
     */
    long m_last_quit_press = 0;

    /**
     * Vertical layout offset kept after a swipe ends, applied while this view is active.
     */
    float last_swipe_y_offset = 0.0f;

    /**
     * Vertical layout offset of the swipe in progress, 0.2 times swipe_y.
     */
    float current_swipe_y_offset = 0.0f;

    final String checked_square = "\u2611";
    final String unchecked_square = "\u2610";
    final String sel_favourite = "\u2606";
    /**
     * Incremented when update_closest sees a changed list, and passed to the twitter manager
     * together with the POI list.
     */
    long poi_list_version = 0;
    /**
     * Heading from the previous update; null until the first tick, so no speed is measured then.
     */
    Float last_angle = null;

    Misc.BufferedText txt_logo = new Misc.BufferedText();
    Misc.BufferedText txt_headline = new Misc.BufferedText();

    /**
     * Scratch results for the headline distances in draw_internal.
     */
    TextFormatter.FormatResult tmp_distance = new TextFormatter.FormatResult("","");
    TextFormatter.FormatResult tmp_city_distance = new TextFormatter.FormatResult("", "");
    /**
     * Timestamp of the previous draw_internal; the delta feeds the needle smoothing.
     */
    long last_draw_time = System.currentTimeMillis();
    /**
     * Set from the use_short_texts argument; selects watch layouts, the shorter POI menu and skips
     * preview texts.
     */
    public boolean is_watch;
    public boolean is_watchface;
    Res m_res;
    public ResourceManager m_resources;
    public Animator animator;
    public GridManager m_gridManager;
    SensorData m_sensor_data;
    public SectoredPOIView m_sectored_poi_view;

    UI_DescriptionView ui_description_mode;
    UI_Search ui_search;

    /**
     * Wires sensor data, grid manager and resources into the view, creates the SectoredPOIView and
     * both overlays, and prepares the paints; the view starts enabled in minimal mode.
     */
    public UserInterface(Context context, Res res, GridManager grid_manager, SensorData sensor_data, ResourceManager resource_manager, boolean use_short_texts, boolean isWatchFace) {
        super(context, null, res);

        is_watch = use_short_texts;
        is_watchface = isWatchFace;
        this.m_res = res;
        m_resources = resource_manager;

        // The inherited m_userInterface points at this instance; this class reads sensor data,
        // context and resources through it, and it is set before the animator and overlays, which
        // receive this instance, are created.
        m_userInterface = this;
        animator = new Animator(this);
        set_enabled(true);

        this.m_gridManager = grid_manager;
        this.m_sensor_data = sensor_data;
        this.m_sectored_poi_view = new SectoredPOIView(grid_manager);
        ui_description_mode = new UI_DescriptionView(context, this, res);
        ui_search = new UI_Search(context, res, this, sensor_data);


        // The order added here is the priority order used by the loops over ui_overlays.
        ui_overlays.add(ui_description_mode);
        ui_overlays.add(ui_search);

        background_paint = new Paint();
        background_paint.setColor(Color.BLACK);
        background_color_ambient = Color.BLACK;

        time_paint = TextFormatter.createTextPaint(Color.WHITE, 45);
        time_position_x = 0.5f;

        // Copy of time_paint 4 px larger, used while a tap in area 2 is in progress.
        time_paint_tapped = new Paint(time_paint);
        time_paint_tapped.setTextSize(time_paint.getTextSize() + 4);
        time_ambient_paint = TextFormatter.createTextPaint(Color.WHITE, 80);

        poi_name_x = 0.5f;
        poi_name_y = 0.2f;

        border_paint = new Paint();
        border_paint.setAntiAlias(true);
        border_paint.setDither(true);
        border_paint.setColor(Color.WHITE);
        border_paint.setStyle(Paint.Style.STROKE);

        generic_paint = new Paint();
        generic_paint.setAntiAlias(true);
        generic_paint.setDither(true);
        generic_paint.setColor(Color.parseColor("#d8e2f9"));
        generic_paint.setStyle(Paint.Style.FILL);
        generic_paint.setStrokeWidth(3f);

        generic_text_paint = new Paint();

        ww_logo_paint = TextFormatter.createTextPaint(Color.LTGRAY, 14);
        ww_logo_paint.setFakeBoldText(true);
        // Copy taken now, so later size and color changes to ww_logo_paint do not reach the paint
        // used for the ambient logo text.
        ww_logo_paint_small = new Paint(ww_logo_paint);


        image_border_paint.setStyle(Paint.Style.STROKE);
        image_border_paint.setStrokeWidth(2f);
        image_border_paint.setAntiAlias(true);

        // Copies the stroke setup of image_border_paint as it is at this point; later changes to
        // either paint stay separate.
        generic_stroke_paint = new Paint(image_border_paint);

        debug_paint.setAntiAlias(true);
        debug_paint.setDither(true);
        debug_paint.setColor(Color.parseColor("#ffffff"));
        debug_paint.setStyle(Paint.Style.FILL);
        debug_paint.setStrokeWidth(3f);

        direction_needle_paint.setAntiAlias(true);
        direction_needle_paint.setDither(true);
        direction_needle_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        direction_needle_paint.setColor(Color.parseColor("#FFFFFF"));
        direction_needle_paint.setStrokeJoin(Paint.Join.ROUND);
        direction_needle_paint.setStrokeCap(Paint.Cap.ROUND);
        direction_needle_paint.setStrokeWidth(4.0f);

        compass_strip = new CompassStrip();

    }

    /**
     * Named screen regions for rectangular touch feedback; new_touch_sector maps each one to a
     * normalized rectangle.
     */
    public enum FEEBACK_TYPE {
        LEFT_LOWER_HALF, RIGHT_LOWER_HALF, LEFT_LOWER_TWOTHIRDS, RIGHT_LOWER_TWOTHIRDS, LEFT, RIGHT, LEFT_UPPER_TWOTHIRDS, RIGHT_UPPER_TWOTHIRDS, LEFT_LOWER, RIGHT_LOWER
    }


    enum FeedbackType {RECT, CIRCLE}

    /**
     * A fading highlight, either a normalized rectangle or a circle; lifetime animates from 1 to 0
     * over 0.3 s, and update_feedbacks drops the entry once that animation stops.
     */
    public class TouchFeedback {

        RectF location;
        float x, y, radius;
        FeedbackType type;
        Animator.AnimatedValue<Float> lifetime = new Animator.AnimatedValue<Float>(1.0f, Animator.FloatAnimatorLinear);
    }

    /**
     * x and y are normalized screen positions; radius is a fraction of the shorter screen side,
     * applied in draw_feedbacks.
     */
    void new_touch_feedback(float x, float y, float radius) {
        TouchFeedback tf = new TouchFeedback();
        tf.type = FeedbackType.CIRCLE;
        tf.x = x;
        tf.y = y;
        tf.radius = radius;
        animator.transition(tf.lifetime, 0.3f, 0f);
        feedbacks.add(tf);
    }

    void new_touch_feedback(RectF location) {
        TouchFeedback tf = new TouchFeedback();
        tf.type = FeedbackType.RECT;
        tf.location = location;
        animator.transition(tf.lifetime, 0.3f, 0f);
        feedbacks.add(tf);
    }

    /**
     * Rectangles are in normalized units and reach past 0 and 1 horizontally, so only their inner
     * rounded edge shows. LEFT and RIGHT run from 0.11 to the bottom, the LOWER ones cover the
     * bottom fifth, the HALF ones start at 0.45.
     */
    void new_touch_sector(FEEBACK_TYPE sector_to_touch) {

        switch (sector_to_touch) {
            case LEFT:
                new_touch_feedback(new RectF(-0.25f, 0.11f, 0.2f, 1.0f));
                break;
            case RIGHT:
                new_touch_feedback(new RectF(0.8f, 0.11f, 1.25f, 1.0f));
                break;
            case LEFT_LOWER:
                new_touch_feedback(new RectF(-0.25f, 0.8f, 0.33f, 1.0f));
                break;
            case RIGHT_LOWER:
                new_touch_feedback(new RectF(0.66f, 0.8f, 1.25f, 1.0f));
                break;
            case LEFT_LOWER_HALF:
                new_touch_feedback(new RectF(-0.25f, 0.45f, 0.4f, 1.0f));
                break;
            case RIGHT_LOWER_HALF:
                new_touch_feedback(new RectF(0.6f, 0.45f, 1.25f, 1.0f));
                break;
            case LEFT_LOWER_TWOTHIRDS:
                new_touch_feedback(new RectF(-0.25f, 0.275f, 0.25f, 1.0f));
                break;
            case RIGHT_LOWER_TWOTHIRDS:
                new_touch_feedback(new RectF(0.75f, 0.275f, 1.25f, 1.0f));
                break;
            case LEFT_UPPER_TWOTHIRDS:
                new_touch_feedback(new RectF(-0.25f, 0, 0.25f, 0.75f));
                break;
            case RIGHT_UPPER_TWOTHIRDS:
                new_touch_feedback(new RectF(0.75f, 0, 1.25f, 0.75f));
                break;
            default:
                break;
        }


    }

    /**
     * Alpha follows sin(p(1−p)π) of the lifetime p, so it is zero at start and end and peaks at p
     * = 0.5: p(1−p) = 0.25, sin(π/4) ≈ 0.71, alpha ≈ 255 × 0.25 × 0.71 ≈ 45.
     */
    void draw_feedbacks(Canvas canvas, Rect outRect) {

        for (TouchFeedback tf : feedbacks) {
            float progress = animator.get(tf.lifetime);
            float b = (float) Math.sin(progress * (1 - progress) * Math.PI);
            feedback_paint.setColor(Color.WHITE);
            feedback_paint.setAlpha((int) (255 * 0.25f * b));
            feedback_paint.setAntiAlias(true);
            feedback_paint.setStyle(Paint.Style.FILL);
            if (tf.type == FeedbackType.RECT) {
                // Normalized bounds are scaled to pixels by the output size; the corner radius is
                // 5 % of each side.
                Misc.drawRoundedRect(canvas, tf.location.left * outRect.width(), tf.location.top * outRect.height(), tf.location.right * outRect.width(), tf.location.bottom * outRect.height(), 0.05f * outRect.width(), 0.05f * outRect.height(), false, feedback_paint);
            } else if (tf.type == FeedbackType.CIRCLE) {
                float radius = tf.radius * Math.min(outRect.width(), outRect.height());
                canvas.drawOval(new RectF(tf.x * outRect.width() - radius, tf.y * outRect.height() - radius, tf.x * outRect.width() + radius, tf.y * outRect.height() + radius), feedback_paint);
            }
        }
    }

    /**
     * Removes through the iterator, since removing from the list inside a for-each loop would
     * throw ConcurrentModificationException.
     */
    void update_feedbacks() {
        for (Iterator<TouchFeedback> iterator = feedbacks.iterator(); iterator.hasNext(); ) {
            TouchFeedback tf = iterator.next();
            if (animator.still_running(tf.lifetime)) continue;
            iterator.remove();
        }
    }

    /**
     * Receives the progress toward minimal mode (update passes 1 minus the mode transition). Past
     * 0.5, while images are mid-fade, the pending reset runs once: forced location and the
     * out-of-range flag are cleared, the turn offset returns to 0 and the focus is recomputed. At
     * 1.0 the smooth-reset flag ends. set_view_mode passes 1.0 to finish a pending reset at once.
     */
    void handle_transition_to_minimal_smooth(float min_to_extended_t) {

        if (!reset_to_minimal_smooth__flip_done && min_to_extended_t >= 0.5f) {
            reset_to_minimal_smooth__flip_done = true;
            m_userInterface.m_sensor_data.set_forced_location(null);
            Misc.chosen_latlng_is_out_of_range = false;
            this.m_sectored_poi_view.set_turn_offset(0);
            update_focus_poi(0);
        }

        if (reset_to_minimal_smooth && min_to_extended_t >= 1.0f) {
            reset_to_minimal_smooth = false;
        }
    }

    /**
     * Drops references to the grid manager, resources and overlays; calls that reach ui_overlays
     * after this would meet a null list.
     */
    public void onDestroy() {
        m_userInterface = null;
        ui_overlays = null;
        m_gridManager = null;
        m_resources = null;

    }

    /**
     * Shorthand without a search page to return to.
     */
    public void transition_to_overlay(UI_Overlay to, UI_Overlay from) {
        transition_to_overlay(to, from, null);
    }

    /**
     * Moves control between this view and an overlay. With a target, the POI comes from the source
     * overlay or the focused POI, and the target is enabled. With to null, control returns here;
     * if search_from_page_id is given, the offset is reset and the list is walked outward from
     * offset 1 until that page is found, whose index becomes the turn offset. The source, or this
     * view when from is null, is then disabled and the focus refreshed.
     */
    public void transition_to_overlay(UI_Overlay to, UI_Overlay from, Long search_from_page_id) {
        if (to != null) {

            selected_poi = (from == null) ? get_poi(this.vr, 0).target : from.target_poi;

            if (selected_poi != null)
                to.set_target_poi(selected_poi);

            to.set_enabled(true);
            // Keeps the swipe's vertical offset so the main layout stays shifted while the overlay
            // is shown.
            last_swipe_y_offset = current_swipe_y_offset;
        } else {

            last_swipe_y_offset = 0;
            current_swipe_y_offset = 0;

            if (search_from_page_id != null) {
                update_location_view();
                this.m_sectored_poi_view.set_turn_offset(0);
                POI closest_poi = this.get_poi(this.vr, 0).target;
                // The walk stops at the requested page or when it meets the offset-0 POI's page_id
                // again, leaving the offset at 0 in that case.
                for (int i = 1; ; i++) {
                    POI poi = this.get_poi(this.vr, i).target;
                    if (poi.page_id() == closest_poi.page_id()) {
                        break;
                    }
                    if (poi.page_id() == search_from_page_id) {
                        this.m_sectored_poi_view.add_turn_offset(i);
                        break;
                    }
                }
            }

            set_enabled(true);
        }

        if (from != null)
            from.set_enabled(false);
        else
            set_enabled(false);

        // A non-null delta of 0 makes update_focus_poi hand the focus to the animator even when it
        // did not change.
        enhanced_mode_keepalive();
        update_focus_poi(0);

    }

    private void enhanced_mode_keepalive() {
        last_action_in_enhanced_mode_timestamp = System.currentTimeMillis();
    }

    /**
     * Switching between the two modes animates minimal_to_extended_transition over 0.4 times the
     * base: a base of 1.0 takes 0.4 s and 2.7 takes 1.08 s. Calling with the current mode starts
     * no animation and only stores the mode, plus the keepalive for ENHANCED.
     */
    public void set_view_mode(ViewMode view_mode_to, float enhanced_mode_transition_time_base_s) {

        // Entering enhanced mode first finishes any pending smooth reset, so both reset flags are
        // settled before browsing starts.
        if (view_mode_to == ViewMode.ENHANCED) {
            handle_transition_to_minimal_smooth(1.0f);
            enhanced_mode_keepalive();
        }

        float trans_len_s = 0.4f * enhanced_mode_transition_time_base_s;

        if (current_view_mode == ViewMode.MINIMAL && view_mode_to == ViewMode.ENHANCED) {

            // Location updates are held back while browsing in enhanced mode, unless a location is
            // forced; they are applied on the way back to minimal.
            if (!m_sensor_data.is_location_forced())
                m_sensor_data.do_postpone_location_updates = true;

            animator.transition(this.minimal_to_extended_transition, trans_len_s, 1.0f);
        }

        if (current_view_mode == ViewMode.ENHANCED && view_mode_to == ViewMode.MINIMAL) {

            // Held-back updates are applied before postponing is switched off.
            m_sensor_data.apply_any_postponed_location_updates();
            m_sensor_data.do_postpone_location_updates = false;

            animator.transition(this.minimal_to_extended_transition, trans_len_s, 0.0f);
        }

        current_view_mode = view_mode_to;
    }

    /**
     * Clears all swipe state; evaluate_tap calls it before handing a tap on, so leftover
     * displacement does not shift the next frame.
     */
    private void reset_swipe() {
        swipe_x = 0.0f;
        this.swipe_y = 0.0f;
        swipe_amount_nrm = 0.0f;
        swipe_offset = 0.0f;
        swipe_active = false;
    }

    /**
     * Back handling in priority order: an active overlay takes it; a forced location starts a slow
     * smooth reset to minimal; enhanced mode returns to minimal; otherwise the quit check runs.
     * Returning false tells the caller that back was not consumed.
     */
    @Override
    public boolean on_back_pressed(boolean handled_by_other_ui_element) {

        for (UI_Overlay overlay : ui_overlays)
            if (overlay.is_active())
                return overlay.on_back_pressed(handled_by_other_ui_element);

        if (m_sensor_data.is_location_forced()) {
            this.selected_upper_menu = 0;
            reset_to_minimal_smooth = true;
            reset_to_minimal_smooth__flip_done = false;
            set_view_mode(ViewMode.MINIMAL, 2.7f);
            return true;
        }


        if (current_view_mode == ViewMode.ENHANCED) {
            float ui_animation_time_base = 1.0f;

            // Non-null 0 forces the focus update after the mode change.
            Integer update_selection = 0;

            // A turned list is reset smoothly over a 2.7 base (1.08 s), with the offset cleared at
            // the halfway flip; an unturned list without orientation input is set to offset 0 at
            // once.
            if (this.m_sectored_poi_view.get_turn_offset() != 0) {
                reset_to_minimal_smooth = true;
                reset_to_minimal_smooth__flip_done = false;
                ui_animation_time_base = 2.7f;
            } else {
                if (!this.m_sectored_poi_view.orientation_usage_active())
                    this.m_sectored_poi_view.set_turn_offset(0);
            }

            set_view_mode(ViewMode.MINIMAL, ui_animation_time_base);
            update_focus_poi(update_selection);
            return true;
        }


        // Two presses within 1000 ms: the first shows the quit toast and consumes the event, the
        // second returns false so the caller can exit. Presses 1.5 s apart each show the toast
        // again.
        long current_time = System.currentTimeMillis();
        long dt = current_time - m_last_quit_press;
        m_last_quit_press = current_time;
        if (dt > 1000) {
            Toast.makeText(m_context, R.string.quit_confirm, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the rows in place: one per available language with a check glyph and the first
     * field of its language info, then a final row whose index equals the language count, which
     * the click handler treats as close.
     */
    private void update_language_options_list(List<String> languages_display_list) {
        languages_display_list.clear();
        String all_languages[] = Misc.get_available_languages();
        // Reads a clone, so the row text reflects the flags at this moment.
        boolean all_selected_languages[] = Misc.get_lang_bools().clone();
        for (int i = 0; i < all_languages.length; i++) {
            String[] lang_info = Misc.get_language_infos(all_languages[i]);
            languages_display_list.add((all_selected_languages[i] ? checked_square : unchecked_square) + " " + lang_info[0]);
        }
        languages_display_list.add("\uf410");
    }

    /**
     * Nulling prev_frame_poi makes the next update_focus_poi treat the focus as new; the
     * description overlay reloads and the closest list is recomputed with a forced update.
     */
    private void options_changed_reload_pois() {

        prev_frame_poi = null; //force re-update
        ui_description_mode.trigger_reload();
        update_closest(true);
        update_focus_poi(0);

    }

    /**
     * Opens a single-choice dialog that toggles languages and stays open, refreshing its rows
     * after each click. Item size is 12 % of the description view's cached width: 400 px gives 48
     * px text and a 172 px dialog on phones. It relies on cached_bounds, which draw_internal sets
     * through configure.
     */
    private void choose_languages() {

        final List<String> languages_display_list = new ArrayList<>();
        update_language_options_list(languages_display_list);

        final float ITEM_SIZE_PX = 0.12f * ui_description_mode.cached_bounds.width();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.m_context, R.style.MyDialogTheme);
        builder
                .setSingleChoiceItems(new ArrayAdapter<String>(this.m_context, android.R.layout.simple_list_item_1, languages_display_list) {
                    public View getView(int position, View convertView, ViewGroup parent) {

                        // The last row, at the index equal to the language count, is the close
                        // row, drawn smaller in the passive color.
                        boolean is_exit_item = (position == Misc.get_available_languages().length);
                        View view = super.getView(position, convertView, parent);
                        TextView text_view = (TextView) view;
                        text_view.setTypeface(m_res.font_awesome);
                        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ITEM_SIZE_PX * (is_exit_item ? 0.7f : 1.0f));
                        text_view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        text_view.setPadding(15,15,15,15);
                        text_view.setTextColor(is_exit_item ? color4_bg_passive_element : Color.WHITE);
                        text_view.setText(languages_display_list.get(position));

                        return text_view;
                    }
                }, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int position) {

                        // The close row cancels without touching the settings.
                        if (position == Misc.get_available_languages().length) {
                            di.cancel();
                            return;
                        }

                        // Toggles the clicked language in the array returned by get_lang_bools;
                        // store_preferences is called further down.
                        boolean all_selected_languages[] = Misc.get_lang_bools();
                        if (all_selected_languages[position])
                            all_selected_languages[position] = false;
                        else
                            all_selected_languages[position] = true;

                        // A preferred language that was just switched off is cleared.
                        if (!Misc.is_lang_enabled(Misc.preferred_language)) {
                            Misc.preferred_language = "";
                        }

                        String first_selected_lang = null;
                        int num_selected_languages = 0;
                        for (int i = 0; i < all_selected_languages.length; i++) {
                            if (all_selected_languages[i]) {
                                num_selected_languages++;
                                first_selected_lang = Misc.get_available_languages()[i];
                            }
                        }

                        // Switching off the last language turns all of them back on, so the
                        // selection never stays empty; with exactly one left it becomes the
                        // preferred language. Example: only the second of three is on and is
                        // tapped again, the count is 0, and all three come back on.
                        if (num_selected_languages == 0) {
                            for (int i = 0; i < all_selected_languages.length; i++) {
                                all_selected_languages[i] = true;
                            }
                        } else if (num_selected_languages == 1) {
                            Misc.preferred_language = first_selected_lang;
                        }

                        // Reloads POIs and persists, then rebuilds the rows and notifies the
                        // adapter so the check glyphs redraw in the open dialog.
                        options_changed_reload_pois();
                        Misc.store_preferences(m_context);
                        update_language_options_list(languages_display_list);
                        ((ArrayAdapter) ((AlertDialog) di).getListView().getAdapter()).notifyDataSetChanged();
                    }

                });
        AlertDialog dialog = builder.create();
        // Phone dialog width: 3.6 item sizes.
        int dialog_width = (int) (3.6 * ITEM_SIZE_PX);

        // On phones the width is applied twice: to the content view's layout params when the
        // dialog shows, and to the window attributes right after show(); watches keep the default
        // width.
        if (!is_watch)
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    View decorView = ((AlertDialog) dialogInterface).getWindow().getDecorView();
                    View view = decorView.findViewById(android.R.id.content);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.width = dialog_width;
                    params.gravity = Gravity.CENTER;
                    view.setLayoutParams(params);
                }
            });

        dialog.show();

        if (!is_watch) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = dialog_width;
            dialog.getWindow().setAttributes(lp);
        }

    }

    /**
     * Row 0 toggles show_twitter and row 1 closes, matching DISPLAY_OPTION_TWITTER_ENABLED and
     * DISPLAY_OPTION_CLOSE.
     */
    private void update_display_options_list(List<String> twitter_display_list) {
        twitter_display_list.clear();
        twitter_display_list.add((Misc.show_twitter ? checked_square : unchecked_square) + " \uf099");
        twitter_display_list.add("\uf410");
    }


    /**
     * Same dialog scheme as choose_languages with a single toggle row; the toggle uses the brands
     * font, the close row the regular icon font.
     */
    private void choose_display_options() {

        final List<String> twitter_display_list = new ArrayList<>();
        update_display_options_list(twitter_display_list);
        final float ITEM_SIZE_PX = 0.12f * ui_description_mode.cached_bounds.width();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.m_context, R.style.MyDialogTheme);
        builder
                .setSingleChoiceItems(new ArrayAdapter<String>(this.m_context, android.R.layout.simple_list_item_1, twitter_display_list) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text_view = (TextView) view;
                        if (position == DISPLAY_OPTION_CLOSE)
                            text_view.setTypeface(m_res.font_awesome);
                        else
                            text_view.setTypeface(m_res.font_awesome_brands);
                        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ITEM_SIZE_PX * (position == DISPLAY_OPTION_CLOSE ? 0.7f : 1.0f));
                        text_view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        text_view.setPadding(15,15,15,15);
                        if (position == DISPLAY_OPTION_CLOSE)
                            text_view.setTextColor(color4_bg_passive_element);
                        else
                            text_view.setTextColor(Color.WHITE);
                        text_view.setText(twitter_display_list.get(position));

                        return text_view;
                    }
                }, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {

                        if (which == DISPLAY_OPTION_CLOSE) {
                            di.cancel();
                            return;
                        }

                        // Toggling reloads the POIs; update_closest feeds the twitter manager only
                        // while show_twitter is set.
                        Misc.show_twitter = !Misc.show_twitter;
                        options_changed_reload_pois();
                        update_display_options_list(twitter_display_list);
                        ((ArrayAdapter) ((AlertDialog) di).getListView().getAdapter()).notifyDataSetChanged();
                        Misc.store_preferences(m_context);
                    }
                });
        AlertDialog dialog = builder.create();
        int dialog_width = (int) (3.6 * ITEM_SIZE_PX);

        if (!is_watch)
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    View decorView = ((AlertDialog) dialogInterface).getWindow().getDecorView();
                    View view = decorView.findViewById(android.R.id.content);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.width = dialog_width;
                    params.gravity = Gravity.CENTER;
                    view.setLayoutParams(params);
                }
            });

        dialog.show();


        if (!is_watch) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = dialog_width;
            dialog.getWindow().setAttributes(lp);
        }

    }

    /**
     * Opens a popular-results search for posts geotagged within 0.1 km of the point, limited to
     * the preferred language when one is set. In watch-face mode FLAG_ACTIVITY_NEW_TASK is added;
     * Android requires it when an activity is started from a context that is not an activity.
     */
    private void open_twitter(float lat, float lng) {

        String url = "https://twitter.com/search?q=geocode%3A" + lat + "%2C" + lng + "%2C0.1km" + ("".equals(Misc.preferred_language) ? "" : "&l=" + Misc.preferred_language) + "&result_type=popular";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (m_userInterface.is_watchface)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_userInterface.m_context.startActivity(intent);

    }

    /**
     * Opens one post from its author's screen name and id; a null post is ignored, which covers
     * POIs without a tweet.
     */
    private void open_twitter(Tweet tweet) {
        if (tweet == null)
            return;
        String url = "https://twitter.com/" + tweet.user.screenName + "/status/" + tweet.idStr;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (m_userInterface.is_watchface)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_userInterface.m_context.startActivity(intent);

    }

    /**
     * Runs a dialog action on the focused POI at offset 0. Routing builds a geo: URI labelled with
     * the page name and starts it only if an app resolves it; the other actions start their
     * intents directly, and any exception, such as no app to handle one, ends in a toast.
     */
    private void trigger_poi_action(int action_index) {

        POI poi = this.get_poi(this.vr, 0).target;

        float poi_lat = poi.get_lat();
        float poi_lng = poi.get_lng();

        try {

            if (action_index == POI_ACTION_ROUTING) {

                String url = "geo:" + poi_lat + "," + poi_lng + "?q=" + poi_lat + "," + poi_lng + "(" + poi.full_data().page_name + ")";

                Uri location = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(location);
                if (intent.resolveActivity(m_userInterface.m_context.getPackageManager()) != null) {
                    if (m_userInterface.is_watchface)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    m_userInterface.m_context.startActivity(intent);
                }
            } else if (action_index == POI_ACTION_WIKI) {
                // The article link is built from the POI's two-letter source language and its page
                // id within that source.
                String url = "https://" + poi.full_data().source_dump_2letters + ".wikipedia.org/?curid=" + poi.full_data().page_id_in_source_dump;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (m_userInterface.is_watchface)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_userInterface.m_context.startActivity(intent);
            } else if (action_index == POI_ACTION_TRIPADVISOR) {
                String url = "https://www.tripadvisor.de/Search?q=" + URLEncoder.encode(poi.poi_name_text);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (m_userInterface.is_watchface)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_userInterface.m_context.startActivity(intent);
            } else if (action_index == POI_ACTION_SEARCH) {

                String query = poi.poi_name_text;
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                if (m_userInterface.is_watchface)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_userInterface.m_context.startActivity(intent);
            } else if (action_index == POI_ACTION_TWITTER) {
                open_twitter(poi_lat, poi_lng);
            }
        } catch (Exception e) {
            Toast.makeText(m_context, "Could not launch action.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Watches get three rows and phones six; item_translator maps each row to its POI_ACTION code,
     * so getView and onClick work on codes rather than positions.
     */
    private void poi_actions_menu() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.m_context, R.style.MyDialogTheme);
        final List<String> poi_actions_list = new ArrayList<>();

        final float ITEM_SIZE_PX = 0.12f * ui_description_mode.cached_bounds.width();
        final int item_translator[];
        if (is_watch) {
            poi_actions_list.add("\uf279"); //routing
            poi_actions_list.add("\uf0ac"); //web search
            poi_actions_list.add("\uf410");
            item_translator = new int[] {POI_ACTION_ROUTING, POI_ACTION_SEARCH ,POI_ACTION_CLOSE};
        } else {
            poi_actions_list.add("\uf279"); //routing
            poi_actions_list.add("\uf262"); //tripadvisor
            poi_actions_list.add("\uf266"); //wikipedia
            poi_actions_list.add("\uf0ac"); //web search
            poi_actions_list.add("\uf099"); //twitter
            poi_actions_list.add("\uf410");
            item_translator = new int[] {POI_ACTION_ROUTING, POI_ACTION_TRIPADVISOR, POI_ACTION_WIKI, POI_ACTION_SEARCH, POI_ACTION_TWITTER ,POI_ACTION_CLOSE};
        }


        builder
                .setSingleChoiceItems(new ArrayAdapter<String>(this.m_context, android.R.layout.simple_list_item_1, poi_actions_list) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        int action_index = item_translator[position];

                        View view = super.getView(position, convertView, parent);
                        TextView text_view = (TextView) view;

                        // Routing, search and close glyphs use the regular icon font, the others
                        // the brands font.
                        if (action_index == POI_ACTION_ROUTING || action_index == POI_ACTION_SEARCH || action_index == POI_ACTION_CLOSE)
                            text_view.setTypeface(m_res.font_awesome);
                        else
                            text_view.setTypeface(m_res.font_awesome_brands);

                        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ITEM_SIZE_PX * (action_index == POI_ACTION_CLOSE ? 0.7f : 1.0f));
                        text_view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        text_view.setPadding(15,15,15,15);

                        if (action_index == POI_ACTION_CLOSE)
                            text_view.setTextColor(color4_bg_passive_element);
                        else
                            text_view.setTextColor(Color.WHITE);

                        return text_view;
                    }
                }, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int position) {

                        int action_index = item_translator[position];

                        if (action_index == POI_ACTION_CLOSE) {
                            di.cancel();
                            return;
                        }

                        trigger_poi_action(action_index);
                    }

                });
        AlertDialog dialog = builder.create();

        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // 2.6 item sizes wide; on phones the window is also moved by a quarter of the screen on
        // each axis, right and down.
        int dialog_width = (int) (2.6 * ITEM_SIZE_PX);

        if (!is_watch)
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    View decorView = ((AlertDialog) dialogInterface).getWindow().getDecorView();
                    View view = decorView.findViewById(android.R.id.content);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.width = dialog_width;
                    params.gravity = Gravity.CENTER;
                    view.setLayoutParams(params);
                }
            });

        dialog.show();

        if (!is_watch) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = dialog_width;
            lp.x = widthPixels / 4;
            lp.y = heightPixels / 4;
            dialog.getWindow().setAttributes(lp);
        }

    }

    /**
     * Settings dialog with a language row and a close row; any row other than close opens
     * choose_languages. On phones it is shifted a quarter screen left and down, the mirror of
     * poi_actions_menu.
     */
    private void settings_menu() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.m_context, R.style.MyDialogTheme);
        final List<String> settings_list = new ArrayList<>();

        {
            settings_list.add("\uf1ab"); //languages
            settings_list.add("\uf410");
        }

        final int item_translator[] = {SETTINGS_ACTION_LANGUAGE, SETTINGS_ACTION_CLOSE};

        final float ITEM_SIZE_PX = 0.12f * ui_description_mode.cached_bounds.width();
        builder
                .setSingleChoiceItems(new ArrayAdapter<String>(this.m_context, android.R.layout.simple_list_item_1, settings_list) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        int action_index = item_translator[position];

                        View view = super.getView(position, convertView, parent);
                        TextView text_view = (TextView) view;

                        text_view.setTypeface(m_res.font_awesome);

                        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ITEM_SIZE_PX * (action_index == SETTINGS_ACTION_CLOSE ? 0.7f : 1.0f));
                        text_view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        text_view.setPadding(15,15,15,15);

                        if (action_index == SETTINGS_ACTION_CLOSE)
                            text_view.setTextColor(color4_bg_passive_element);
                        else
                            text_view.setTextColor(Color.WHITE);

                        return text_view;
                    }
                }, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int position) {

                        int action_index = item_translator[position];

                        if (action_index == SETTINGS_ACTION_CLOSE) {
                            di.cancel();
                            return;
                        }

                        choose_languages();
                    }

                });
        AlertDialog dialog = builder.create();

        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        int dialog_width = (int) (2.6 * ITEM_SIZE_PX);

        if (!is_watch)
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    View decorView = ((AlertDialog) dialogInterface).getWindow().getDecorView();
                    View view = decorView.findViewById(android.R.id.content);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.width = dialog_width;
                    params.gravity = Gravity.CENTER;
                    view.setLayoutParams(params);
                }
            });

        dialog.show();

        if (!is_watch) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = dialog_width;
            lp.x = -widthPixels / 4;
            lp.y = heightPixels / 4;
            dialog.getWindow().setAttributes(lp);
        }

    }

    /**
     * Turns a pending tap or swipe into an action, in an order that matters: early exits for the
     * phone search band, precalls and swipe moves; a confirmed swipe is rewritten into a select at
     * an edge; rejected or mid-animation taps are dropped; active overlays get the tap; only then
     * do this view's screen zones apply. Most branches end in update_focus_poi.
     */
    private void evaluate_tap(WWInput.Action action) {

        float tapX = tap_x;
        float tapY = tap_y;

        // Number of list steps a left or right tap moves.
        int forced_selection_to_apply = 1;

        // Phone, minimal mode, top quarter: go straight to enhanced mode with search open, and set
        // back_to_min_view on the search overlay.
        if (!is_watch && current_view_mode == ViewMode.MINIMAL && tapY < UPPER_LOCATION) {
            this.m_sectored_poi_view.add_turn_offset(0);
            set_view_mode(ViewMode.ENHANCED, 1.0f);
            transition_to_overlay(ui_search, null, null);
            ui_search.back_to_min_view = true;
            return;
        }

        // A precall in orientation-driven minimal mode already switches to enhanced, and the
        // select that follows is swallowed; any other precall does nothing.
        if (action == WWInput.Action.INPUT_TAP_PRECALL && current_view_mode == ViewMode.MINIMAL && this.m_sectored_poi_view.orientation_usage_active() && !swipe_active) {
            set_view_mode(ViewMode.ENHANCED, 1.0f);
            reject_next_tap = true;
            return;
        }
        if (action == WWInput.Action.INPUT_TAP_PRECALL)
            return;

        // During a swipe in enhanced mode only the displacement is recorded; draw_internal moves
        // the images with it until the confirm arrives.
        if (action == WWInput.Action.INPUT_SWIPE_MOVE && current_view_mode == ViewMode.ENHANCED) {
            swipe_active = true;
            swipe_x = tap_x;
            swipe_y = tap_y;
            last_swipe_y_offset = 0;
            return;
        }

        boolean this_is_from_swipe = false;
        // A confirmed swipe becomes a select at the edge opposite its dominant direction: swipe_x
        // 0.3 and swipe_y 0.1 is horizontal and positive, so it acts as a tap at (0, 0.5), the
        // left zone; a vertical swipe becomes a tap at the top (search band) or bottom
        // (description) center.
        if (action == WWInput.Action.INPUT_SWIPE_CONFIRM) {
            this_is_from_swipe = true;
            action = WWInput.Action.INPUT_SELECT;
            reject_next_tap = false;
            if (Math.abs(swipe_x) > Math.abs(swipe_y)) {
                if (swipe_x > 0) tapX = 0.0f;
                else tapX = 1.0f;

                tapY = 0.5f;
            } else {
                if (swipe_y > 0) tapY = 0.0f;
                else tapY = 1.0f;

                tapX = 0.5f;
            }
            transition_start_nrm = swipe_amount_nrm;

            // In minimal mode a swipe is centered horizontally, so only vertical swipes act.
            if (current_view_mode == ViewMode.MINIMAL) {
                transition_start_nrm = 0.0f;
                forced_selection_to_apply = 1;
                tapX = 0.5f;
            } else {
                // A slow, short swipe (speed under 0.5 and under 30 % of full displacement) snaps
                // back without changing the offset: the image transition restarts from 1 minus the
                // swipe fraction, so 0.2 gives a start of 0.8 and 0.1 s to finish, and any swipe
                // in search is cancelled.
                if (Math.abs(tap_velocity) < 0.5f && swipe_amount_nrm < 0.3f) {
                    this.m_sectored_poi_view.add_turn_offset(0);
                    Integer update_selection = 1;
                    if (swipe_x > 0) {
                        update_selection = -1;
                    }
                    transition_start_nrm = 1 - transition_start_nrm;
                    reset_swipe();
                    update_focus_poi(update_selection);

                    if (ui_search.accepts_input())
                        ui_search.user_interaction_tap(WWInput.Action.INPUT_SWIPE_CANCEL, 0,0,0, true);

                    return;
                }
            }
        }

        if (reject_next_tap && action == WWInput.Action.INPUT_SELECT) {
            reject_next_tap = false;
            return;
        }

        // Taps that arrive while the mode animation runs are ignored unless a swipe is active.
        if (!swipe_active && animator.still_running(this.minimal_to_extended_transition)) {
            return;
        }

        reset_swipe();


        // Overlays that accept input take the tap before any zone of this view.
        for (UI_Overlay overlay : ui_overlays) {
            if (overlay.accepts_input()) {
                overlay.user_interaction_tap(action, tapX, tapY, tap_velocity, this_is_from_swipe);
                return;
            }
        }

        // Without orientation input the minimal view has no left or right zone, so the tap is
        // centered.
        if (current_view_mode == ViewMode.MINIMAL && !this.m_sectored_poi_view.orientation_usage_active())
            tapX = 0.5f;


        // The search band shrinks from the top 25 % in minimal mode to 12 % in enhanced mode.
        float SEARCH_LIMIT_Y = Misc.lerp(0.25f, 0.12f, animator.get(this.minimal_to_extended_transition));

        System.out.println("Search height: " + SEARCH_LIMIT_Y);

        Integer update_selection = null;

        boolean orientation_usage_active = this.m_sectored_poi_view.orientation_usage_active();
        // Zone order: in enhanced mode the bottom-left and bottom-right corners open settings and
        // POI actions (real taps only), then come the search band, the left and right quarters,
        // the bottom quarter and finally the center.
        if (current_view_mode == ViewMode.ENHANCED && tapX < 0.33f && !this_is_from_swipe && tapY >0.75f) {
            m_userInterface.new_touch_sector(FEEBACK_TYPE.LEFT_LOWER);
            settings_menu();
        } else if (current_view_mode == ViewMode.ENHANCED && tapX > 0.66f && !this_is_from_swipe && tapY >0.75f) {
            m_userInterface.new_touch_sector(FEEBACK_TYPE.RIGHT_LOWER);
            poi_actions_menu();
        } else if (tapY < SEARCH_LIMIT_Y) {

            if (!animator.still_running(this.minimal_to_extended_transition)) {
                if (current_view_mode == ViewMode.MINIMAL) {
                    this.m_sectored_poi_view.add_turn_offset(0);
                    set_view_mode(ViewMode.ENHANCED, 1.0f);
                } else
                    transition_to_overlay(ui_search, null, null);
            }

        } else if (tapX < 0.25f) {
            // In minimal mode a left tap steps back one only when the orientation offset is past
            // center, then calls add_turn_offset(0) and enters enhanced mode if orientation is in
            // use.
            if (current_view_mode == ViewMode.MINIMAL) {
                if (vr.offset_normalized > 0.0f)
                    this.m_sectored_poi_view.add_turn_offset(-1);
                this.m_sectored_poi_view.add_turn_offset(0);
                if (orientation_usage_active)
                    set_view_mode(ViewMode.ENHANCED, 1.0f);
            } else {

                if (!this_is_from_swipe)
                    new_touch_sector(FEEBACK_TYPE.LEFT_UPPER_TWOTHIRDS);

                // Enhanced mode: turn one step left, and pass update_focus_poi the opposite sign
                // (+1); the right zone mirrors this.
                this.m_sectored_poi_view.add_turn_offset(-forced_selection_to_apply);
                update_selection = forced_selection_to_apply;
            }
        } else if (tapX > 0.75f) {
            if (current_view_mode == ViewMode.MINIMAL) {
                if (!this.m_sectored_poi_view.orientation_usage_active())
                    return;
                if (vr.offset_normalized <= 0.0f)
                    this.m_sectored_poi_view.add_turn_offset(1);
                this.m_sectored_poi_view.add_turn_offset(0);
                if (orientation_usage_active)
                    set_view_mode(ViewMode.ENHANCED, 1.0f);
            } else {

                if (!this_is_from_swipe)
                    new_touch_sector(FEEBACK_TYPE.RIGHT_UPPER_TWOTHIRDS);

                this.m_sectored_poi_view.add_turn_offset(forced_selection_to_apply);
                update_selection = -forced_selection_to_apply;
            }
        } else if (tapY > 0.75f) {
            // Coming from a swipe, the bottom zone opens the description; a plain tap there acts
            // like back.
            if (this_is_from_swipe) {
                this.m_sectored_poi_view.add_turn_offset(0);
                transition_to_overlay(ui_description_mode, null, null);
            } else
                on_back_pressed(false);
        } else {

            if (current_view_mode == ViewMode.MINIMAL)
                set_view_mode(ViewMode.ENHANCED, 1.0f);
            else {

                POI poi = this.get_poi(this.vr, 0).target;

                // A center tap in enhanced mode opens the description, except on phones below 45 %
                // of the height when the POI's preview is not text, which opens its last tweet
                // instead.
                if (this.is_watch || tapY <= 0.45f || poi.preview_type == POI.PREVIEW_TYPE.PREVIEW_TEXT) {
                    this.m_sectored_poi_view.add_turn_offset(0);
                    transition_to_overlay(ui_description_mode, null, null);
                } else {
                    open_twitter(poi.last_tweet);
                }

            }

        }

        // null leaves the focus alone unless it changed; a number forces the animator update.
        update_focus_poi(update_selection);

    }

    /**
     * Entry point for input: records position and speed, keeps enhanced mode alive, notes the tap
     * area for the time paint and evaluates the action at once.
     */
    @Override
    public void user_interaction_tap(WWInput.Action action, float x, float y, float velocity, boolean is_confirm_swipe) {
        tap_in_progress = false;
        if (current_view_mode == ViewMode.ENHANCED)
            enhanced_mode_keepalive();
        tap_in_progress = true;
        tap_index = Misc.getTapIndex(x, y);
        last_tap_time = System.currentTimeMillis() - tap_repeat_delta_ms;
        tap_x = x;
        tap_y = y;
        tap_velocity = velocity;

        evaluate_tap(action);
    }

    /**
     * Frame rate request. Minimal mode follows heading change: the estimate times 3000, clamped
     * between 1 (10 while the location is old, for the pulsing ring) and 30, so an estimate of
     * 0.005 gives 15 fps. Running animations request 60, the description view 15, and enhanced
     * mode otherwise 30.
     */
    public float get_needed_fps() {
        float min_fps = (m_userInterface.m_sensor_data.is_location_old() ? 10 : 1);
        float max_fps = 30;
        float orientation_fps = Math.max(min_fps, Math.min(30, angle_change_speed.GetEstimation() * 3000.0f));

        if (animator.animation_running)
            max_fps = 60;
        else if (ui_description_mode.is_active()) {
            max_fps = 15;
        } else if (current_view_mode == ViewMode.MINIMAL) {
            max_fps = orientation_fps;
        }

        return max_fps;
    }

    /**
     * Keeps POIs at offsets −5..5 plus the animator's current and previous focus, and hands that
     * set to the SectoredPOIView. Each get_poi call overwrites vr, so afterwards it holds offset
     * +5.
     */
    public void unload_pois() {

        m_used_pois.clear();

        int max_sim_pois = 5;
        for (int i = -max_sim_pois; i <= max_sim_pois; i++) {
            POI poi = this.get_poi(this.vr, i).target;
            if (poi != null)
                m_used_pois.add(poi);
        }

        if (animator.cur_state.focus_poi != null)
            m_used_pois.add(animator.cur_state.focus_poi);
        if (animator.last_state.focus_poi != null)
            m_used_pois.add(animator.last_state.focus_poi);

        this.m_sectored_poi_view.unload_pois(m_used_pois);

    }


    /**
     * This view draws through the four-argument draw below; the inherited hooks stay empty.
     */
    @Override
    protected void draw(Canvas canvas, Rect outRect) {

    }

    @Override
    protected void prepare(POI description_to_show) {

    }

    /**
     * True when any child overlay is active; the watch timeout and the focus keepalive are skipped
     * while one is.
     */
    protected boolean any_overlay_active() {

        for (UI_Overlay overlay : ui_overlays)
            if (overlay.is_active())
                return true;

        return false;
    }

    /**
     * Preloads data around the focus once the description view has a text size. With no animation
     * running, three POIs on each side get full data, image and, on phones, preview; during an
     * animation only the direct neighbours. The loop stops early while POI.large_size_x is 0. The
     * focused POI's preview, and when idle its full text, are loaded last.
     */
    public void update_loaded_pois() {

        if (UI_DescriptionView.target_text_size == 0)
            return;

        boolean first_page = !animator.animation_running;
        int max_pois_to_keep = (first_page ? 3 : 1);
        for (int i = -max_pois_to_keep; i <= max_pois_to_keep; i++) {
            POI poi = this.get_poi(this.vr, i).target;
            if (poi != null) {
                if (POI.large_size_x == 0)
                    break;

                poi.full_data();
                poi.get_image(this.is_watch);
                if (!is_watch && first_page)
                    poi.get_preview_text();
            }
        }
        if (!is_watch)
            this.get_poi(this.vr, 0).target.get_preview_text();

        if (first_page) {
            this.get_poi(this.vr, 0).target.get_full_text();
        }

    }

    /**
     * Refreshes the closest list. With a real location, a closest POI beyond 100 km (distance_m
     * over 100 000) switches, only on the change from in range to out of range, to the configured
     * fallback location, shows a toast and recomputes the list, returning before the version bump.
     * A local ViewResult keeps the shared vr untouched.
     */
    private void update_closest(boolean require_update) {

        boolean has_updated = this.m_sectored_poi_view.update_closest(require_update);

        if (!m_sensor_data.is_location_forced()) {
            SectoredPOIView.ViewResult vr = new SectoredPOIView.ViewResult();
            this.m_sectored_poi_view.get_by_offset(vr, 0, true);

            if (vr.target == null)
                return;

            float max_distance_km_to_use = 100;
            boolean was_out_of_range = Misc.chosen_latlng_is_out_of_range;
            Misc.chosen_latlng_is_out_of_range = (vr.target.distance_m > max_distance_km_to_use * 1000.0f);
            if (!was_out_of_range && Misc.chosen_latlng_is_out_of_range) {
                float[] fallback_latlng = new float[]{(float) Config.init_cur_lat_lng[0], (float) Config.init_cur_lat_lng[1]};

                m_userInterface.m_sensor_data.set_forced_location(fallback_latlng);

                SpannableString s = new SpannableString("\uf124 too far away.");
                s.setSpan(new Misc.TypefaceSpan(this.m_res.font_awesome), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Toast.makeText(this.m_context, s, Toast.LENGTH_LONG).show();

                this.m_sectored_poi_view.update_closest(require_update);
                return;
            }
        }

        // The version advances only when the sectored view reports a changed list.
        if (has_updated)
            poi_list_version++;

        // Post lookups run only on phones with show_twitter on.
        if (!this.is_watch && Misc.show_twitter) {
            Core.twitter_manager.lat_lng_update(m_sensor_data.get_cur_latlng(), require_update);
            Core.twitter_manager.update_poi_list(poi_list_version, this.m_sectored_poi_view.get_all_pois());
        }

    }

    /**
     * Feeds heading and location into the sectored view, then recomputes the closest list without
     * forcing.
     */
    private void update_location_view() {
        this.m_sectored_poi_view.update_sensor_data(m_sensor_data.get_angle_to_east(), m_sensor_data.get_cur_latlng());
        update_closest(false);
    }

    /**
     * Recomputes the focus POI at offset 0 and reacts to a change; it returns until the
     * description view has bounds, that is until the first frame. A non-null delta, a first call
     * or a new page_id hands the POI to the animator; if accepted, the image transition restarts
     * from transition_start_nrm over (1 − start) × 0.5 s, 0.5 s from 0, unless orientation drives
     * a view that is not fully enhanced. Unloading, the closest city and loading run on every
     * call.
     */
    public void update_focus_poi(Integer turn_offset_delta) {

        if (ui_description_mode.cached_bounds == null)
            return;

        update_location_view();

        POI focus_to_set = this.get_poi(this.vr, 0).target;

        if (focus_to_set != null) {
            if (turn_offset_delta != null || this.prev_frame_poi == null || focus_to_set.page_id() != this.prev_frame_poi.page_id()) {

                if (!any_overlay_active() && current_view_mode == ViewMode.ENHANCED)
                    enhanced_mode_keepalive();

                if (!is_watch && focus_to_set != null) {
                    long t0 = System.currentTimeMillis();
                    focus_to_set.full_data();
                    long t1 = System.currentTimeMillis();
                    if (t1 - t0 > 10)
                        System.out.println("WARNING: Poi load in focus change took " + (t1 - t0) + "ms");
                }

                if (animator.SetFocusPoi(focus_to_set, turn_offset_delta)) {

                    if (!this.m_sectored_poi_view.orientation_usage_active() || animator.get(minimal_to_extended_transition) == 1.0f) {
                        image_change_transition.set(transition_start_nrm);
                        animator.transition(image_change_transition, (1 - transition_start_nrm) * 0.5f, 1.0f);
                    }
                    transition_start_nrm = 0.0f;
                }
            }
        }

        this.prev_frame_poi = focus_to_set;

        unload_pois();

        float[] cur_latlng = m_sensor_data.get_cur_latlng();
        focus_poi_closest_city = m_gridManager.get_closest_city(cur_latlng[0], cur_latlng[1]);

        update_loaded_pois();
    }

    public void update_animator() {
        animator.update_time();
    }

    /**
     * Per-tick update: measures heading speed, advances animations, drops finished feedbacks,
     * refreshes the focus, handles the watch timeout and drives the smooth reset.
     */
    public void update(long td_ms) {

        float angle = m_sensor_data.get_angle_to_east();
        if (last_angle != null) {
            // Shortest angular distance: a last angle of 0.1 and a new one of 6.2 rad give |−6.1|
            // = 6.1, above π, so 2π − 6.1 ≈ 0.18.
            float d_angle = Misc.wrap_mod_float(Math.abs(last_angle - angle), 0.0f, (float) (2.0f * Math.PI));
            if (d_angle > Math.PI)
                d_angle = 2.0f * (float) Math.PI - d_angle;

            angle_change_speed.AddMeasurement(d_angle, td_ms / 1000.0f);
        }
        last_angle = angle;

        // The animator advances before update_feedbacks and the smooth-reset check read its
        // values.
        update_animator();
        update_feedbacks();

        update_focus_poi(null);

        // On a watch, enhanced mode with orientation input falls back to minimal after 7000 ms
        // without a keepalive, unless an overlay is open.
        if (is_watch && current_view_mode == ViewMode.ENHANCED && !any_overlay_active()) {
            long passed_time = System.currentTimeMillis() - last_action_in_enhanced_mode_timestamp;
            if (passed_time > enhanced_mode_max_inactivity_duration_ms && this.m_sectored_poi_view.orientation_usage_active()) {
                //go back after not using it for some longer time
                this.m_sectored_poi_view.set_turn_offset(this.m_sectored_poi_view.get_turn_offset());
                set_view_mode(ViewMode.MINIMAL, 1.0f);
            }
        }

        // 1 minus the mode transition is the progress toward minimal.
        handle_transition_to_minimal_smooth(1.0f - animator.get(this.minimal_to_extended_transition));
    }

    /**
     * Paints and positions set up in the constructor; time_position_y is set while the watch time
     * is drawn.
     */
    private Paint background_paint;
    private int background_color_ambient;
    private Paint time_paint;
    private float time_position_x;
    private Paint time_paint_tapped;
    private Paint time_ambient_paint;
    public float poi_name_x;
    public float poi_name_y;
    private Paint border_paint;
    Paint generic_paint;
    Paint generic_text_paint;
    private Paint ww_logo_paint;
    private Paint ww_logo_paint_small;
    Paint generic_stroke_paint;
    private float time_position_y;
    CompassStrip compass_strip;

    /**
     * Scale factors against a 360 × 360 design: a 720 × 1280 canvas gives scale 2 (from the
     * shorter side), ratio 0.5625, x scale 2 and y scale about 3.56. Then the canvas is cleared
     * with the background paint.
     */
    public void predraw_background(Canvas canvas, Rect outRect, float cross_fade_visibility) {

        float bw = 360;
        float bh = 360;

        float new_scale = outRect.width() < outRect.height() ? outRect.width() / bw : outRect.height() / bh;
        m_draw_reference_ratio = ((float)outRect.width())/outRect.height();
        m_draw_reference_scale = new_scale;
        m_draw_reference_scale_x = ((float)outRect.width()) / bw;
        m_draw_reference_scale_y = ((float)outRect.height()) / bh;

        canvas.drawRect(0, 0, outRect.width(), outRect.height(), background_paint);
    }

    /**
     * Draws a centered icon glyph at 95 % of the height plus main_y_offset, 24 reference units
     * high, faded by cross_fade_visibility.
     */
    public void draw_escape(Canvas canvas, Rect outRect, String symbol, float cross_fade_visibility, float main_y_offset, float screen_penetration_factor, int alternative_color) {

        Paint paint = new Paint();
        paint.setTypeface(m_res.font_awesome);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(alternative_color);
        paint.setTextSize(24 * m_draw_reference_scale);
        paint.setAlpha((int) (255 * cross_fade_visibility));
        canvas.drawText(symbol, 0.5f * outRect.width(), (0.95f + main_y_offset) * outRect.height(), paint);
    }

    /**
     * Draws one POI image at its slide position and, near the center, its name and distance.
     * movement is its distance from the center slot in list steps; pos maps −2..2 onto the five mx
     * slots. Example: movement −0.3 gives pos 1.7, slots 1 and 2, fraction 0.7, so x = 0.5 − 0.3 ×
     * image_scale. Minimal mode uses the sticky fraction, enhanced mode the linear one.
     */
    void draw_poi_image(Canvas canvas, Rect outRect, POI poi_to_draw, float movement, Paint paint, float cross_fade_visibility, boolean edge_case, int poi_offset) {

        final int max_pois = 3;

        float pos = Math.max(0, Math.min(4, movement + max_pois - 1));
        int pos_i_from = (int) Math.floor(pos);
        int pos_i_to = (int) Math.min(4, 1 + Math.floor(pos));
        float nrm_frac = pos - pos_i_from;

        float image_aspect = ((float) outRect.width()) / outRect.height();
        // Portrait canvases shrink the minimal image: aspect 0.5625 gives min_scale about 0.78,
        // and the image is fit to 0.9 / 0.78 of the height; landscape uses 1.
        float min_scale = (image_aspect - 1.0f) * 0.5f + 1.0f;

        if (outRect.height() < outRect.width()) {
            min_scale = 1;
            image_aspect = 1;
        }

        float MIN_SIZE = 0.65f;
        if (is_watch) MIN_SIZE = (Core.is_round ? 0.53f : 0.55f);

        float MAX_SIZE = 0.45f * Math.min(1.0f, m_draw_reference_ratio);
        // vr.target is the POI from the caller's last get_poi, which in draw_internal's loop is
        // poi_to_draw.
        float portrait_image_scale_min = Misc.fit_scale_y(0.9f / min_scale, MIN_SIZE * Math.min(1.0f, m_draw_reference_ratio), vr.target.get_image(is_watch), outRect);

        //vertical image position in minimal mode and in enhanced mode
        float y_offset = (is_watch ? 0.52f : 0.38f);
        float y_offset_enhanced = 0.5f;
        if (!is_watch) {
            if (outRect.height() > outRect.width()) {
                y_offset = 0.5f;
                y_offset_enhanced = 0.35f;
            } else {
                y_offset = 0.47f;
                y_offset_enhanced = 0.5f;
            }
        }

        // When the list is browsed by hand (forced location or a turn offset) without orientation
        // input and no reset is running, the minimal image becomes large and vertically centered,
        // and the orientation offset is zeroed.
        if (!this.m_sectored_poi_view.orientation_usage_active() && (m_sensor_data.is_location_forced() || this.m_sectored_poi_view.get_turn_offset() != 0) && !reset_to_minimal_smooth) {
            portrait_image_scale_min = Misc.fit_scale_y(0.9f, 0.95f, vr.target.get_image(is_watch), outRect);

            m_sectored_poi_view.last_orientation_nrm_offset = 0.0f;
            y_offset = 0.5f;
        }

        float mixer = animator.get(this.minimal_to_extended_transition);

        // Image size blends from the minimal fit to the enhanced fit at MAX_SIZE with the mode
        // transition.
        float image_scale = Misc.lerp(portrait_image_scale_min, Misc.fit_scale_y(1.9f, MAX_SIZE, vr.target.get_image(is_watch), outRect), mixer);

        float move_nautic_multiplier = image_scale;

        float[] mx = {-move_nautic_multiplier * 2, -move_nautic_multiplier, 0, move_nautic_multiplier, move_nautic_multiplier * 2};

        float nrm_frac_sticky = Misc.make_sticky(nrm_frac);

        float pos_x = Misc.lerp(0.5f + Misc.lerp(mx[pos_i_from], mx[pos_i_to], nrm_frac_sticky), 0.5f + Misc.lerp(mx[pos_i_from], mx[pos_i_to], nrm_frac), mixer);
        float pos_y = Misc.lerp(y_offset, y_offset_enhanced, mixer) + main_y_offset;

        float image_visibility;
        // During a smooth reset the image fades with the transition, hiding the content swap at
        // its midpoint.
        if (reset_to_minimal_smooth) {
            image_visibility = Misc.crossfade(mixer) * cross_fade_visibility;
        } else {
            image_visibility = cross_fade_visibility;
        }

        float nrm_distant = Math.abs(movement);

        // Images fade with distance from center: movement 0.4 gives 0.6, and ±1 or beyond gives 0.
        float image_alpha = 1.0f - Misc.clamp(nrm_distant, 0.0f, 1.0f);

        // 0 through the first half of the mode transition, then rising to 1: mixer 0.75 gives 0.5.
        float vis_adjusted = Math.max(0,(mixer - 0.5f) * 2.0f);

        float alpha = image_visibility * image_alpha;

        this.focus_image_paint_full.setAlpha((int) (255 * image_visibility));
        this.focus_image_paint_full.setAntiAlias(true);

        //TODO: correct this using theme colors
        if (Math.abs(movement) < 1)
            image_border_paint.setColor(this.m_userInterface.m_draw_current_theme_color);
        else
            image_border_paint.setColor(this.m_userInterface.m_draw_current_theme_color_dark);
        image_border_paint.setColor(color4_bg_passive_element);
        image_border_paint.setAlpha((int) (255 * alpha));
        image_border_paint.setAntiAlias(true);

        // Side images lose color: saturation is 1 − 0.3 × |movement|, clamped to 0.3..1, so a
        // neighbour at ±1 gets 0.7 and the center keeps full color.
        float grayness_amount = Misc.clamp(1.0f - nrm_distant * 0.3f, 0.3f, 1.0f);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(1.0f);

        float[] matrix_mix_src = {
                // R, G, B, A
                .393f, .769f, .189f, 0, -255f,
                .349f, .686f, .168f, 0, -255f,
                .272f, .534f, .131f, 0, -255f,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };

        float[] mix_col_mat_mul = {
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };

        for (int offs = 0; offs < 25; offs++) {
            matrix_mix_src[offs] = matrix_mix_src[offs] * (1 - grayness_amount) + mix_col_mat_mul[offs] * grayness_amount;
        }

        ColorMatrix cmA = new ColorMatrix(mix_col_mat_mul);
        cmA.setSaturation(grayness_amount);
        cm.postConcat(cmA);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

        this.focus_image_paint_full.setColorFilter(filter);

        Misc.drawImage(poi_to_draw.get_image(is_watch), canvas, (int) (outRect.width() * pos_x), (int) (outRect.height() * pos_y), 0, image_scale, this.focus_image_paint_full);

        Misc.draw_rect_border(canvas, poi_to_draw.get_image(is_watch), outRect, image_border_paint, pos_x, pos_y, image_scale, image_scale, 1 * m_draw_reference_scale);

        // Name and distance exist only for images within one step of center; series_alpha maps
        // movement to −1..1 through make_sticky, cubes it and inverts it, so the text fades as the
        // image slides away.
        if (movement > -1.0f && movement < 1.0f) {
            float series_alpha = Misc.make_sticky((movement + 1.0f) * 0.5f) * 2.0f - 1;
            series_alpha = (1 - Misc.clamp(Math.abs(series_alpha * (series_alpha * series_alpha)), 0, 1)) * alpha;

            // Name layout width is 62.5 % of the screen.
            int name_max_w = (int) (0.625f * outRect.width());

            paint.setAlpha((int) (series_alpha * 255));
            paint.setAntiAlias(true);
            poi_to_draw.calc_poi_name(paint, name_max_w);

            float to_latest_vis = series_alpha * Misc.crossfade_last(mixer);

            // dist_vis fades out over the second half of the mode transition and dist_major fades
            // in; both go to draw_distance.
            float dist_vis = cross_fade_visibility * (1.0f - vis_adjusted);
            float dist_major = image_visibility * vis_adjusted;

            draw_distance(canvas, outRect, poi_to_draw, pos_x, pos_y, dist_vis, dist_major, series_alpha, to_latest_vis, mixer, image_scale, color1, paint, poi_offset, image_aspect);
        }
    }


    /**
     * Frame entry: draws the view, adds touch feedback outside ambient mode, then lets the
     * animator recompute whether more frames are needed.
     */
    public void draw(Canvas canvas, Rect outRect, boolean ambient, Time time) {
        draw_internal(canvas, outRect, ambient, time);
        if (!ambient)
            draw_feedbacks(canvas, outRect);
        animator.update_animation_need();
    }

    /**
     * Draws one frame. Background and scales come first and ambient mode stops there with its own
     * clock; then logos, the download notice, the description overlay (which hides the rest unless
     * it is in transition), other active overlays, the five POI images with compass and headline,
     * the watch time and the mode icons.
     */
    public void draw_internal(Canvas canvas, Rect outRect, boolean is_ambient, Time time) {

        long paint_timestamp_now = System.currentTimeMillis();
        long paint_delta_ms = paint_timestamp_now - last_draw_time;
        last_draw_time = paint_timestamp_now;

        float cross_fade_visibility = get_cross_fade_visibility();
        float period_alpha = cross_fade_visibility;
        int period_alpha_i = (int) (255 * period_alpha);

        // Cross-fade shifts the layout by up to 5 % of the height: visibility 0.6 gives 0.02,
        // downward while search is active and upward otherwise; a vertical swipe adds 0.2 ×
        // swipe_y.
        main_y_offset = (1.0f - cross_fade_visibility) * 0.05f;

        boolean overlay_is_active = ui_search.is_active();
        main_y_offset *= (overlay_is_active ? 1.0f : -1.0f);

        if (swipe_active) {
            current_swipe_y_offset = swipe_y * 0.2f;
            main_y_offset += current_swipe_y_offset;
        } else if (is_active()) {
            main_y_offset += last_swipe_y_offset;
        }

        predraw_background(canvas, outRect, period_alpha);

        // configure sets the description view's cached_bounds, which update_focus_poi and the
        // dialogs depend on.
        ui_description_mode.configure(outRect);
        ui_description_mode.configure_text_height(m_draw_reference_scale);


        // Theme colors are reset to the palette on every frame.
        m_draw_current_theme_color = color0;
        this.m_draw_current_theme_color_dark = color1;

        image_border_paint.setColor(this.m_draw_current_theme_color_dark);

        if (is_ambient) {
            draw_ambient(canvas, outRect, time);
            return;
        }

        // Logo and decor positions are interpolated by the mode transition, from 0 in minimal mode
        // to the given enhanced value.
        float logo_y = animator.interpolate_float(this.minimal_to_extended_transition, 0, is_watch ? -0.2f : 0.185f) - main_y_offset;
        float logo_x_o = animator.interpolate_float(this.minimal_to_extended_transition, 0, 0.6f);
        float logo_y_o = animator.interpolate_float(this.minimal_to_extended_transition, 0, 0.03f) + main_y_offset;
        float logo_angle = animator.interpolate_float(this.minimal_to_extended_transition, 0, 10.f);
        float highlight_ui_mixer = period_alpha;

        // The UI highlight follows the brightest active overlay that keeps the logo, and is full
        // when no active overlay hides the logo.
        boolean overlay_is_active_with_disturbed_ui = false;
        for (UI_Overlay overlay : ui_overlays) {
            if (overlay.is_active()) {
                if (overlay.is_logo_visible)
                    highlight_ui_mixer = Math.max(highlight_ui_mixer, overlay.get_cross_fade_visibility());
                if (!overlay.is_logo_visible)
                    overlay_is_active_with_disturbed_ui = true;
            }
        }

        if (!overlay_is_active_with_disturbed_ui)
            highlight_ui_mixer = 1.0f;

        if (!is_watch) {

            ww_logo_paint.setColor(color0);
            ww_logo_paint.setAlpha(period_alpha_i);
            ww_logo_paint.setTextSize(14 * m_draw_reference_scale);

            if (outRect.height() > outRect.width()) {
                float logo_bottom_y = 0.92f + logo_y_o;
                Misc.drawImage(m_res.bm_logo, canvas, (int) (outRect.width() * 0.5f), (int) ((0.115f - logo_y) * outRect.height()), 0, 0.35f * m_draw_reference_scale, ww_logo_paint);
                Misc.drawImage(m_res.bm_logo_bottom_l, canvas, (int) ((0.25f - logo_x_o) * outRect.width()), (int) (outRect.height() * logo_bottom_y), -logo_angle, 0.35f * m_draw_reference_scale, ww_logo_paint);
                Misc.drawImage(m_res.bm_logo_bottom_r, canvas, (int) ((0.75f + logo_x_o) * outRect.width()), (int) (outRect.height() * logo_bottom_y), logo_angle, 0.35f * m_draw_reference_scale, ww_logo_paint);
            }

        }


        // Download notice: total time is estimated as elapsed × file size / bytes loaded and the
        // remainder shown in minutes (or Misc.transfer_time_remaining when set). The percentage
        // has one decimal: 1000 × bytes / size is an integer per mille, /10 gives percent, so 250
        // of 1000 bytes shows 25.0 %. The progress line stays blank until bytes arrive.
        if (Misc.default_fallback_app_started) {
            long t0 = System.currentTimeMillis() - Misc.transfer__start_time;
            long est_time_ms = (long) (t0 * (float) Config.OBB_MAIN_DATAFILE_FILESIZE / Misc.transfer__bytes_loaded);
            long remaining_ms = est_time_ms - t0;
            long transfer_time_remaining_ms = (Misc.transfer_time_remaining == null ? remaining_ms : Misc.transfer_time_remaining) / 60000;

            float percent = 1000L * Misc.transfer__bytes_loaded / Config.OBB_MAIN_DATAFILE_FILESIZE / 10.0f;

            ww_logo_paint.setColor(color0);
            ww_logo_paint.setAlpha(period_alpha_i);
            ww_logo_paint.setTextSize(11 * m_draw_reference_scale);
            String[] txt_multiline = {Core.earlyHost.get_string_resource(R.string.fallback_app_info1), Core.earlyHost.get_string_resource(is_watch && !Core.isWatchAW2 ? R.string.fallback_app_info2_aw1 : R.string.fallback_app_info2), (Misc.transfer__bytes_loaded == 0 ? "" : (percent + " %, " + Core.earlyHost.get_string_resource(R.string.download_screen_estimate) + transfer_time_remaining_ms + " min"))};
            ww_logo_paint.setTypeface(m_res.font_awesome);

            txt_logo.setText(txt_multiline, ww_logo_paint);
            txt_logo.draw(canvas, outRect, 0.5f, (is_watch ? logo_y : -logo_y) + 0.13f, 0, 1, highlight_ui_mixer);

        }


        // An active description view covers the main view; the rest is drawn only while it
        // transitions.
        if (ui_description_mode.is_active()) {
            if (selected_poi != null)
                ui_description_mode.draw(canvas, outRect);

            if (!ui_description_mode.in_transition())
                return;
        }

        POI poi_to_draw_text_to = animator.cur_state.focus_poi;

        // Nothing more is drawn until the animator has a focus POI.
        if (poi_to_draw_text_to == null)
            return;


        for (UI_Overlay overlay : ui_overlays)
            if (overlay.is_active())
                overlay.draw(canvas, outRect);


        image_border_paint.setColor(this.m_draw_current_theme_color);
        image_border_paint.setAlpha(period_alpha_i);
        this.focus_image_paint_full.setAlpha(period_alpha_i);
        image_border_paint.setStrokeWidth(1.5f * m_draw_reference_scale);

        border_paint.setStrokeWidth(4.0f * m_draw_reference_scale);

        // Swipe displacement is min(|swipe_x| × 0.25, 0.2): swipe_x 0.4 gives 0.1 and a fraction
        // of 0.5, and from 0.8 on the fraction stays at 1.
        if (swipe_active) {
            float swipe_amount = Math.abs(swipe_x);
            float active_offset = Math.min(swipe_amount * swipe_effect, center_img_displace);
            swipe_amount_nrm = active_offset / center_img_displace;
            swipe_offset = (swipe_x < 0 ? -active_offset : active_offset);
        }

        float mixer2 = animator.get(this.minimal_to_extended_transition);


        if (is_active()) {

            // While the image change runs, the remaining 1 − progress is added to every slot so
            // the new center slides in from its neighbour; direction 1 slides from the other side.
            float nrm_offset_y = animator.interpolate_float(image_change_transition, 0, 1);
            float idx_abs = 0.0f;

            if (animator.still_running(this.image_change_transition) && animator.m_animation_direction != 0) {
                idx_abs = 1 - nrm_offset_y;

                if (animator.m_animation_direction == 1) {
                    idx_abs = -idx_abs;
                }
            }

            Paint paint = TextFormatter.createTextPaint(Color.WHITE, 20 * m_draw_reference_scale);
            paint.setColor(this.m_draw_current_theme_color);

            int dist = 2;
            // Outer slots first and the center last, so the center image is drawn on top.
            // certain_pois follows this order: index 4 is the center, 2 is offset −1, 3 is offset
            // +1.
            int[] indices = {-dist, +dist, -1, 1, 0};
            POI[] certain_pois = new POI[5];
            float[] certain_movement = {0, 0, 0, 0, 0};
            int certain = 0;
            for (int i = 0; i < 5; i++) {

                int idx = indices[i];
                POI poi_to_draw = this.get_poi(this.vr, idx).target;
                if (poi_to_draw == null)
                    continue;

                certain_pois[i] = poi_to_draw;

                certain++;

                boolean edge_case = false;
                if (!this.m_sectored_poi_view.orientation_usage_active() || idx != 0)
                    edge_case = true;

                // Slot position: the orientation offset fades out with the mode transition, the
                // image-change slide and the list index are added, and in enhanced mode the swipe
                // fraction with the swipe's sign. Slots beyond ±1.5 are skipped.
                float movement = Misc.lerp(vr.offset_normalized, 0.0f, mixer2) + idx_abs + idx + (current_view_mode == ViewMode.MINIMAL ? 0 : (swipe_x < 0 ? -swipe_amount_nrm : swipe_amount_nrm));
                certain_movement[i] = movement;
                if (movement < -1.5f || movement > 1.5f)
                    continue;

                draw_poi_image(canvas, outRect, poi_to_draw, movement, paint, cross_fade_visibility, edge_case, idx);
            }


            // Compass, strip and headline need all five POIs.
            if (certain == 5) {

                float[] src_latlng = this.m_userInterface.m_sensor_data.get_cur_latlng();
                float pois_moved = this.m_sectored_poi_view.get_turn_offset() - certain_movement[4];
                // Neighbour toward which the center has drifted: +1 when its movement is negative,
                // otherwise −1.
                int cls_off_idx = certain_movement[4] < 0 ? 3 : 2;
                POI poi_clsst1 = certain_pois[4];
                POI poi_clsst2 = certain_pois[cls_off_idx];
                float ang_src_lng_poi_clsst1 = Misc.get_angle(src_latlng[0], src_latlng[1], poi_clsst1.get_lat(), poi_clsst1.get_lng());
                float ang_src_lng_poi_clsst2 = Misc.get_angle(src_latlng[0], src_latlng[1], poi_clsst2.get_lat(), poi_clsst2.get_lng());
                float delta_angle_diffs = Misc.wrap_mod_float(ang_src_lng_poi_clsst2 - ang_src_lng_poi_clsst1, (float) (-Math.PI), (float) (Math.PI));
                float diff_angle_secondary = Misc.lerp(0, delta_angle_diffs, Math.abs(certain_movement[4]));

                // smooth the needle angle towards the focused poi
                float old_angle = angle_to_target_measure.GetEstimation();
                POI focus_poi = this.get_poi(this.vr, 0).target;
                float angle_to_east = m_sensor_data.get_angle_to_east();
                float angle_to_focus = (focus_poi == null ? 0.0f : Misc.get_angle(src_latlng[0], src_latlng[1], focus_poi.get_lat(), focus_poi.get_lng()));
                // The target is unwrapped next to the old estimate so the smoothing never jumps
                // across ±π: old 3.0 and target −3.0 give a wrapped difference of about 0.28,
                // measured as 3.28.
                float angle_diff = Misc.wrap_mod_float(angle_to_focus - old_angle, (float) (-Math.PI), (float) (Math.PI));
                angle_to_target_measure.AddMeasurement(old_angle + angle_diff, paint_delta_ms / 1000.0f);
                float new_angle = angle_to_target_measure.GetEstimation();

                float north_angle_scale = Misc.lerp(1.15f, 0.88f, mixer2);
                float center_y_bar_factor = Misc.lerp(outRect.height() > outRect.width() ? 0.27f : 0.11f, is_watch ? 0.11f : 0.09f, mixer2);
                float bar_horizon_y = center_y_bar_factor + main_y_offset;

                // Strip visibility by how far the center is from the turn offset: under 5 full, 5
                // to 6 fading (5.4 gives 0.6), from 6 hidden; a forced location hides it as well.
                float abs_turn_offset = Math.abs(pois_moved);
                final int SHOW_STRIP_OFFSET_SWITCH = 5;
                final int SHOW_STRIP_OFFSET = SHOW_STRIP_OFFSET_SWITCH + 1;

                if (abs_turn_offset < SHOW_STRIP_OFFSET && !m_sensor_data.is_location_forced()) {
                    float bar_vis_base;
                    if (abs_turn_offset < SHOW_STRIP_OFFSET_SWITCH) {
                        bar_vis_base = 1;
                    } else if (abs_turn_offset >= SHOW_STRIP_OFFSET) {
                        bar_vis_base = 0;
                    } else {
                        bar_vis_base = Misc.lerp(1.0f, 0, abs_turn_offset - SHOW_STRIP_OFFSET_SWITCH);
                    }

                    float bar_vis = bar_vis_base * period_alpha;

                    is_distance_sorted = false;

                    // The strip appears only in phone portrait and fades out toward enhanced mode;
                    // its angles are stored in reverse of the certain_pois order.
                    if (!is_watch && outRect.height() > outRect.width()) {
                        float[] poi_angles = new float[5];
                        for (int i = 0; i < certain_pois.length; i++) {
                            float poi_angle = Misc.get_angle(src_latlng[0], src_latlng[1], certain_pois[i].get_lat(), certain_pois[i].get_lng());
                            poi_angles[certain_pois.length - 1 - i] = poi_angle;
                        }
                        float strip_y = Misc.lerp(0.75f, 0.65f, mixer2);
                        compass_strip.draw(canvas, outRect, bar_vis * (1.0f - mixer2), angle_to_east, strip_y, poi_angles, m_draw_reference_scale);
                    }
                } else {
                    is_distance_sorted = true;
                }

                // The compass shrinks from 1.71 to 1.0 and rises from the bottom edge to 87.5 % of
                // the height as the mode transition completes; its radius follows the vertical
                // scale.
                float compass_scale = Misc.lerp(1.71f, 1.0f, mixer2);
                float compass_radius = 40.0f * compass_scale * m_draw_reference_scale_y;
                float compass_y_nrm = Misc.lerp(1.0f, 0.875f, mixer2) + main_y_offset;
                float compass_x = 0.5f * outRect.width();
                float compass_y = compass_y_nrm * outRect.height();
                float horizontal_tilt = Misc.lerp(34.2f, Misc.clamp(Misc.wrap_mod_float(-m_sensor_data.get_horizontal_angle() / 0.0174f, -180.0f, 180.0f), 0.0f, 34.2f), mixer2);
                float compass_tilt;
                // Fixed tilt: 0 on watches, 34.2 on phones; horizontal_tilt above is not applied
                // to it.
                if (is_watch) {
                    compass_tilt = 0.0f;
                } else {
                    compass_tilt = 34.2f;
                }

                generic_paint.setColor(Color.parseColor("#000000"));
                int compass_alpha = (int) (1.0f * cross_fade_visibility * 255.0f);
                generic_paint.setAlpha(compass_alpha);
                generic_paint.setAntiAlias(true);
                generic_paint.setStyle(Paint.Style.FILL);
                // Black disc first, then the dial turned by the heading and the needle turned by
                // the heading plus the smoothed target angle.
                Misc.draw_oval_3d(canvas, compass_x, compass_y, compass_radius, compass_tilt, generic_paint);

                float compass_angle_deg = -m_sensor_data.get_angle_to_east() / 0.0174f;
                generic_paint.setStyle(Paint.Style.STROKE);
                generic_paint.setAntiAlias(true);
                generic_paint.setAlpha((int) (0.7f * cross_fade_visibility * 255.0f));
                float compass_bm_scale = compass_radius / m_res.bm_compass.getWidth();
                float needle_bm_scale = compass_radius / m_res.bm_compass_needle.getHeight();
                Misc.drawImage3D(m_res.bm_compass, canvas, (int) compass_x, (int) compass_y, compass_tilt, 0.0f, compass_angle_deg, compass_bm_scale * 2.0f, generic_paint);
                generic_paint.setAlpha(compass_alpha);
                Misc.drawImage3D(m_res.bm_compass_needle, canvas, (int) compass_x, (int) compass_y, compass_tilt, 0.0f, new_angle / 0.0174f + compass_angle_deg, needle_bm_scale * 2.0f, generic_paint);

                generic_stroke_paint.setColor(color0);
                generic_stroke_paint.setStrokeWidth(3.0f * m_draw_reference_scale);
                generic_stroke_paint.setAlpha(period_alpha_i);

                // Alert ring when the heading is not used or the location is forced.
                if (!this.m_sectored_poi_view.orientation_usage_active() || m_sensor_data.is_location_forced()) {
                    generic_paint.setColor(color0_bg_alert);
                    generic_paint.setAlpha(period_alpha_i);
                    generic_paint.setStyle(Paint.Style.STROKE);
                    Misc.draw_oval_3d(canvas, compass_x, compass_y, compass_radius, compass_tilt, generic_paint);
                }

                if (m_sensor_data.is_location_old() && !m_sensor_data.is_location_forced()) {
                    // pulsing ring while waiting for a fresh location
                    float pulse = Math.max(0.0f, Math.min(1.0f, (float) (System.currentTimeMillis() % 700) / 700));
                    float pulse_width = 15.0f * m_draw_reference_scale;
                    float pulse_radius = compass_radius + m_draw_reference_scale * 2.0f + pulse_width * pulse;
                    generic_paint.setColor(Color.parseColor("#f87a82"));
                    generic_paint.setAlpha((int) ((1.0f - pulse) * cross_fade_visibility * 255.0f));
                    generic_paint.setStyle(Paint.Style.STROKE);
                    Misc.draw_oval_3d(canvas, compass_x, compass_y, pulse_radius, compass_tilt, generic_paint);
                    generic_paint.setTextSize(compass_scale * 56.0f * m_draw_reference_scale);
                    generic_paint.setTextAlign(Paint.Align.CENTER);
                    generic_paint.setStyle(Paint.Style.FILL);
                }

                // Headline distance is the center POI's; a forced location colors it with the
                // alert color.
                TextFormatter.format_distance_m(tmp_distance, certain_pois[4].distance_m);
                generic_text_paint.setTextSize(16.0f * m_draw_reference_scale);
                generic_text_paint.setColor(m_sensor_data.is_location_forced() ? color0_bg_alert : color4_bg_passive_element);
                generic_text_paint.setTextAlign(Paint.Align.CENTER);
                generic_text_paint.setAlpha((int) ((is_watch ? mixer2 : 1.0f) * cross_fade_visibility * 255.0f));
                generic_text_paint.setAntiAlias(true);

                if (focus_poi_closest_city != null && !is_watchface) {
                    String city_name = focus_poi_closest_city.name;
                    // Decimal commas become dots. A distance shown as 0 is left out; with a forced
                    // location the city name instead gets its distance from the real location.
                    String distance_text = tmp_distance.text.replaceAll(",", ".");
                    String distance_label = "";
                    if (!distance_text.equals("0")) {
                        distance_label = distance_text + " " + tmp_distance.metric;
                    } else if (m_sensor_data.is_location_forced()) {
                        float[] real_latlng = m_sensor_data.get_cur_latlng_not_forced();
                        float city_distance_m = Misc.getDistance_m(real_latlng[0], real_latlng[1], focus_poi_closest_city.lat, focus_poi_closest_city.lng);
                        TextFormatter.format_distance_m(tmp_city_distance, city_distance_m);
                        city_name = city_name + " (" + tmp_city_distance.text + " " + tmp_city_distance.metric + ")";
                    }
                    String headline = distance_label + "  \uf124  " + city_name;
                    generic_text_paint.setTypeface(m_res.font_awesome);
                    // Round watches drop one character at a time until headline plus ellipsis fits
                    // 40 % of the width; the ellipsis is added only once something was cut, and
                    // the loop ends at an empty string.
                    if (is_watch && Core.is_round) {
                        // shorten the headline until it fits the round display
                        String ellipsis = "";
                        int max_width = (int) (0.4f * outRect.width());
                        while (generic_text_paint.measureText(headline + ellipsis) > max_width && headline.length() != 0) {
                            headline = headline.substring(0, headline.length() - 1);
                            ellipsis = "...";
                        }
                        headline = headline + ellipsis;
                    }
                    generic_paint.setColor(Color.parseColor("#000000"));
                    generic_paint.setAlpha(period_alpha_i);
                    generic_paint.setStyle(Paint.Style.FILL);
                    float headline_y = bar_horizon_y * outRect.height();
                    generic_paint.setShader(null);
                    generic_paint.setColor(Color.parseColor("#555555"));
                    generic_paint.setAlpha(period_alpha_i);
                    generic_paint.setStyle(Paint.Style.STROKE);
                    generic_paint.setStrokeWidth(m_draw_reference_scale * 2.0f);
                    txt_headline.setTextSingle(headline, generic_text_paint);
                    txt_headline.draw(canvas, outRect, 0.5f, headline_y / outRect.height(), 0, 1, cross_fade_visibility);
                }
            }

        }

        float alpha = animator.get(this.minimal_to_extended_transition);

        draw_minimal(canvas, outRect, animator.cur_state.focus_poi);

        icon_paint.setAntiAlias(true);
        icon_paint.setAlpha((int) (128 * period_alpha * alpha));

        // Watch clock: shown unless the fallback notice is up, while the heading drives the view
        // or an unturned, unforced mode change is animating; drawn only in minimal mode or during
        // the transition.
        if (is_watch && !Misc.default_fallback_app_started && (this.m_sectored_poi_view.orientation_usage_active() || (this.m_sectored_poi_view.get_turn_offset() == 0 && animator.still_running(this.minimal_to_extended_transition) && !m_sensor_data.is_location_forced()))) {

            Paint time_paint_current = new Paint(tap_in_progress && tap_index == 2 ? time_paint_tapped : time_paint);
            time_paint_current.setTextSize(m_draw_reference_scale * time_paint_current.getTextSize());

            if (current_view_mode == ViewMode.MINIMAL || animator.still_running(this.minimal_to_extended_transition)) {
                time_paint_current.setTextSize((int) time_paint_current.getTextSize());
                time_position_y = is_watchface ? 0.22f : 0.19f;
                // H:MM:SS placed relative to the logo, at 0.22 on a watch face and 0.19 otherwise.
                canvas.drawText(String.format("%d:%02d:%02d", time.hour, time.minute, time.second), (int) (time_position_x * outRect.width()), (int) ((logo_y + time_position_y) * outRect.height()), time_paint_current);
            }
        }

        {
            // Mode icons appear with enhanced mode: alpha follows the mode transition, and the
            // bottom row moves in from 1.2, below the screen, to 0.87 on round and 0.94 on other
            // screens.
            Paint date_paint = new Paint(generic_text_paint);
            date_paint.setTextSize(date_paint.getTextSize() * 1.1f);
            date_paint.setColor(color4_bg_passive_element_half);
            date_paint.setAlpha((int) (mixer2 * period_alpha * 255));
            date_paint.setAntiAlias(true);

            float ui_end_vertical_offset = animator.interpolate_float(this.minimal_to_extended_transition, 1.2f, Core.is_round ? 0.87f : 0.94f) + main_y_offset;

            for (int i = 0; i < 2; i++) {
                String[] symbol = {i == 0 ? "\uf0c9" : "\uf3c5"};

                // Icons sit left and right of center by 0.24 on round screens and 0.33 otherwise,
                // over the corner zones that open settings and POI actions.
                float center_gap = (Core.is_round ? 0.24f : 0.33f);
                TextFormatter.TextAndPaint.draw_centered(canvas, outRect, 0.5f + center_gap * (i == 0 ? -1 : 1), ui_end_vertical_offset, symbol, date_paint);

            }

            float ui_end_vertical_offset3 = animator.interpolate_float(this.minimal_to_extended_transition, -0.2f, 0.02f) + main_y_offset;
            String[] symbol = {"\uf0d8"};

            // Phones draw the top icon 1.3 times larger in the optional color, keeping its alpha.
            if (!is_watch) {
                int temp = date_paint.getAlpha();
                date_paint.setTextSize(date_paint.getTextSize() * 1.3f);
                date_paint.setColor(color3_fg_optional_half);
                date_paint.setAlpha(temp);
            }

            TextFormatter.TextAndPaint.draw_centered(canvas, outRect, 0.5f, ui_end_vertical_offset3, symbol, date_paint);
        }
    }


    /**
     * Sets the alpha of the border, needle and transparent image paints from the image change:
     * progress 0 is fully visible, 0.25 half, 0.5 invisible, 0.75 half and 1 full again, all
     * scaled by the cross-fade. A swipe further lowers the image and border alpha by the swipe
     * fraction.
     */
    private void draw_minimal(Canvas canvas, Rect outRect, POI poi) {

        Bitmap bm = poi.get_image(is_watch);
        direction_needle_paint.setColor(this.m_draw_current_theme_color_dark);
        this.border_paint.setColor(this.m_draw_current_theme_color_dark);

        float img_nrm_off = animator.interpolate_float(image_change_transition, 0, 1);
        float alpha_visibility = get_cross_fade_visibility();
        float img_alpha = 255 * (img_nrm_off < 0.5f ? alpha_visibility * (1 - 2.0f * img_nrm_off) : alpha_visibility * ((img_nrm_off - 0.5f) * 2.0f));
        int img_alpha_i = (int) img_alpha;
        this.focus_image_paint_transparent.setAlpha(img_alpha_i);
        this.border_paint.setAlpha(img_alpha_i);
        direction_needle_paint.setAlpha(img_alpha_i);


        if (swipe_x != 0) {
            int swipe_alpha = (int) (img_alpha * (1 - swipe_amount_nrm));
            this.focus_image_paint_transparent.setAlpha(swipe_alpha);
            this.border_paint.setAlpha(swipe_alpha);
        }
    }

    /**
     * Draws a POI's name twice, at the minimal and enhanced positions and cross-faded, and in
     * phone portrait its preview text with an optional tweet line. The distance is first
     * recomputed from the current location into the shared distance_txt.
     */
    private void draw_distance(Canvas canvas, Rect outRect, POI pd, float pos_x, float pos_y, float diminsh_offset_with_offset, float diminsh_offset_without_offset, float text_alpha_0, float text_alpha_1, float mixer, float image_scale, int title_color, Paint paintA, int poi_offset, float image_aspect) {

        float src_lat_lng[] = this.m_userInterface.m_sensor_data.get_cur_latlng();
        pd.calc_distance_m(src_lat_lng[0], src_lat_lng[1]);

        TextFormatter.format_distance_m(distance_txt, pd.distance_m);

        Bitmap bm = pd.get_image(is_watch);

        // Half the drawn image height as a fraction of the screen height.
        float image_half_height = bm.getHeight() * image_scale * 0.5f / outRect.height();

        Paint paint0 = new Paint(paintA);

        float[] POI_SWITCH_JITTER = {1.2f, 1.2f};
        float POI_ELLIPS_JITTER = Misc.lerp(POI_SWITCH_JITTER[0], POI_SWITCH_JITTER[1], mixer);

        float x_pos[] = {pos_x, 0.5f};

        float y_pos = pos_y - image_half_height;

        // first line above the image for the minimal view, second one below for the enhanced view
        float y_positions[] = {paint0.getTextSize() * POI_ELLIPS_JITTER / outRect.height() + y_pos, y_pos - paint0.getTextSize() * POI_ELLIPS_JITTER / outRect.height()};

        // Squared cross-fade: mixer 0.5 gives 0.25 to each line, so both are dim mid-transition.
        float alphas[] = {(1 - mixer) * (1 - mixer), mixer * mixer};

        paint0.setColor(color1_fg_highlight);
        paint0.setAntiAlias(true);

        for (int line = 0; line < 2; line++) {

            // A language glyph is prefixed when none of the POI's languages is the enabled
            // preferred language.
            boolean has_preferred_lang = false;
            for (int pres_lang_id = 0; pres_lang_id < pd.full_data().available_languages.size(); pres_lang_id++) {
                String lang_code = pd.full_data().available_languages.get(pres_lang_id).language_code;
                if (Misc.is_lang_enabled(lang_code) && lang_code.equals(Misc.preferred_language)) {
                    has_preferred_lang = true;
                }
            }

            paint0.setTypeface(m_res.font_awesome);

            String name_text = (has_preferred_lang ? "" : "\uf1ab ") + pd.poi_name_text;

            pd.draw_main_text(canvas, outRect, x_pos[line], y_positions[line], name_text , paint0, 0, 1, alphas[line] * text_alpha_0, 6 * m_draw_reference_scale);

        }

        if (!is_watch && outRect.height() > outRect.width()) {

            TextFormatter.TextAndPaint preview = pd.get_preview_text();
            Paint mytext_paint = new Paint(preview.paint);
            mytext_paint.setColor(color2_fg_main_text);
            mytext_paint.setAlpha(255);
            mytext_paint.setAntiAlias(true);
            mytext_paint.setTextSize(mytext_paint.getTextSize() * .85f);

            mytext_paint.setTypeface(null);
            mytext_paint.setTypeface(m_userInterface.m_res.font_readable);

            Tweet tweet = pd.get_tweet();

            // With a tweet and show_twitter on, the author line goes right under the image and the
            // preview switches to the passive color.
            if (tweet != null && Misc.show_twitter){

                Paint twitter_paint = new Paint(mytext_paint);

                twitter_paint.setTypeface(m_userInterface.m_res.font_awesome_brands);

                float twitter_y = twitter_paint.getTextSize() * 1.5f;

                String tweet_txt = "\uf099 @" + tweet.user.screenName + ": ";
                twitter_paint.setAlpha((int) (255 * text_alpha_1));
                canvas.drawText(tweet_txt, outRect.width() * 0.5f, (pos_y + image_half_height) * outRect.height() + twitter_y, twitter_paint);

                mytext_paint.setColor(color4_bg_passive_element);
            }

            // Line budget: the space from the image bottom to the screen bottom, times 25 % in
            // minimal up to 40 % in enhanced mode, divided by the text size. With 1280 px height,
            // image bottom at 0.6, mixer 0 and 32 px text: 0.4 × 0.25 × 1280 / 32 = 4 lines.
            float txt_y_size = Misc.lerp(0.25f, 0.40f, mixer);
            float LINE_END = 1 + main_y_offset;
            float LINE_START = pos_y + image_half_height;

            int max_size_lines = (int) ((LINE_END - LINE_START) * txt_y_size * outRect.height() / mytext_paint.getTextSize());

            if (max_size_lines > 0) {
                String[] desc = new String[Math.min(max_size_lines, preview.lines.length)];

                for (int i = 0; i < desc.length; i++)
                    desc[i] = preview.lines[i];

                // The last kept line gets an ellipsis.
                desc[desc.length - 1] = desc[desc.length - 1] + "...";

                // The start moves down 1.5 lines below the image plus half a line per kept line.
                float y_start = LINE_START + mytext_paint.getTextSize() * (1.5f + desc.length * 0.5f) / outRect.height();
                pd.draw_main_short_description(canvas, outRect, 0.5f, y_start, desc, mytext_paint, 0, 1, text_alpha_1);
            }
        }

    }

    /**
     * Ambient frame: plain background, app name at 65 % of the height, and H:MM near 45 % of the
     * height, lowered by 30 % of the clock text size.
     */
    private void draw_ambient(Canvas canvas, Rect outRect, Time time) {

        canvas.drawColor(background_color_ambient);
        float scale = m_draw_reference_scale;
        ww_logo_paint_small.setColor(Color.WHITE);
        ww_logo_paint_small.setTextSize(24 * scale);
        canvas.drawText(Config.APP_LOGO_NAME, 0.5f * outRect.width(), 0.65f * outRect.height(), ww_logo_paint_small);
        canvas.drawText(String.format("%d:%02d", time.hour, time.minute), outRect.width() * 0.5f, 0.45f * outRect.height() + time_ambient_paint.getTextSize() * 0.3f, time_ambient_paint);
    }


    /**
     * Fills vr with the POI at the given turn offset from the focus and returns that same object;
     * location edits are allowed only while the location is forced.
     */
    private SectoredPOIView.ViewResult get_poi(SectoredPOIView.ViewResult vr, int idx) {
        boolean allow_location_edit = m_sensor_data.is_location_forced();
        this.m_sectored_poi_view.get_by_offset(vr, idx, allow_location_edit);
        return vr;
    }

    /**
     * The two states animated by minimal_to_extended_transition, at 0 and 1.
     */
    public enum ViewMode {
        MINIMAL, ENHANCED
    }

}
