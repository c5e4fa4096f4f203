// Stand-in for the APK expansion downloader library: Helpers, the names and place of the expansion (OBB) files.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {

    // the file's path in the app's OBB folder
    public static String generateSaveFileName(Context context, String name) {
        return context.getObbDir() + File.separator + name;
    }

    // main.<version>.<package>.obb, or patch.<version>.<package>.obb
    public static String getExpansionAPKFileName(String package_name, boolean main, int version) {
        return (main ? "main." : "patch.") + version + "." + package_name + ".obb";
    }
}
