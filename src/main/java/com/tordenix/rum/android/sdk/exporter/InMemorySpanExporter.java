/*
 * Collects every exported span in a static list shared by all instances, read through getSpans and
 * emptied through clear. Export only appends, and flush and shutdown just report success, so spans
 * stay until clear is called.
 */
package com.tordenix.rum.android.sdk.exporter;

import io.opentelemetry.sdk.common.CompletableResultCode;

import com.tordenix.rum.android.sdk.exporter2.OtlpHttpSpanExporter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.opentelemetry.sdk.trace.data.SpanData;

import io.opentelemetry.sdk.trace.export.SpanExporter;

/**
 * In-memory span exporter that keeps every exported span cached.
 */
public class InMemorySpanExporter implements SpanExporter {
    /**
     * A copy-on-write list lets export append while another thread iterates; getSpans hands out
     * this same list, not a copy.
     */
    public static final List<SpanData> spans = new CopyOnWriteArrayList<>();
    public static OtlpHttpSpanExporter.ConfigCallback callback;

    public static InMemorySpanExporter create(OtlpHttpSpanExporter.ConfigCallback callback) {
        // A static field, so each create call replaces the callback for every instance.
        InMemorySpanExporter.callback = callback;
        return new InMemorySpanExporter();
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        InMemorySpanExporter.spans.addAll(spans);
        return CompletableResultCode.ofSuccess();
    }

    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }

    public static void clear() {
        spans.clear();
    }

    public static List<SpanData> getSpans() {
        return spans;
    }

}
