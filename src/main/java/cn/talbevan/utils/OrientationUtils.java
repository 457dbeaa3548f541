/*
 * Turns accelerometer readings into a landscape orientation constant, keeping the current one
 * unless gravity clearly acts along the x axis.
 */
package cn.talbevan.utils;

import android.content.pm.ActivityInfo;

/**
 * Landscape side from the accelerometer.
 */
public class OrientationUtils {

    /** Below this sideways gravity (m/s²) the device is not clearly on one side. */
    private static final float THRESHOLD = 5.0f;

    /**
     * Returns SCREEN_ORIENTATION_LANDSCAPE when the device's left edge points down (x clearly
     * positive), SCREEN_ORIENTATION_REVERSE_LANDSCAPE when its right edge does (x clearly negative),
     * and the current orientation while the device lies flat or stands upright.
     */
    public static int checkOrientation(float x, float y, float z, int currentOrientation) {
        // With x=8, y=2, z=4 all three tests pass (8≥5, 8≥2, 8≥2) and the result is landscape.
        // With x=6, y=7 the current value stays because y outweighs x. z counts at half weight.
        if (Math.abs(x) < THRESHOLD || Math.abs(x) < Math.abs(y) || Math.abs(x) < Math.abs(z) * 0.5f) {
            return currentOrientation;
        }
        return x > 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }
}
