package com.tordenix.rum.android.sdk.time;

/**
 * Wall-clock timestamps in milliseconds and a monotonic clock in nanoseconds.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    public static long nanoTime() {
        return System.nanoTime();
    }
}
