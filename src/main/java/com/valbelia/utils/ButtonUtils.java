/*
 * Debounces taps with one timestamp shared by every caller in the process.
 */
package com.valbelia.utils;

/**
 * Guards buttons against a second tap that would start the same job twice.
 */
public class ButtonUtils {
    private static final long DIFF = 1000;
    private static long lastClickTime;

    /** True when the previous tap was less than a second ago. */
    public static boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // A blocked tap leaves lastClickTime as it was, so the window counts from the last
        // accepted tap.
        if (now - lastClickTime < DIFF) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
