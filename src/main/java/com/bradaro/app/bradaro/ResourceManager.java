/*
 * Thin helper over Android Resources that reads float values and decodes bitmaps, optionally
 * scaled to an exact size.
 */
package com.bradaro.app.bradaro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

public class ResourceManager {
    public Resources m_resources;

    /**
     * Reused by each getFloat call; getValue fills it and the float is read straight away.
     */
    private TypedValue m_typed_output = new TypedValue();

    public ResourceManager(Resources resources) {
        m_resources = resources;
    }

    public float getFloat(int value_resource_id) {
        m_resources.getValue(value_resource_id, m_typed_output, true);
        return m_typed_output.getFloat();
    }

    public Bitmap getBitmap(int bitmap_resource_id) {
        return BitmapFactory.decodeResource(m_resources, bitmap_resource_id);
    }

    public Bitmap getBitmap(int bitmap_resource_id, int target_width, int target_height) {
        Bitmap bm = getBitmap(bitmap_resource_id);
        // Scales to exactly the given size with filtering on and does not keep the aspect ratio.
        return Bitmap.createScaledBitmap(bm, target_width, target_height, true);
    }

}
