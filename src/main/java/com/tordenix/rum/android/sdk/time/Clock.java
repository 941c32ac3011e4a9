package com.tordenix.rum.android.sdk.time;

/**
 * The monotonic clock that times the phases of a network call, in nanoseconds.
 */
public final class Clock {
    private Clock() {
    }

    public static long now() {
        return TimeUtils.nanoTime();
    }
}
