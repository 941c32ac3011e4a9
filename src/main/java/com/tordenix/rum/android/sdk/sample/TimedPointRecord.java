/*
 * Immutable timestamp and x, y record with the same shape as TimedPoint but a separate type;
 * values are fixed by the constructor.
 */
package com.tordenix.rum.android.sdk.sample;

public class TimedPointRecord {
    public final long timestamp;
    public final double x;
    public final double y;

    public TimedPointRecord(long timestamp, double x, double y) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
    }

    public double getY() {
        return y;
    }

    public double getX() {
        return x;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
