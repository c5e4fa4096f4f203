/*
 * Base for overlays drawn over the main view: it holds the context, user interface, resources and
 * target POI, and fades in and out through an animated value. Subclasses prepare their content
 * when a POI is set, then handle taps and draw. Visibility and whether input is taken follow the
 * enabled flag and whether the fade animation is still running.
 */
package com.bradaro.app.bradaro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class UI_Overlay {

    Context m_context = null;
    protected UserInterface m_userInterface = null;
    protected Res m_resources = null;
    protected POI target_poi = null;
    public boolean is_logo_visible = true;
    private boolean m_enabled = false;

    public Animator.AnimatedValue<Float> transition_animation = new Animator.AnimatedValue<Float>(0.0f, Animator.FloatAnimatorInvCos);

    public UI_Overlay(Context context, UserInterface userInterface, Res resources) {
        m_context = context;
        m_userInterface = userInterface;
        m_resources = resources;
    }

    public void set_target_poi(POI poi) {
        target_poi = poi;
        prepare(poi);
    }

    /**
     * Starts a 0.5 transition toward 1 or 0 only when the state actually changes, so repeated
     * calls don't restart the fade.
     */
    public void set_enabled(boolean enable) {
        if (!m_enabled && enable) {
            m_enabled = true;
            m_userInterface.animator.transition(transition_animation, 0.5f, 1f);
        }
        if (m_enabled && !enable) {
            m_enabled = false;
            m_userInterface.animator.transition(transition_animation, 0.5f, 0f);
        }
    }

    /**
     * Stays active while fading out, so it keeps drawing after being disabled, though
     * accepts_input is already false then.
     */
    public boolean is_active() { return  m_enabled || in_transition(); }

    public boolean accepts_input() { return m_enabled; }

    public boolean in_transition() { return  m_userInterface.animator.still_running(transition_animation); }

    public float get_fade_visibility() { return  m_userInterface.animator.get(transition_animation); }

    /**
     * Maps fade visibility 0.5 to 1 onto 0 to 1, for example 0.75 gives 0.5, and returns 0 for the
     * first half of the fade.
     */
    public float get_cross_fade_visibility() { float visib = get_fade_visibility(); return visib < 0.5f ? 0f : (visib - 0.5f) * 2f; }

    protected abstract void prepare(POI target_poi);

    protected abstract void user_interaction_tap(WWInput.Action action, float x, float y, float velocity, boolean is_confirm_swipe);

    protected abstract void draw(Canvas canvas, Rect rectangle);

    /**
     * Returns true by default; subclasses may override it.
     */
    public boolean on_back_pressed(boolean recognized) { return true; }
}
