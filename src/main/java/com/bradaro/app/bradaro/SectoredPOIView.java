/*
 * Keeps the POIs near the last rebuild position and picks which one to show for a turn offset or
 * compass heading. update_closest_internal runs once the position has moved at least 5 m, or when
 * forced. It buckets the POIs into six bearing sectors and builds two lists, by distance and by
 * popularity, each beginning with one head per non-empty sector. calc_cached_surround stores each
 * head's bearing so get_target can choose the head nearest the heading, and get_by_offset steps
 * through the heads from that sector, or from a fixed base sector once manual turning has switched
 * orientation off. Both read the position and heading last passed to update_sensor_data.
 */
package com.bradaro.app.bradaro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class SectoredPOIView {
    public static final int NUM_MAX_SECTORS = 6;

    public static final int NUM_POIS = 150;


    /**
     * One bucket per bearing sector, sorted nearest first during a rebuild.
     */
    private ArrayList<POI>[] sectors;

    /**
     * The same sector buckets, sorted by page popularity.
     */
    private ArrayList<POI>[] sectors_pop;

    private float poi_index_rebuild_distance_m = 5f;
    /**
     * Accumulated manual turn steps; set_turn_offset back to 0 turns orientation on again.
     */
    private int turn_offset = 0;
    boolean use_orientation = true;

    public int base_orientation_sector = 0;

    private GridManager m_grid_manager;
    private HashMap<Long, POI> pageid_to_known_POI = new HashMap<>();
    private PoiListView view_list_close = new PoiListView(), view_list_popular = new PoiListView();

    private ArrayList<POI> p_list_raw_by_distance = new ArrayList<>();

    float last_lat = 0.0f, last_lng = 0.0f;
    /**
     * Sector and offset from the last sensor-driven pick, kept so that manual turning starts from
     * the same place.
     */
    int last_orientation_base_sector = 0;
    float last_orientation_nrm_offset = 0.0f;

    float[] sensor_latlng = new float[] {0.0f, 0.0f};
    float sensor_current_angle_to_east = 0.0f;

    public SectoredPOIView(GridManager grid_manager) {
        m_grid_manager = grid_manager;
        sectors = new ArrayList[NUM_MAX_SECTORS];
        sectors_pop = new ArrayList[NUM_MAX_SECTORS];
        for (int i = 0; i < NUM_MAX_SECTORS; ++i) {
            sectors[i] = new ArrayList<POI>();
            sectors_pop[i] = new ArrayList<POI>();
        }
    }

    public boolean orientation_usage_active() {
        return use_orientation;
    }

    /**
     * Puts the head of each non-empty sector first, in sector order, then every other POI sorted
     * by comparator, and returns the number of heads. For example, sectors of sizes 2, 0 and 3
     * give the heads of sectors 0 and 2 at indices 0 and 1, followed by the three remaining POIs.
     */
    private static int distribute_sectors(ArrayList<POI>[] sectors, int n_count, ArrayList<POI> out_sectored_p_list, Comparator<POI> comparator) {
        out_sectored_p_list.clear();
        ArrayList<POI> temp_remainder = new ArrayList<>();
        int num_filled_sectors = 0;
        for (int i = 0; i < NUM_MAX_SECTORS; ++i) {
            if (sectors[i].size() == 0)
                continue;

            ++num_filled_sectors;
            Iterator<POI> iter = sectors[i].iterator();
            out_sectored_p_list.add(iter.next());

            while (iter.hasNext())
                temp_remainder.add(iter.next());
        }

        Collections.sort(temp_remainder, comparator);
        for (POI p : temp_remainder)
            out_sectored_p_list.add(p);

        return num_filled_sectors;
    }


    /**
     * Inverse distance, capped at 1.0 for distances under 0.000001 m so that a zero distance does
     * not divide by zero.
     */
    public static float get_score(POI poi) {
        if (poi.distance_m < 0.000001f)
            return 1.0f;

        return 1.0f / poi.distance_m;
    }

    /**
     * Orders POIs by page accesses, highest first.
     */
    public static class PagePopularityComparator implements Comparator<POI> {
        public int compare(POI p1, POI p2) {
            if (p1.get_num_accesses_page() < p2.get_num_accesses_page()) {
                return 1;
            } else if (p1.get_num_accesses_page() > p2.get_num_accesses_page()) {
                return -1;
            } else {
                return 0;
            }
        }
    }


    /**
     * Higher score, and so nearer, comes first; ties in score fall back to raw distance, e.g. POIs
     * at 0 m and 1 m both score 1.0 and are then ordered by distance.
     */
    public static class DistanceComparator implements Comparator<POI> {
        public int compare(POI p1, POI p2) {
            float s1 = get_score(p1), s2 = get_score(p2);

            if (s1 != s2) {
                return s1 > s2 ? -1 : 1;
            } else {
                if (p1.distance_m < p2.distance_m)
                    return -1;
                else if (p1.distance_m > p2.distance_m)
                    return 1;
                else
                    return 0;
            }
        }
    }


    /**
     * Sector index and signed offset as produced by PoiListView.get_target.
     */
    private static class ViewResultInternal {
        float offset_normalized;
        int res_sector;
    }

    /**
     * Chosen POI and its signed offset, filled by get_by_offset.
     */
    public static class ViewResult {
        float offset_normalized;
        POI target;
    }

    /**
     * One ordering of the current POIs whose first num_filled_sectors entries are sector heads
     * with cached bearings; cached_center and needs_update let get_target stay on a sector instead
     * of flickering between two.
     */
    class PoiListView {
        float[] cached_surrounding = new float[NUM_MAX_SECTORS];

        private ArrayList<POI> p_list = new ArrayList<>();

        int cached_center;

        int num_filled_sectors;
        boolean needs_update = true;

        public float align_to_sectors(float radians) {
            // Converts the angle to a fraction of a turn, shifts it by half a sector, floors it to
            // a sector index and converts back. For example, π/4 gives 0.125+0.083=0.208 of a
            // turn, sector 1, and the result is π/3.
            return Misc.wrap_mod_float((int)(Misc.wrap_mod_float(radians / (float)Math.PI / 2.0f + 1.0f / NUM_MAX_SECTORS / 2.0f, 0.0f, 1.0f) * NUM_MAX_SECTORS) / (float) NUM_MAX_SECTORS, 0.0f, 1.0f) * (float)Math.PI * 2;
        }


        /**
         * Bearings are measured from src_latlng, the current sensor position, which can differ
         * from the rebuild position; setting needs_update makes the next get_target choose a fresh
         * center.
         */
        public void calc_cached_surround(float[] src_latlng) {
            for (int i = 0; i < num_filled_sectors; ++i) {
                POI target_poi = p_list.get(i);

                final float bearing_rad = Misc.get_angle(src_latlng[0], src_latlng[1], target_poi.get_lat(), target_poi.get_lng());
                cached_surrounding[i] = bearing_rad;
            }

            needs_update = true;
        }

        /**
         * Needs num_filled_sectors of at least 1, because neighbour indices are taken modulo it.
         */
        void get_target(float angle, ViewResultInternal out_result) {
            float min_dist = Float.MAX_VALUE;
            int closest_s_id = 0;
            for (int i = 0; i < num_filled_sectors; ++i) {
                float cur_dist = Math.abs(Misc.get_shortest_angle_distance(cached_surrounding[i], angle));
                if (cur_dist < min_dist) {
                    min_dist = cur_dist;
                    closest_s_id = i;
                }
            }



            // Neighbour heads wrap around the ring, e.g. with 4 heads the neighbours of head 0 are
            // 3 and 1.
            int s_id_prev = (closest_s_id + num_filled_sectors - 1) % num_filled_sectors;
            int s_id_next = (closest_s_id + num_filled_sectors + 1) % num_filled_sectors;

            float dist_prev = Misc.get_angle_distance_to_base(angle, cached_surrounding[closest_s_id], true);
            float dist_next = Misc.get_angle_distance_to_base(angle, cached_surrounding[closest_s_id], false);
            boolean dist_is_left;
            int closest_s_id_2;
            float range;
            if (dist_prev <= dist_next) {
                dist_is_left = true;
                range = dist_prev;
                closest_s_id_2 = s_id_prev;
            } else {
                dist_is_left = false;
                range = dist_next;
                closest_s_id_2 = s_id_next;
            }

            float range_1 = Misc.get_angle_distance_to_base(cached_surrounding[closest_s_id_2], cached_surrounding[closest_s_id], dist_is_left);

            // The gap from the heading to the nearest head is divided by that head's gap to the
            // chosen neighbour; the result is positive towards the previous head and negative
            // towards the next, and with a single head the divisor is a full turn.
            float nrm_dist = dist_is_left ? range / (num_filled_sectors == 1 ? (float)Math.PI * 2 : range_1) : -(range / (num_filled_sectors == 1 ? (float)Math.PI * 2 : range_1));

            // Once a center is set, it is kept while the nearest head is still the center, or
            // while the nearest head is its neighbour and the offset is more than 0.4 of the gap;
            // otherwise the center switches below.
            if (!this.needs_update) {
                out_result.res_sector = cached_center;
                if (cached_center == closest_s_id) {
                    out_result.offset_normalized = nrm_dist;
                    return;
                }
                // far enough towards the current center: stay on it instead of switching sectors
                if (cached_center == closest_s_id_2 && Math.abs(nrm_dist) > 0.4f) {
                    // Re-expresses the offset from the kept center with the side flipped: 0.6
                    // becomes -0.4 and -0.6 becomes 0.4.
                    out_result.offset_normalized = nrm_dist >= 0.0f ? (1.0f - nrm_dist) * -1 : (-1.0f - nrm_dist) * -1;
                    return;
                }
            }

            cached_center = closest_s_id;
            out_result.res_sector = cached_center;
            out_result.offset_normalized = nrm_dist;
            needs_update = false;
        }

    }

    /**
     * Loaded POIs are unloaded and their text reloaded at once, which drops images and cached
     * strings; the rest are only unloaded.
     */
    public void reload_loaded_pois() {
        for (POI poi : p_list_raw_by_distance) {
            if (poi.is_loaded()) {
                poi.unload();
                poi.full_data();
            } else { //skipping unloaded page
                poi.unload();
            }
        }
    }

    /**
     * Walks only the distance-ordered list; POIs in excluded_suggestions keep their caches.
     */
    public void unload_pois(HashSet<POI> excluded_suggestions) {
        for (POI poi : view_list_close.p_list) {
            if (excluded_suggestions.contains(poi))
                continue;
            poi.unload();
        }
    }

    public ArrayList<POI> get_all_pois() {
        return view_list_close.p_list;
    }

    public boolean update_closest(boolean force) {
        return update_closest_internal(force);
    }

    public boolean update_closest_internal(boolean force) {
        // Skips the rebuild while the sensor position is within 5 m of the last rebuild, unless
        // forced; the return value tells whether a rebuild happened.
        if (!force && (Misc.getDistance_m(last_lat, last_lng, sensor_latlng[0], sensor_latlng[1]) < poi_index_rebuild_distance_m))
            return false;

        last_lat = sensor_latlng[0];
        last_lng = sensor_latlng[1];

        POI[] raw_POI_result = new POI[NUM_POIS];

        float[] searched_lat_lng = new float[] {last_lat, last_lng};
        // GetClosest fills at most NUM_POIS slots and returns how many it used; only that many are
        // read below.
        int count = m_grid_manager.GetClosest(searched_lat_lng, raw_POI_result);

        for (int i = 0; i < NUM_MAX_SECTORS; ++i) {
            sectors[i].clear();
            sectors_pop[i].clear();
        }

        view_list_close.p_list.clear();
        view_list_popular.p_list.clear();
        p_list_raw_by_distance.clear();

        ArrayList<POI> p_list_by_popularity = new ArrayList<>();


        // Rebuilt on every update; a repeated page id keeps the later POI.
        pageid_to_known_POI.clear();
        for (int i = 0; i < count; ++i) {
            POI result_ref = raw_POI_result[i];

            pageid_to_known_POI.put(result_ref.page_id(), result_ref);

            result_ref.calc_distance_m(last_lat, last_lng);
            // Each POI goes into the same sector index in both bucket arrays.
            int sect_id = Misc.get_sector(last_lat, last_lng, result_ref.get_lat(), result_ref.get_lng(), NUM_MAX_SECTORS);
            sectors[sect_id].add(raw_POI_result[i]);
            sectors_pop[sect_id].add(raw_POI_result[i]);
            p_list_by_popularity.add(result_ref);

            p_list_raw_by_distance.add(result_ref);
        }

        Collections.sort(p_list_raw_by_distance, new DistanceComparator());
        Collections.sort(p_list_by_popularity, new PagePopularityComparator());
        for (int i = 0; i < p_list_by_popularity.size(); ++i) {
            POI poi = p_list_by_popularity.get(i);
            // Popularity rank runs from 1 for the most accessed POI down to 1/n, e.g. four POIs
            // get 1, 0.75, 0.5 and 0.25.
            poi.rank = 1 - (float)i / p_list_by_popularity.size();
        }

        for (int s_id = 0; s_id < NUM_MAX_SECTORS; ++s_id) {
            // Natural POI order, nearest first, so the head that distribute_sectors takes is the
            // nearest POI in the sector.
            Collections.sort(sectors[s_id]);
            Collections.sort(sectors_pop[s_id], new PagePopularityComparator());
        }

        view_list_close.num_filled_sectors = distribute_sectors(sectors, count, view_list_close.p_list, new DistanceComparator());
        view_list_popular.num_filled_sectors = distribute_sectors(sectors_pop, count, view_list_popular.p_list, new PagePopularityComparator());

        //calc bearings
        view_list_close.calc_cached_surround(sensor_latlng);
        view_list_popular.calc_cached_surround(sensor_latlng);

        return true;
    }

    /**
     * The first manual turn freezes the view at the sector last chosen by the sensor path, so
     * stepping continues from what was on screen.
     */
    public void add_turn_offset(int offset_change) {
        if (use_orientation) {
            use_orientation = false;
            base_orientation_sector = last_orientation_base_sector;
        }
        turn_offset += offset_change;
    }

    public void set_turn_offset(int offset_change) {
        turn_offset = offset_change;
        // Only an offset of 0 turns orientation back on; a nonzero value leaves the current mode
        // as it is.
        if (turn_offset == 0) {
            use_orientation = true;
        }
    }

    public int get_turn_offset() {
        return turn_offset;
    }

    public void get_by_offset(ViewResult result, int offset_change, boolean by_distance_setting) {
        get_by_offset(result, offset_change, view_list_close, by_distance_setting);
    }

    public void get_by_offset(ViewResult result, int offset_change, PoiListView view, boolean by_distance_setting) {
        // Leaves result untouched when the list is empty, so callers keep its previous contents.
        if (view.p_list == null || view.p_list.size() == 0) {
            return;
        }

        if (by_distance_setting) {
            // Distance mode ignores sectors: e.g. turn_offset -3 and offset_change 1 with 5 POIs
            // give index |-2| % 5 = 2.
            int t_id = Math.abs(offset_change + turn_offset) % p_list_raw_by_distance.size();
            result.target = p_list_raw_by_distance.get(t_id);
            result.offset_normalized = 0;
            return;
        }
        int num_filled_sectors = view.num_filled_sectors;
        int virtual_offset = turn_offset + offset_change;
        int wrap_offset = Math.abs(virtual_offset) / view.num_filled_sectors;
        // Adds the head count until the offset is non-negative, so player_id is the step within
        // the heads, e.g. -1 with 3 heads gives 2.
        while (virtual_offset < 0)
            virtual_offset += num_filled_sectors;
        int player_id = virtual_offset % num_filled_sectors;

        if (!use_orientation) { //no orientation sensor used
            int s_id_raw = (player_id + base_orientation_sector) % num_filled_sectors;
            int abs_turn_offset = Math.abs(turn_offset + offset_change);
            // Within one lap of the heads the target is a head; past it, the raw step count
            // indexes the whole list, reaching non-head POIs, wrapped by list size, e.g. step 10
            // in a list of 8 picks index 2.
            if (abs_turn_offset < num_filled_sectors) {
                s_id_raw += wrap_offset * num_filled_sectors;
            } else {
                s_id_raw = abs_turn_offset;
            }
            int s_id = s_id_raw % view.p_list.size();

            result.target = view.p_list.get(s_id);
            // Reuses the offset from the last sensor pick, since no heading is evaluated in manual
            // mode.
            result.offset_normalized = last_orientation_nrm_offset;
            return;
        }
        else {
            ViewResultInternal result_array = new ViewResultInternal();
            // Sensor mode: the heading chooses the center head and turn steps move on from it.
            view.get_target(sensor_current_angle_to_east, result_array);
            last_orientation_base_sector = result_array.res_sector;

            result.target = view.p_list.get((player_id + last_orientation_base_sector) % num_filled_sectors);
            result.offset_normalized = result_array.offset_normalized;

            last_orientation_nrm_offset = result_array.offset_normalized;

            return;
        }
    }

    void update_sensor_data(float azimuth, float[] sensor_latlng) {
        sensor_current_angle_to_east = azimuth;
        // Keeps the passed array itself, so later writes to it by the caller are seen by
        // update_closest_internal.
        this.sensor_latlng = sensor_latlng;
    }


}
