/*
 * Screen-size helpers read from the context's resources.
 */
package com.solvetra.kaza.music;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {

    public static boolean isLargeScreen(Context context) {
        // The mask leaves the size class; LARGE and XLARGE both pass the >= test.
        int size = context.getResources().getConfiguration().screenLayout &
                   Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, its shorter side, in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same value in either orientation, e.g. 1080 for 1080x1920
        // or 1920x1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
