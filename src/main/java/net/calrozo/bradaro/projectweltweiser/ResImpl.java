/*
 * Fills the inherited Res fields from a ResourceManager at construction, loading two compass
 * bitmaps and two icon fonts and leaving the logo bitmap null.
 */
package net.calrozo.bradaro.projectweltweiser;

import android.graphics.Typeface;

import com.bradaro.app.bradaro.Res;
import com.bradaro.app.bradaro.ResourceManager;

public class ResImpl extends Res {

    ResImpl(ResourceManager rm) {
        bm_compass = rm.getBitmap(R.drawable.compass, 96, 96);
        // The needle is loaded 12 wide by 96 tall, matching the compass height.
        bm_compass_needle = rm.getBitmap(R.drawable.compass_small_needle, 12,96);
        bm_logo = null;

        // Both fonts come from the app's asset folder through the manager's resources.
        font_awesome = Typeface.createFromAsset(rm.m_resources.getAssets(), "fonts/fontawesome-webfont.ttf");
        font_awesome_brands = Typeface.createFromAsset(rm.m_resources.getAssets(), "fonts/fa-brands-400.ttf");

    }
}
