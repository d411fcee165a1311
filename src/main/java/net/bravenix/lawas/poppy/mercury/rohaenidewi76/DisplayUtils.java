/*
 * Answers two layout questions from the Context's resources: whether the configuration's smallest
 * width makes the screen a tablet, and how long the display's shorter side is in pixels.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** A tablet is a screen whose smallest width is at least 600dp. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in portrait orientation, its shorter side, in pixels. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same answer in either orientation; 1080x1920 and 1920x1080
        // both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
