/*
 * Immutable sample of a timestamp with x and y coordinates; fields are final and set only by the
 * constructor.
 */
package com.tordenix.rum.android.sdk.sample;

public class TimedPoint {
    public final long timestamp;
    public final double x;
    public final double y;

    public TimedPoint(long timestamp, double x, double y) {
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
