/*
 * Wraps one point of interest from the grid index and loads, caches and frees what is shown for it
 * on demand. Text comes from GridManager.load_text on first use, and its compressed parts are
 * inflated only when asked for. The image is loaded once, clamped in aspect ratio and scaled to
 * the shared large_size_x by large_size_y box. The preview text is rebuilt whenever a newer tweet
 * arrives, and unload drops these caches so the next getter reloads them. SectoredPOIView writes
 * distance_m and rank, and compareTo orders POIs by distance_m.
 */
package com.bradaro.app.bradaro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.twitter.sdk.android.core.models.Tweet;

public class POI implements Comparable<POI> {
    private ImageProcessor m_ip;

    private GridManager m_grid_manager;

    /**
     * Index entry whose reference supplies coordinates, page id and access counts; it is also
     * handed back to GridManager when loading text and images.
     */
    private GridManager.POI_Reference m_poi_ref;

    /**
     * Null until load_fully runs; its plain text fields are then filled lazily by get_first_text
     * and get_full_text.
     */
    private POIData m_loaded_data;
    private Bitmap m_loaded_image;
    /**
     * Raw image after aspect clamping and scaling; a non-null value means load_image has already
     * done its work.
     */
    private Bitmap loaded_img_large;
    private Bitmap loaded_img_cut;

    private TextFormatter.TextAndPaint preview_text;

    /**
     * Shared target box for every POI's large image; load_image scales to these values as they
     * stand, so they must be set before it runs.
     */
    static int large_size_x, large_size_y;
    private int radius_focus_img = 160;

    Misc.BufferedText txt_main_name, txt_main_distance, txt_main_short_description;
    Misc.BufferedText txt_dist = null;

    public String poi_name_text, poi_name_full_text;

    Tweet last_tweet;
    /**
     * Update number of the tweet source at the last check; -1 makes the first check fetch for any
     * non-negative source number.
     */
    private long twitter_update_nr = -1;

    public PREVIEW_TYPE preview_type = PREVIEW_TYPE.PREVIEW_TEXT;
    enum PREVIEW_TYPE { PREVIEW_TEXT, PREVIEW_TWITTER };

    public POI(GridManager grid_manager, ImageProcessor image_processor, GridManager.POI_Reference poi_ref) {
        m_grid_manager = grid_manager;
        m_poi_ref = poi_ref;
        m_ip = image_processor;

        // Placeholder distance between 0 and 1800 m until calc_distance_m sets the real one.
        distance_m = (float) Math.random() * 18*100 ;
    }


    /**
     * Fits the bitmap into width by height while keeping the ratio. For example, 400x300 with
     * ratio 1.618 gives 300*1.618=485, which is more than 400, so height becomes 400/1.618=247 and
     * the result is 400x247; otherwise width shrinks to height*ratio.
     */
    public static Bitmap getScaledWithAspect(int width,int height, float ratio, Bitmap bitmap) {
        if ((int) (height * ratio) > width)
            height = (int) (width / ratio);
        else
            width = (int) (height * ratio);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private Bitmap get_raw_image(boolean zoom_out)
    {
        // Cached after the first load, so zoom_out only matters on the first call after
        // construction or unload.
        if (m_loaded_image == null)
            m_loaded_image = m_grid_manager.load_image(this, m_poi_ref, zoom_out);
        return m_loaded_image;
    }

    public Bitmap get_image(boolean zoom_out) {
        load_image(zoom_out);
        return loaded_img_large;
    }


    public void load_image(boolean zoom_out) {
        if (loaded_img_large != null)
            return; //already loaded

        // Clamps the raw image to a ratio of 1.618 on both bounds before it is scaled to the large
        // box.
        Bitmap restricted = ImageProcessor.restrict_aspect_ratio(get_raw_image(zoom_out), 1.618f, 1.618f);

        float current_aspect_ratio = restricted.getWidth() / (float) restricted.getHeight();
        loaded_img_large = getScaledWithAspect(large_size_x, large_size_y, current_aspect_ratio, restricted);
    }

    public void load_fully() {
        if (m_loaded_data != null)
            return;

        m_loaded_data = m_grid_manager.load_text(this, m_poi_ref);
    }


    public String get_first_text() {
        load_fully();

        if (m_loaded_data.page_text_first != null) {
            return m_loaded_data.page_text_first;
        }

        // Inflated once and stored back in the data object, so later calls return the cached
        // string.
        m_loaded_data.page_text_first = new String(GridCell.decompress(m_loaded_data.page_text_first_compressed));

        return m_loaded_data.page_text_first;
    }

    public String get_full_text() {
        load_fully();

        if (m_loaded_data.page_text_full != null)
            return m_loaded_data.page_text_full;

        // The full text is the first part followed by the rest, so the first part is decoded and
        // cached here as a side effect.
        String text =  get_first_text();

        m_loaded_data.page_text_full = text + new String(GridCell.decompress(m_loaded_data.page_text_rest_compressed));

        return m_loaded_data.page_text_full;
    }

    public boolean update_tweet() {
        if (!Misc.show_twitter)
            return false;

        TwitterManager tm = Core.twitter_manager;
        long current_tweet_nr = tm.get_update_nr();
        // Only a rise in the manager's update number triggers a new lookup, so repeated calls
        // between updates do no work.
        if (current_tweet_nr <= twitter_update_nr)
            return false;

        twitter_update_nr = current_tweet_nr;
        // Looks up a tweet by this POI's position, page name and page id; full_data loads the text
        // first if needed.
        last_tweet = tm.get_twitter_tweet(new float[]{this.m_poi_ref.reference.lat, this.m_poi_ref.reference.lng}, full_data().page_name, this.page_id());

        preview_text = null;//needs to be recalculated

        return true;
    }

    public Tweet get_tweet() {
        return last_tweet;
    }

    public TextFormatter.TextAndPaint get_preview_text() {
        load_fully();

        // Runs before the cache check, so a newer tweet clears preview_text and forces the
        // reformatting below.
        update_tweet();


        if (preview_text != null)
            return preview_text;

        // Falls back to a single line width of 10 when the description view has not published its
        // line widths.
        int[] widths = new int[] {10};
        Paint paint = TextFormatter.createTextPaint(0xFFFFFFFF, UI_DescriptionView.target_text_size);
        paint.setTypeface(Core.res.font_awesome_brands);

        String text_to_format = get_first_text();
        preview_type = PREVIEW_TYPE.PREVIEW_TEXT;
        if (last_tweet != null) {
            preview_type = PREVIEW_TYPE.PREVIEW_TWITTER;
            text_to_format = last_tweet.text;
        }

        if (UI_DescriptionView.line_widths != null)
            widths = UI_DescriptionView.line_widths;

        // a tweet leaves the first line empty
        boolean used_tweet = false;
        // For example, widths {300,280,280} become {280,280}, the text is laid out on those, and
        // an empty first line is then prepended so that line i still matches width i; with a
        // single width nothing is dropped and no blank line is added.
        if ((last_tweet != null) && (widths.length > 1)) {
            int[] widths_without_first = new int[widths.length - 1];
            for (int i = 0; i < widths.length - 1; ++i)
                widths_without_first[i] = widths[i + 1];
            used_tweet = true;
            widths = widths_without_first;
        }

        preview_text = TextFormatter.page_format_text(text_to_format, paint, widths, 1, 0.5f, UI_DescriptionView.target_text_size, UI_DescriptionView.target_text_size, false);
        if (used_tweet) {
            String [] newlines = new String[preview_text.lines.length + 1];

            newlines[0] = "";

            for (int i = 0; i < preview_text.lines.length; ++i)
                newlines[i + 1] = preview_text.lines[i];

            preview_text.lines = newlines;
        }

        return preview_text;
    }

    public boolean is_loaded() {
        return (m_loaded_data != null);
    }

    /**
     * Leaves txt_dist, preview_type, last_tweet and twitter_update_nr as they are, so after a
     * reload the previous tweet is reused until the manager's update number rises.
     */
    public void unload() {
        if (m_loaded_data != null) {
            m_loaded_data.page_name = null;
            m_loaded_data.page_text_full = null;
            m_loaded_data.page_text_first = null;
            m_loaded_data.page_text_first_compressed = null;
            m_loaded_data.page_text_rest_compressed = null;
            m_loaded_data = null;
        }
        m_loaded_image = null;
        loaded_img_large = null;
        loaded_img_cut = null;

        poi_name_text = null;

        txt_main_name = null;
        txt_main_distance = null;
        txt_main_short_description = null;

        preview_text = null;

        poi_name_full_text = null;
    }

    /**
     * Ascending by distance_m, so sorting a sector list puts the nearest POI first; equal
     * distances compare as 0.
     */
    @Override
    public int compareTo(POI other) {
        if (distance_m < other.distance_m)
            return -1;
        if (distance_m > other.distance_m)
            return 1;
        return 0;
    }

    // =======================================================================

    public void calc_poi_name(Paint paint, int max_width) {
        if (poi_name_text != null)
            return;//already calculated
        poi_name_text = calc_poi_text_internal(paint, max_width);
    }

    /**
     * Uses the same truncation as calc_poi_name but caches the result separately, so the full name
     * can use a different max_width.
     */
    public void calc_poi_name_full(Paint paint, int max_width) {
        if (poi_name_full_text != null)
            return;//already calculated
        poi_name_full_text = calc_poi_text_internal(paint, max_width);
    }

    /**
     * Cuts the page name one character at a time until name plus "..." fits max_width; a name that
     * already fits is returned unchanged.
     */
    private String calc_poi_text_internal(Paint paint, int max_width) {
        POIData poi_dat = full_data();

        String poi_txt = poi_dat.page_name;
        float txt_w = paint.measureText(poi_txt);
        float allow_w = (float) max_width;
        if (txt_w > allow_w) {
            while (paint.measureText(poi_txt + "...") > allow_w)
                poi_txt = poi_txt.substring(0, poi_txt.length() - 1);
            poi_txt = poi_txt + "...";
        }

        return poi_txt;
    }


    // =======================================================================

    void draw_main_text(Canvas canvas, Rect canvas_bounds, float fx_align, float fy_align, String text, Paint paint, float xshift, float yshift, float angl, float max_w) {
        if (txt_main_name == null) {
            txt_main_name = new Misc.BufferedText();
        }

        // tmp_lines is a one-slot array shared with draw_dist_text, so no array is allocated per
        // call.
        tmp_lines[0] = text;
        // setTextInternal receives max_w, unlike the other draw methods, whose setText calls take
        // no width limit.
        txt_main_name.setTextInternal(tmp_lines, paint, max_w);
        txt_main_name.draw(canvas, canvas_bounds, fx_align, fy_align, xshift, yshift, angl);
    }


    String[] tmp_lines = { null };


    void draw_dist_text(Canvas canvas, Rect canvas_bounds, float fx_align, float fy_align, String text, Paint paint, float xshift, float yshift, float angl) {
        if (txt_dist == null) {
            txt_dist = new Misc.BufferedText();
        }

        tmp_lines[0] = text;
        txt_dist.setText(tmp_lines, paint);
        txt_dist.draw(canvas, canvas_bounds, fx_align, fy_align, xshift, yshift, angl);
    }

    void draw_main_short_description(Canvas canvas, Rect canvas_bounds, float fx_align, float fy_align, String[] text, Paint paint, float xshift, float yshift, float angl) {
        if (txt_main_short_description == null) {
            txt_main_short_description = new Misc.BufferedText();
        }

        txt_main_short_description.setText(text, paint);
        txt_main_short_description.draw(canvas, canvas_bounds, fx_align, fy_align, xshift, yshift, angl);
    }


    // === SectoredPOIView related ===========================================

    public float distance_m;

    /*SectoredPOIView*/ public float rank = 0.0f;


    public void calc_distance_m(float lat, float lng) {
        // Replaces the random placeholder from the constructor with the distance to the given
        // position.
        distance_m = Misc.getDistance_m(get_lat(), get_lng(), lat, lng);
    }

    public float get_lat() {
        return m_poi_ref.reference.lat;
    }
    public float get_lng() {
        return m_poi_ref.reference.lng;
    }

    public float get_num_accesses_page() { return m_poi_ref.reference.num_accesses_page;  }
    public float get_num_accesses_image() { return m_poi_ref.reference.num_accesses_image;  }
    public float get_importance() { return m_poi_ref.reference.importance;  }

    /**
     * Loads text if needed and returns the live object, so a later unload clears the fields the
     * caller still sees.
     */
    public POIData full_data() {
        load_fully();
        return m_loaded_data;
    }
    public long page_id() {
        return m_poi_ref.reference.page_id;
    }


}
