/*
 * Formats a byte count in 1024-based units with one decimal, using the US locale so the decimal
 * mark is always a dot.
 */
package cn.talbevan.utils;

import java.util.Locale;

/**
 * Sizes for display.
 */
public class StorageUtils {
    /**
     * A byte count as text: "512B", "1.5K", "23.4M", "1.2G".
     */
    public static String sizeToStr(long size) {
        // Negative sizes print as "0B".
        if (size < 0) size = 0;
        if (size < 1024) {
            return size + "B";
        }
        // 1536 bytes gives "1.5K". 1048575 gives "1024.0K", because the unit is chosen before
        // rounding.
        double value = size / 1024.0;
        if (value < 1024) {
            return String.format(Locale.US, "%.1fK", value);
        }
        value = value / 1024.0;
        if (value < 1024) {
            return String.format(Locale.US, "%.1fM", value);
        }
        value = value / 1024.0;
        return String.format(Locale.US, "%.1fG", value);
    }
}
