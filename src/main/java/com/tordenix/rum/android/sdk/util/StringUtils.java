package com.tordenix.rum.android.sdk.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** The number the text holds, or defaultValue when it is null or no whole number. */
    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
