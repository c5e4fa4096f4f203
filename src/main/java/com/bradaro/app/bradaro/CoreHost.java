/*
 * Declares the callbacks a host supplies: initialization, canvas redraw, and string lookup by
 * resource id.
 */
package com.bradaro.app.bradaro;

public interface CoreHost {
    public void initialize();
    public void invalidateCanvas();
    public String get_string_resource(int id);
}
