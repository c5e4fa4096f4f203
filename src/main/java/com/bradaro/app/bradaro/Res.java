/*
 * Groups shared logo and compass bitmaps and typefaces as public fields, with no loading logic of
 * its own.
 */
package com.bradaro.app.bradaro;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public class Res {
    public Bitmap bm_logo_bottom, bm_logo,
            bm_logo_bottom_r, bm_logo_bottom_l,
            bm_compass, bm_compass_needle;

    public Typeface font_readable, font_awesome, font_awesome_brands;
}
