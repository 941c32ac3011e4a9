package com.tordenix.rum.android.sdk.exporter2;

import java.util.ArrayList;

import io.opentelemetry.sdk.trace.data.SpanData;

/**
 * Called in batch for a collection of spans.
 */

public interface SpanBatchCallback {
    /**
     * Receives a whole batch of spans in one call, not one span at a time.
     */
    void onSpans(ArrayList<SpanData> spans);
}
