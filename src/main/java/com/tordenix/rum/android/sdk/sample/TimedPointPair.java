/*
 * Mutable holder pairing one TimedPoint with one TimedPointRecord; the setters ignore null, so
 * once set, a value can only be replaced by another non-null value.
 */
package com.tordenix.rum.android.sdk.sample;

public class TimedPointPair {
    public TimedPoint point;
    public TimedPointRecord sample;

    public void setSample(TimedPointRecord sample) {
        // A null argument leaves the current sample unchanged rather than clearing it.
        if(sample != null) {
            this.sample = sample;
        }
    }

    public void setPoint(TimedPoint point) {
        if(point != null) {
            this.point = point;
        }
    }

    public TimedPoint getPoint() {
        return point;
    }

    public TimedPointRecord getSample() {
        return sample;
    }
}
