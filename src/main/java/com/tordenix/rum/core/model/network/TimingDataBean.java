package com.tordenix.rum.core.model.network;

/**
 * The timing_data of a resource event, serialized to JSON by its public fields. Times are in
 * milliseconds.
 */
public class TimingDataBean {
    public String name;
    public String entryType;
    public long startTime;
    public long duration;
    public long fetchStart;
    public long decodedBodySize;
}
