/*
 * Keeps a clock in seconds that advances by wall-clock deltas, and uses it to move AnimatedValue
 * instances from an old value to a new one over a duration along a pluggable ValueAnimator curve.
 * transition registers a value in the active set and stamps its start on the clock. get and
 * still_running only read the clock, so values advance only after update_time has moved it.
 * update_animation_need then drops finished values and clears animation_running once none remain.
 * The class also tracks the focused POI across two swapped AnimationState objects, picks a scroll
 * direction from the bearings of the old and new POI, and fits the POI name into a one-line label.
 */
package com.bradaro.app.bradaro;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.HashSet;

public class Animator {
    /**
     * Animation clock in seconds, starting at 0 and moved only by update_time; every AnimatedValue
     * time stamp is measured on this clock.
     */
    public float m_current_time = 0.0f;
    /**
     * Set by transition and recomputed by update_animation_need; true while at least one
     * registered value has not reached the end of its transition.
     */
    public boolean animation_running = false;

    public static interface ValueAnimator<T> {
        public T animate(T t1, T t2, float alpha);
    }

    public static ValueAnimator<Float> FloatAnimatorLinear = new ValueAnimator<Float>() {
        @Override
        public Float animate(Float t1, Float t2, float alpha) {
            return (1.0f - alpha) * t1 + alpha * t2;
        }
    };

    /**
     * Ease-out curve: the blend weight is 1-(1-alpha)^2, so progress is fast at first and slows
     * near the end; alpha 0.5 gives weight 0.75 and alpha 0.9 gives 0.99.
     */
    public static ValueAnimator<Float> FloatAnimatorInvCos = new ValueAnimator<Float>() {
        @Override
        public Float animate(Float t1, Float t2, float alpha) {
            float inv = (1 - (1 - alpha) * (1 - alpha));
            return (1.0f - inv) * t1 + inv * t2;
        }
    };

    /**
     * Value that moves from last_value to current_value between last_transition_time and that time
     * plus last_transition_duration, and keeps the result for the last queried time in
     * cached_value and cached_time.
     */
    public static class AnimatedValue<T> {
        T last_value;
        T current_value;
        float last_transition_time;
        float last_transition_duration;
        T cached_value;
        float cached_time;

        ValueAnimator<T> m_animator;

        AnimatedValue(T value, ValueAnimator<T> animator) {
            last_value = value;
            current_value = value;
            m_animator = animator;
            // -1 marks the cache as stale so the first get computes a value.
            cached_time = -1;
            cached_value = value;
        }

        void transition(float time, float duration, T new_value) {
            last_transition_time = time;
            last_transition_duration = duration;

            // Starts from the value most recently returned by get rather than the old target, so
            // interrupting a running transition continues from where it was drawn instead of
            // jumping.
            last_value = cached_value;
            current_value = new_value;
            // Drop the stored result, since it was computed for the previous transition's
            // parameters.
            cached_time = -1;
        }

        /**
         * Jumps straight to value with no interpolation; cached_value is set too, so a get at the
         * stored time also returns the new value.
         */
        void set(T value) {
            last_value = value;
            cached_value = value;
            current_value = value;
        }

        /**
         * Before the start it returns last_value, at or after start plus duration it returns
         * current_value, and otherwise the curve at the elapsed fraction; for example, start 2.0,
         * duration 0.5 and time 2.25 give alpha 0.5. A zero duration switches to current_value as
         * soon as time passes the start.
         */
        T get(float time) {
            if (time == cached_time) {
                return cached_value;
            }
            cached_time = time;

            float rel_time = time - last_transition_time;
            if(rel_time<=0) {
                cached_value = last_value;
            } else if(rel_time>=last_transition_duration) {
                cached_value = current_value;
            } else {
                float inc = rel_time/last_transition_duration;
                cached_value = m_animator.animate(last_value, current_value, inc);
            }
            return cached_value;
        }

        /**
         * True until the clock reaches start plus duration, the same point at which get starts
         * returning current_value.
         */
        boolean still_running(float time) {
            return time < (last_transition_time + last_transition_duration);
        }
    }

    /**
     * Values whose transition may still be running; active_values_temp is a scratch set swapped in
     * by update_animation_need, so neither set is reallocated each frame.
     */
    HashSet<AnimatedValue> active_values = new HashSet<AnimatedValue>();
    HashSet<AnimatedValue> active_values_temp = new HashSet<AnimatedValue>();

    UserInterface m_ui;
    public Animator(UserInterface ui) {
        m_ui = ui;
    }

    /**
     * Wall-clock milliseconds of the previous update_time call; null until the first call, which
     * only records the time so the clock does not jump by the whole epoch.
     */
    Long last_timestamp = null;

    public <T> void transition(AnimatedValue<T> value, float duration, T new_value) {
        // Bring the clock up to date first so the transition starts now rather than at the
        // previous frame's time.
        update_time();

        active_values.add(value);

        value.transition(m_current_time, duration, new_value);

        animation_running = true;
    }

    /**
     * Reads the clock without advancing it, so within one frame every value is evaluated at the
     * same time, and repeated reads hit the per-value cache.
     */
    public <T> T get(AnimatedValue<T> value) {
        return (value.get(m_current_time));
    }

    public <T> boolean still_running(AnimatedValue<T> value) {
        return (value.still_running(m_current_time));
    }

    /**
     * Uses the animated value as a blend weight between val1 and val2; a value of 0.25 maps 10 and
     * 20 to 12.5.
     */
    public float interpolate_float(AnimatedValue<Float> value, float val1, float val2) {
        float alpha = value.get(m_current_time);
        return (1-alpha)*val1 + alpha*val2;
    }

    public void update_time() {
        long current_time = System.currentTimeMillis();
        if (last_timestamp != null) {
            long interval = current_time - last_timestamp;
            // Millisecond delta converted to seconds, so a 16 ms gap adds 0.016.
            m_current_time += 0.001f * interval;
        }
        last_timestamp = current_time;
    }

    /**
     * Keeps only values whose transition end lies beyond the current clock, and leaves
     * animation_running false when none are left.
     */
    public void update_animation_need() {
        animation_running = false;

        active_values_temp.clear();
        for (AnimatedValue t : active_values) {
            if (t.still_running(m_current_time)) {
                active_values_temp.add(t);
                animation_running = true;
            }
        }
        // Swap the sets so the filtered one becomes active and the old one is reused as scratch.
        HashSet<AnimatedValue> tmp = active_values;
        active_values = active_values_temp;
        active_values_temp = tmp;
        active_values_temp.clear();
    }

    /**
     * Per-focus snapshot; SetFocusPoi swaps the two instances, so last_state keeps the outgoing
     * focus while the other object is reused for the incoming one.
     */
    public static class AnimationState {
        float center_dx = 0.0f;
        float center_dy = 0.0f;

        POI focus_poi;

        TextFormatter.TextAndPaint poi_name_text;

    }
    public AnimationState last_state = new AnimationState();
    public AnimationState cur_state = new AnimationState();

    public int m_animation_direction = 0;

    /**
     * Swaps the states and stores the new focus. Only when both old and new focus exist does it
     * pick a direction and return true. Bearings are taken from the current location, and the new
     * bearing is raised by 2π when it is not above the old one. With old 0.5 and new 0.3 the
     * difference is about 6.08, which is above π and gives 1; old 0.3 and new 0.5 give 0.2 and -1.
     * A non-null direction argument overrides this choice.
     */
    public boolean SetFocusPoi(POI new_focus_poi, Integer direction) {
        AnimationState tmp = last_state;
        last_state = cur_state;
        cur_state = tmp;

        cur_state.focus_poi = new_focus_poi;

        boolean scrolling = false;
        m_animation_direction = 0;
        if (cur_state.focus_poi != null && last_state.focus_poi != null) {
            scrolling = true;

            final float[] latlng = m_ui.m_sensor_data.get_cur_latlng();

            float cur_bearing = Misc.get_angle(latlng[0], latlng[1], cur_state.focus_poi.get_lat(), cur_state.focus_poi.get_lng());
            float last_bearing = Misc.get_angle(latlng[0], latlng[1], last_state.focus_poi.get_lat(), last_state.focus_poi.get_lng());
            if (cur_bearing <= last_bearing) {
                cur_bearing += (float) (2.0 * Math.PI);
            }
            float angle_diff = cur_bearing - last_bearing;
            if (angle_diff < -(float) Math.PI) {
                angle_diff += (float) (2.0 * Math.PI);
            }
            if (direction != null) {
                m_animation_direction = direction;
            } else if (angle_diff > (float) Math.PI) {
                m_animation_direction = 1;
            } else {
                m_animation_direction = -1;
            }
        }
        return scrolling;
    }

    /**
     * Inputs of the last calc_poi_text run; a call with the same POI object and the same bounds
     * size returns early and leaves the label unchanged.
     */
    int last_textcalc_bounds_height = 0;
    int last_textcalc_bounds_width = 0;
    POI last_textcalc_poi = null;

    public void calc_poi_text(Rect bounds, POI focus_poi) {
        if (focus_poi == null)
            return;

        if ((focus_poi == last_textcalc_poi) && (bounds.width() == last_textcalc_bounds_width) && (bounds.height() == last_textcalc_bounds_height))
            return;

        last_textcalc_bounds_width = bounds.width();
        last_textcalc_bounds_height = bounds.height();

        this.last_textcalc_poi = focus_poi;

        // The label may use at most 62.5% of the bounds width, for example 200 px of a 320 px wide
        // bounds.
        int max_text_width = (int) (0.625f * bounds.width());

        String page_name = focus_poi.full_data().page_name;
        Paint poi_name_paint = TextFormatter.createTextPaint(Color.WHITE, 18.0f);
        // Shrinks the paint one unit at a time while the name is too wide, stopping before the
        // size would fall below 18.
        while (poi_name_paint.measureText(page_name) > max_text_width && poi_name_paint.getTextSize() - 1.0f >= 18.0f)
            poi_name_paint.setTextSize(poi_name_paint.getTextSize() - 1.0f);
        // If the name still does not fit, characters are dropped from the end until the shortened
        // name plus an ellipsis fits.
        if (poi_name_paint.measureText(page_name) > max_text_width) {
            while (poi_name_paint.measureText(page_name + "...") > max_text_width)
                page_name = page_name.substring(0, page_name.length() - 1);
            page_name = page_name + "...";
        }

        TextFormatter.TextAndPaint textandpaint = new TextFormatter.TextAndPaint();
        textandpaint.paint = poi_name_paint;
        textandpaint.lines = new String[1];
        textandpaint.lines[0] = page_name;

        cur_state.poi_name_text = textandpaint;

        // A separate copy of the label paint is exposed, so changes to it do not affect the paint
        // stored in cur_state.
        this.poi_name_paint = new Paint(cur_state.poi_name_text.paint);
    }

    public Paint poi_name_paint;
}
