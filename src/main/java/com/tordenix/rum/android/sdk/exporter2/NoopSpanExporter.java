/*
 * A SpanExporter whose methods do no work: export ignores the spans it receives, and export, flush
 * and shutdown each return null without sending or releasing anything.
 */
package com.tordenix.rum.android.sdk.exporter2;

import java.util.Collection;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

public class NoopSpanExporter implements SpanExporter {
    public NoopSpanExporter() {
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spanDataList) {
        return null;
    }

    public CompletableResultCode flush() {
        return null;
    }

    @Override
    public CompletableResultCode shutdown() {
        return null;
    }

    @Override
    public void close() {
        SpanExporter.super.close();
    }
}
