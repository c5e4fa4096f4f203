/*
 * Holds app-wide settings: a starting latitude/longitude pair that other code can reassign, plus
 * fixed logo text, data-file sizes and a version number.
 */
package com.bradaro.app.bradaro;

public class Config {

    // initial starting location
    public static double[] init_cur_lat_lng = new double[] {47.3786690, 8.540222};

    public static final String APP_LOGO_NAME = "rundbligg SWITZERLAND";
    public static final long DEFAULT_DATAFILE_FILESIZE = 5815820;
    public static final int USE_OBB_MAIN_DATAFILE_VERSION = 2003;
    public static final long OBB_MAIN_DATAFILE_FILESIZE = 95201319;
}
