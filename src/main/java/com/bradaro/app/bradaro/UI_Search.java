/*
 * A search overlay that walks a tree of prefix nodes, loaded through the grid manager, and keeps
 * one stack entry per level so the user can descend into the selected entry and climb back out.
 * Taps and swipes move the selection on the deepest level, descend, go back or pick a place. Each
 * non-cancel tap ends in update_selection, which refreshes the most popular names, images and the
 * closest city. draw first turns the live swipe offset into selection steps, then paints the entry
 * row, the split name of the top place, its picture and a label that animates when the depth
 * changes. prepare must run before draw or a tap, because both call stack.getLast(), which throws
 * on an empty LinkedList.
 */
package com.bradaro.app.bradaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.LinkedList;

public class UI_Search extends UI_Overlay {

    Paint image_paint = new Paint();
    Paint border_paint = new Paint();
    Paint control_paint = new Paint();

    public GridCell.City closest_city = null;
    public boolean back_to_min_view = false;

    /**
     * One level of the descent: the node loaded for it, the byte offset it was loaded from, the
     * prefix accumulated from the root through this node, and which of its entries is selected.
     */
    class StackEntry {
        GridCell.SearchNode node;
        int byte_offset;
        String total_prefix;
        int selected_entry = 0;
    }

    /**
     * The root is at index 0 and the deepest level is last. Readers use getLast, and going back
     * never pops the root, so once prepare has run the stack holds at least one entry.
     */
    LinkedList<StackEntry> stack = new LinkedList<>();

    /**
     * Parallel arrays indexed by popularity rank, each with one slot here. The loops run to
     * most_popular_idx.length, so all three must keep the same length.
     */
    Bitmap []most_popular_bm = new Bitmap[] {null};
    /**
     * A value of -1 marks an empty slot. update_selection compares against the stored index so an
     * image is only reloaded when the index changes.
     */
    int []most_popular_idx = new int[] {-1};
    String most_popular_name[] = new String[] {""};

    /**
     * An extra offset added to the finger swipe in draw. A tap sets it to about one slot and
     * animates it back to zero, so the row slides instead of jumping.
     */
    public Animator.AnimatedValue<Float> smooth_last_swipe_offset = new Animator.AnimatedValue<>(0.0f, Animator.FloatAnimatorLinear);

    float m_spacing_pixels = 0.0f;
    /**
     * The part of swipe_x that draw has already turned into selection steps. Subtracting it stops
     * the same distance being counted again; each tap resets it to zero.
     */
    float m_ignore_swipe_amount = 0.0f;

    /**
     * The effective swipe as a fraction of the width, computed in draw. A confirm swipe in
     * user_interaction_tap reuses it as the starting offset.
     */
    float use_swipe_x = 0.0f;

    String m_last_display_middle = "";
    int last_stack_pos = 0;
    public Animator.AnimatedValue<Float> mid_part_ani = new Animator.AnimatedValue<>(1.0f, Animator.FloatAnimatorLinear);
    public String mid_part_ani_string = "";
    public boolean mid_part_zoom_in = false;
    public float mid_part_x_nrm = 0.0f;
    public float last_mid_part_x_nrm = 0.0f;
    /**
     * Number of entry slots across the view. For example, a width of 360 px at reference scale 1
     * gives 60 px slots and a factor of 6.
     */
    public float m_spacing_factor = 1.0f;
    private Paint text_paint = TextFormatter.createTextPaint(Color.WHITE, 20.0f);


    public void update_search_node(boolean increment_depth) {
        update_search_node_internal(increment_depth);
    }

    ////////////////////////////////
    // Search node and stack context

    public void update_search_node_internal(boolean increment_depth) {
        // Descending: the root level loads offset 0 with an empty prefix. A deeper level loads the
        // parent's selected target_idx and appends its own common_prefix to the parent's total, so
        // a parent at "Sa" and a child prefix "n" give "San".
        if (increment_depth) {
            StackEntry prev_context = (stack.isEmpty() ? null : stack.getLast());
            StackEntry new_context = new StackEntry();
            new_context.byte_offset = 0;
            new_context.total_prefix = "";
            new_context.selected_entry = 0;
            if (prev_context != null) {
                GridCell.ListEntry selected_prev_entry = prev_context.node.entries[prev_context.selected_entry];
                new_context.byte_offset = selected_prev_entry.target_idx;
                new_context.total_prefix = prev_context.total_prefix;
            }
            new_context.node = m_userInterface.m_gridManager.load_search_node(new_context.byte_offset);
            new_context.total_prefix += new_context.node.common_prefix;
            stack.add(new_context);
            System.out.println("Total prefix is now [" + new_context.total_prefix + "] and we have nodes: " + new_context.node.entries.length);

            // If no child entry shares the parent's top place, selected_entry stays at 0.
            if (prev_context != null) {
                // keep the same most popular entry selected on the deeper level
                int previous_most_popular = prev_context.node.entries[prev_context.selected_entry].most_popular[0];
                for (int i = 0; i < new_context.node.entries.length; i++) {
                    if (new_context.node.entries[i].most_popular[0] == previous_most_popular) {
                        new_context.selected_entry = i;
                        break;
                    }
                }
            }
        } else {
            // Going up never removes the root level.
            if (stack.size() > 1) {
                stack.removeLast();
            }
        }
    }

    /**
     * Every slot's name uses the language index from most_popular_lang[0]. Only the image load
     * depends on a changed index, while names are re-read on each call. The closest city is always
     * taken from the rank 0 place.
     */
    private void update_selection() {
        // Always ensure the selected entry is fetched
        StackEntry top = stack.getLast();
        GridCell.ListEntry selected = top.node.entries[top.selected_entry];

        // refresh most popular names, reload images if the selected item changed
        for (int p = 0; p < most_popular_idx.length; p++) {
            int next = selected.most_popular[p];
            if (next == -1) {
                most_popular_idx[p] = -1;
                most_popular_bm[p] = null;
                most_popular_name[p] = "";
            } else {
                POIData d = top.node.source_cell.read_POI_text(next, true);
                most_popular_name[p] = d.available_languages.get(selected.most_popular_lang[0]).page_name;
                if (next != most_popular_idx[p]) {
                    most_popular_idx[p] = next;
                    most_popular_bm[p] = top.node.source_cell.read_POI_image(next, m_userInterface.is_watch);
                }
            }
        }

        // Update closest city position
        GridCell.EntityReference ref = top.node.source_cell.get_entity_ref(selected.most_popular[0]);
        float[] next_pos = new float[]{ref.lat, ref.lng};
        closest_city = m_userInterface.m_gridManager.get_closest_city(next_pos[0], next_pos[1]);
    }

    ////////////////////////////////
    // User interaction

    public UI_Search(Context context, Res res, UserInterface userInterface, SensorData sensorData) {
        super(context, userInterface, res);

        // The outline paint gets stroke style, width and anti-aliasing once here; draw only
        // changes its color and alpha.
        border_paint.setStyle(Paint.Style.STROKE);
        border_paint.setStrokeWidth(2.0f);
        border_paint.setAntiAlias(true);

        control_paint = TextFormatter.createTextPaint(Color.WHITE, 32.0f);
    }

    /**
     * The turn offset and minimal view mode are only reset when back_to_min_view is set. The
     * forced location is always cleared, the focus index is set to 0 and the overlay is closed.
     */
    public void on_leave() {
        if (back_to_min_view) {
            m_userInterface.m_sectored_poi_view.set_turn_offset(0);
            m_userInterface.set_view_mode(UserInterface.ViewMode.MINIMAL, 1.0f);
        }

        m_userInterface.m_sensor_data.set_forced_location(null);
        m_userInterface.update_focus_poi(0);
        m_userInterface.transition_to_overlay(null, this);
    }

    @Override
    public boolean on_back_pressed(boolean user_interact) {
        // Back climbs one level while deeper than the root, otherwise it leaves the search. It
        // always returns true, so the event counts as handled.
        if (stack.size() > 1) {
            // go back up the tree again
            update_search_node(false);
        } else {
            // leave search
            on_leave();
        }
        return true;
    }

    /**
     * The chosen coordinates become the forced sensor location before the overlay closes. The page
     * id may be null when the entry has no page.
     */
    void on_choose_poi(float next_location[], Long show_next_page_id) {
        m_userInterface.m_sensor_data.set_forced_location(next_location);
        m_userInterface.animator.animation_running = true;
        m_userInterface.transition_to_overlay(null, this, show_next_page_id);
    }

    @Override
    public void user_interaction_tap(WWInput.Action action, float x, float y, float velocity, boolean is_confirm_swipe) {
        // A confirm swipe turns the current effective swipe into an offset that decays to zero
        // over 0.1 s, so the row does not snap back when the finger lifts.
        if (is_confirm_swipe) {
            smooth_last_swipe_offset.set(use_swipe_x);
            m_userInterface.animator.transition(smooth_last_swipe_offset, 0.1f, 0.0f);
        }
        m_ignore_swipe_amount = 0.0f;

        // A cancelled swipe returns before update_selection, so nothing is refreshed.
        if (action == WWInput.Action.INPUT_SWIPE_CANCEL) {
            return;
        }

        StackEntry top = stack.getLast();
        get_num_entries_per_line();
        // Just under one slot as a fraction of the width; a factor of 6 gives 0.95 / 6 ≈ 0.158.
        float hinterland_width = 0.95f / m_spacing_factor;
        // Screen regions: the upper half jumps to the top place. The lower half is split at x 0.4
        // and 0.6. The middle column's bottom band (y > 0.8) goes back or leaves, and the rest
        // descends or chooses.
        if (y < 0.5f) {
            // jump around
            if (!is_confirm_swipe) {
                GridCell.ListEntry selected = top.node.entries[top.selected_entry];
                GridCell.EntityReference ref = top.node.source_cell.get_entity_ref(selected.most_popular[0]);

                float next_pos[] = {ref.lat, ref.lng};
                on_choose_poi(next_pos, ref.page_id);
            }
        } else if (x < 0.4f) {
            // item left
            if (!is_confirm_swipe) {
                smooth_last_swipe_offset.set(-hinterland_width);
                m_userInterface.animator.transition(smooth_last_swipe_offset, 0.2f, 0.0f);

                // Adding the length before subtracting keeps the index non-negative; with 5
                // entries, index 0 becomes (0 + 5 - 1) % 5 = 4.
                top.selected_entry = (top.selected_entry + top.node.entries.length - 1) % top.node.entries.length;
                if (!is_confirm_swipe) {
                    m_userInterface.new_touch_sector(UserInterface.FEEBACK_TYPE.LEFT_LOWER_HALF);
                }
            }
        } else if (x > 0.6f) {
            // item right
            if (!is_confirm_swipe) {
                smooth_last_swipe_offset.set(hinterland_width);
                m_userInterface.animator.transition(smooth_last_swipe_offset, 0.2f, 0.0f);

                // This wraps at the end, so with 5 entries index 4 becomes 0.
                top.selected_entry = (top.selected_entry + 1) % top.node.entries.length;
                if (!is_confirm_swipe) {
                    m_userInterface.new_touch_sector(UserInterface.FEEBACK_TYPE.RIGHT_LOWER_HALF);
                }
            }
        } else {
            // A confirm swipe in the bottom band leaves the search entirely, while a plain tap
            // there only climbs one level.
            if (y > 0.8f) {
                if (is_confirm_swipe) {
                    on_leave();
                } else {
                    on_back_pressed(false);
                }
            } else {
                GridCell.ListEntry selected = top.node.entries[top.selected_entry];
                if (!selected.is_leaf) {
                    update_search_node(true);
                } else {
                    // A page_id of -1 means no page and is passed on as null.
                    on_choose_poi(new float[]{selected.lat, selected.lng}, selected.page_id != -1 ? selected.page_id : null);
                }
            }
        }

        // This runs for every non-cancel action, including after leaving or choosing a place.
        update_selection();
    }

    ////////////////////////////////
    // UI drawing

    int get_num_entries_per_line() {
        StackEntry top = stack.getLast();
        return top.node.entries.length;
    }

    /**
     * While the depth is unchanged, this only records the middle text and its x position. When the
     * depth changes, it starts a 0.3 s animation. Going deeper animates the previous middle from
     * its recorded x, and going back animates the new middle at its new x.
     */
    private void set_text_display(String middle, float middle_pos_nrm) {
        boolean update = stack.size() == last_stack_pos;
        if (update) {
            m_last_display_middle = middle;
            last_mid_part_x_nrm = middle_pos_nrm;
            return;

        } else if (stack.size() != last_stack_pos) {
            mid_part_zoom_in = stack.size() > last_stack_pos;
            mid_part_ani_string = mid_part_zoom_in ? m_last_display_middle : middle;
            mid_part_x_nrm = mid_part_zoom_in ? last_mid_part_x_nrm : middle_pos_nrm;
            mid_part_ani.set(0.0f);
            m_userInterface.animator.transition(mid_part_ani, 0.3f, 1.0f);
        }

        m_last_display_middle = middle;
        last_stack_pos = stack.size();
    }

    @Override
    public void draw(Canvas canvas, Rect bounds) {
        // The slot width is 60 reference units, and the slot factor is derived from it.
        m_spacing_pixels = 60.0f * UserInterface.m_draw_reference_scale;
        m_spacing_factor = bounds.width() / m_spacing_pixels;

        StackEntry top = stack.getLast();

        // check if we have switched to another item
        float next_pos = -1.0f;
        // Swipe distance is converted into selection steps until rounding gives no further change.
        // Example with factor 6: use_swipe_x 0.2 gives 1.2, the 0.01 guard shrinks it to 1.19,
        // which rounds to 1. The selection moves one entry earlier, and the ignore amount grows by
        // 60 / 360 ≈ 0.167. The next pass then rounds to 0 and stops. Unlike taps, this clamps at
        // the ends instead of wrapping.
        while (true) {
            float smoothed_swipe_amount = m_userInterface.animator.get(smooth_last_swipe_offset);
            use_swipe_x = m_userInterface.swipe_x - m_ignore_swipe_amount + smoothed_swipe_amount;

            float next_pos_f = use_swipe_x * m_spacing_factor;
            float guard = 0.01f;
            if (next_pos_f < -guard)
                next_pos_f += guard;
            else if (next_pos_f > guard)
                next_pos_f += -guard;
            next_pos = next_pos_f;

            int round = Math.round(next_pos);
            int select_next = Misc.clamp(top.selected_entry - round, 0, top.node.entries.length - 1);
            if (select_next != top.selected_entry) {
                top.selected_entry = select_next;
                m_ignore_swipe_amount += round * m_spacing_pixels / bounds.width();
                update_selection();
            } else {
                break;
            }
        }

        text_paint.setColor(m_userInterface.m_draw_current_theme_color_dark);
        border_paint.setColor(m_userInterface.m_draw_current_theme_color_dark);

        // The fade runs from 0 to 1. At partial visibility everything shifts up by up to 5% of the
        // height, so alpha 0.5 gives -0.025.
        float alpha_nrm = get_cross_fade_visibility();
        float fade_alpha = alpha_nrm * 255.0f;
        float scroll_down_nrm = -(1.0f - alpha_nrm) * 0.05f;

        int alpha = (int)fade_alpha;
        image_paint.setAlpha(alpha);
        border_paint.setAlpha(alpha);
        control_paint.setAlpha(alpha);

        // List and status are only drawn for a non-empty search tree
        if (top.node.entries.length > 0) {
            // Draw list
            text_paint.setTextSize(1.5f * 24 * UserInterface.m_draw_reference_scale);
            text_paint.setTextAlign(Paint.Align.CENTER);

            int num_per_line = get_num_entries_per_line();
            // The enclosing length check keeps num_per_line above zero. With one row, num_lines is
            // 1 and start_x equals selected_entry.
            int num_lines = ((top.node.entries.length - 1) / num_per_line) + 1;
            int start_x = top.selected_entry % num_per_line;

            Paint.FontMetrics fm = text_paint.getFontMetrics();
            float line_h = (fm.descent - fm.ascent);

            float per_item_w[] = new float[top.node.entries.length];
            float entry_w_max = 0.0f;
            for (int i = 0; i < top.node.entries.length; i++) {
                GridCell.ListEntry e = top.node.entries[i];
                per_item_w[i] = text_paint.measureText(e.is_leaf ? e.from_postfix: e.to_postfix);
                entry_w_max = Math.max(entry_w_max, per_item_w[i]);
            }

            float main_sel_y_nrm = 0.65f + scroll_down_nrm;
            int main_sel_y = top.selected_entry / num_per_line;
            int show_all_lines = 4;
            // With 4 as the setting, show_up_down is 1, so at most the selected line and one line
            // on each side are drawn.
            int show_up_down = (show_all_lines - 1) / 2;
            for (int y0 = Math.max(0, main_sel_y - show_up_down); y0 < Math.min(num_lines, main_sel_y + show_up_down + 1); y0++) {
                int idx_start = y0 * num_per_line;
                int idx_end = Math.min(top.node.entries.length, idx_start + num_per_line);

                int num_here = idx_end - idx_start;
                for (int x0 = 0; x0 < num_here; x0++) {
                    int idx = idx_start + x0;
                    GridCell.ListEntry e = top.node.entries[idx];

                    int x = x0;
                    // Only entries within two slots of the selected one are drawn.
                    if (Math.abs(x - (top.selected_entry % num_per_line)) > 2) {
                        continue;
                    }

                    float off_pos = m_spacing_pixels*(x - start_x);
                    boolean on_off_axis = idx == top.selected_entry;
                    // The entry's distance in slots from the live scroll position. Below 1 its
                    // color blends from highlight to main text, and its alpha falls linearly:
                    // distance 0 gives full alpha, 1.25 gives half, and 2.5 or more gives none.
                    float on_off_axis_pos = idx - top.selected_entry + next_pos;

                    text_paint.setColor(UserInterface.color2_fg_main_text);
                    if (Math.abs(on_off_axis_pos) < 1.0f) {
                        float blend = Math.abs(on_off_axis_pos);
                        text_paint.setColor(Misc.color_lerp(UserInterface.color1_fg_highlight, UserInterface.color2_fg_main_text, blend));
                    }

                    float text_size_factor = Misc.lerp(1.0f, 0.0f, Math.min(1.0f, 0.4f * Math.abs(on_off_axis_pos)));
                    text_paint.setAlpha((int)(text_size_factor*255.f*alpha_nrm));
                    text_paint.setAntiAlias(true);

                    float former_text_size = text_paint.getTextSize();
                    text_paint.setFakeBoldText(on_off_axis || e.is_leaf);

                    float use_x = use_swipe_x * bounds.width();
                    float use_y = y0 - main_sel_y;
                    // This line height offset centres the text baseline vertically on the row
                    // position.
                    float draw_post_y = use_y * m_spacing_pixels + 0.5f * line_h - fm.descent;
                    String text = e.is_leaf ? e.from_postfix : e.to_postfix;
                    // An empty postfix is shown as a middle dot so the slot stays visible.
                    if (text.isEmpty())
                        text = "\u00b7";

                    float pos_x = off_pos + bounds.width() * 0.5f;
                    float pos_y = (bounds.height() * main_sel_y_nrm);

                    if (on_off_axis) {
                        Paint ring_paint = new Paint();
                        ring_paint.setColor(UserInterface.color0_bg_alert);
                        ring_paint.setAlpha((int)(text_size_factor*255.f*alpha_nrm));
                        ring_paint.setStyle(Paint.Style.STROKE);
                        ring_paint.setStrokeWidth(2.0f * UserInterface.m_draw_reference_scale);
                        // The ring radius pulses by ±5% around 28 reference units. The sine
                        // argument grows by 1 every 100 ms, which gives a period of about 0.63 s.
                        float rr = (float)(28.0f * UserInterface.m_draw_reference_scale * (1.0f + 0.05f*Math.sin((System.currentTimeMillis() % 1000000) / 1000.0f * 10)));
                        canvas.drawOval(new RectF(pos_x - rr, pos_y - rr, pos_x + rr, pos_y + rr), ring_paint);
                    }

                    text_paint.setFakeBoldText(false);
                    canvas.drawText(text, use_x + pos_x - 0.5f * fm.leading, draw_post_y + pos_y, text_paint);

                    text_paint.setTextSize(former_text_size);
                    text_paint.setFakeBoldText(false);
                }
            }

            // Draw status
            text_paint.setTextSize(22.0f * UserInterface.m_draw_reference_scale);
            text_paint.setAlpha(255);

            {
                GridCell.ListEntry e = top.node.entries[top.selected_entry];

                String left = "FAULTY";
                String middle = "";
                String right = "";

                // The rank 0 name is cut at actual_common_prefix and actual_common_prefix_next.
                // For example, "Berlin" with 2 and 4 gives "Be", "rl" and "in". The first two
                // parts are drawn at full size and the rest at 85%.
                if (most_popular_name[0].length() >= e.actual_common_prefix) {
                    left = most_popular_name[0].substring(0, e.actual_common_prefix);
                    middle = most_popular_name[0].substring(e.actual_common_prefix, e.actual_common_prefix_next);
                    right = most_popular_name[0].substring(e.actual_common_prefix_next);
                }

                text_paint.setTextAlign(Paint.Align.LEFT);

                Paint text_small_paint = new Paint(text_paint);
                text_small_paint.setTextSize(text_paint.getTextSize() * 0.85f);

                float w0 = text_paint.measureText(left);
                float w1 = text_paint.measureText(middle);
                float w00 = w0 + w1;
                float w2 = text_small_paint.measureText(right);
                float wall = w00 + w2;

                // The whole three-part string is centred horizontally using the summed widths.
                float x = bounds.width() * 0.5f - 0.5f * wall;
                float py = 0.49f + scroll_down_nrm;

                float y = py * bounds.height() + 0.5f * text_paint.getTextSize();
                // A leaf draws the whole name in the alert color without highlighting a middle
                // part.
                if (e.is_leaf) {
                    text_paint.setColor(UserInterface.color0_bg_alert);
                    text_paint.setAlpha(alpha);
                    canvas.drawText(most_popular_name[0], x, y, text_paint);
                } else {
                    text_paint.setColor(UserInterface.color0_bg_alert);
                    text_paint.setAlpha(alpha);
                    canvas.drawText(left, x, y, text_paint);

                    int text_middle_color = UserInterface.color1_fg_highlight;
                    if (m_userInterface.animator.still_running(mid_part_ani)) {
                        float ani_nrm = m_userInterface.animator.get(mid_part_ani);
                        if (!mid_part_zoom_in) {
                            text_middle_color = Misc.color_lerp(text_middle_color, text_middle_color, ani_nrm);
                        } else {
                            text_middle_color = Misc.color_lerp(UserInterface.color4_bg_passive_element, text_middle_color, ani_nrm);
                        }
                    }

                    text_paint.setFakeBoldText(true);
                    text_paint.setColor(text_middle_color);
                    text_paint.setAlpha(alpha);
                    canvas.drawText(middle, x + w0, y, text_paint);

                    text_paint.setFakeBoldText(false);
                    text_small_paint.setColor(UserInterface.color4_bg_passive_element);
                    text_small_paint.setAlpha(alpha);
                    canvas.drawText(right, x + w00, y, text_small_paint);
                }

                // The normalized centre x of the middle part is handed to set_text_display as the
                // start point for the depth animation, for leaves as well.
                float x_nrm = (x + w0 + w1 * 0.5f) / bounds.width();
                set_text_display(middle, x_nrm);
            }
        }

        // draw most popular pics
        for (int p = 0; p < most_popular_idx.length; p++) {
            Bitmap use_bm = most_popular_bm[p];
            if (use_bm != null) {
                // Horizontal positions for up to three ranks, with rank 0 centred.
                float pos_start_nrm_xy[] = new float[]{0.5f, 0.25f, 0.75f};

                float px_nrm = 0.0f + pos_start_nrm_xy[p];
                float py_nrm = 0.27f + scroll_down_nrm;

                Paint image_paint = new Paint();
                image_paint.setAlpha(alpha);
                image_paint.setAntiAlias(true);

                // The image is scaled to 35% of the height-based normalizer, and its rounded
                // border uses the same scaled size.
                float sf = 0.35f * Misc.get_scale_normalizer_y(use_bm, bounds);
                Misc.draw_rect_image(canvas, use_bm, bounds, image_paint, px_nrm, py_nrm, sf, sf);

                int border_spacing = 5;

                image_paint.setColor(m_userInterface.m_draw_current_theme_color);
                image_paint.setAlpha(alpha);
                image_paint.setAntiAlias(true);
                image_paint.setDither(true);
                image_paint.setStyle(Paint.Style.STROKE);
                image_paint.setStrokeWidth(2);
                Misc.drawRoundedRect(canvas,
                        px_nrm * bounds.width() - 0.5f * use_bm.getWidth() * sf,
                        py_nrm * bounds.height() - 0.5f * use_bm.getHeight() * sf,
                        px_nrm * bounds.width() + 0.5f * use_bm.getWidth() * sf,
                        py_nrm * bounds.height() + 0.5f * use_bm.getHeight() * sf, border_spacing, border_spacing, false, image_paint);

                text_paint.setTextSize(16.0f * UserInterface.m_draw_reference_scale);
                text_paint.setFakeBoldText(false);
                text_paint.setColor(Color.GRAY);
                text_paint.setAlpha(alpha);
                text_paint.setTextAlign(Paint.Align.CENTER);

                // While the depth animation runs, the remembered middle text fades out. Going
                // deeper, it moves from the centre at y 0.6 to its recorded x at y 0.52 and
                // shrinks from 32 to 70% of that size. Going back reverses both. It is drawn
                // inside the image loop, so only while a picture exists.
                if (m_userInterface.animator.still_running(mid_part_ani)) {
                    float mid_ani = m_userInterface.animator.get(mid_part_ani);
                    float text_scale = Misc.lerp(1.0f, 0.7f, mid_part_zoom_in ? mid_ani : 1.0f - mid_ani);
                    text_paint.setTextSize(text_scale * 32 * UserInterface.m_draw_reference_scale);
                    text_paint.setFakeBoldText(true);

                    int col_start = mid_part_zoom_in ? UserInterface.color1_fg_highlight : UserInterface.color0_bg_alert;
                    int col_end = mid_part_zoom_in ? UserInterface.color0_bg_alert : UserInterface.color1_fg_highlight;
                    text_paint.setColor(Misc.color_lerp(col_start, col_end, mid_ani));
                    text_paint.setAlpha((int)(fade_alpha * (1.0f - mid_ani)));

                    float x = mid_part_x_nrm;
                    float y = mid_part_zoom_in ? Misc.lerp(0.6f, 0.52f, mid_ani) : Misc.lerp(0.52f, 0.6f, mid_ani);
                    float end_x = mid_part_zoom_in ? Misc.lerp(0.5f, x, mid_ani) : Misc.lerp(x, 0.5f, mid_ani);
                    canvas.drawText(mid_part_ani_string, bounds.width() * (end_x + 0.0f), bounds.height() * (y + scroll_down_nrm), this.text_paint);
                }
            }
        }

        // When deeper than the root, the escape control shows undo in the alert color; at the root
        // it shows down in the passive color.
        m_userInterface.draw_escape(canvas, bounds, stack.size() > 1 ? UserInterface.ESCAPE_UNDO : UserInterface.ESCAPE_DOWN, alpha_nrm, -0.05f + scroll_down_nrm, 1.5f, stack.size() > 1 ? UserInterface.color0_bg_alert : UserInterface.color4_bg_passive_element);
    }

    @Override
    protected void prepare(POI poi) {
        // The root level is only loaded the first time, so later calls keep the previous descent.
        // The selection is always refreshed and back_to_min_view is cleared.
        if (stack.size() == 0) {
            update_search_node(true);
        }
        update_selection();

        m_userInterface.selected_upper_menu = 1;

        back_to_min_view = false;
    }
}
