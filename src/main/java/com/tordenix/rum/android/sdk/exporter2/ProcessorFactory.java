/*
 * Builds a BatchSpanProcessor around an inner exporter that first gives each batch to the
 * callback, then forwards it to the real exporter. Flush and shutdown go straight through to the
 * real exporter.
 */
package com.tordenix.rum.android.sdk.exporter2;

import java.util.ArrayList;
import java.util.Collection;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

/**
 * Makes the SpanProcessor that batches ended spans into an exporter, handing each batch to a
 * callback before the exporter gets it.
 */
public final class ProcessorFactory {
    private ProcessorFactory() {
    }

    public static Builder builder(SpanExporter exporter, SpanBatchCallback callback) {
        return new Builder(exporter, callback);
    }

    public static final class Builder {
        private final SpanExporter exporter;
        private final SpanBatchCallback callback;

        Builder(SpanExporter exporter, SpanBatchCallback callback) {
            this.exporter = exporter;
            this.callback = callback;
        }

        public SpanProcessor build() {
            return BatchSpanProcessor.builder(new SpanExporter() {
                @Override
                public CompletableResultCode export(Collection<SpanData> spans) {
                    // The callback gets its own ArrayList copy of the batch and runs before the
                    // export. If the callback throws, this batch never reaches the exporter.
                    callback.onSpans(new ArrayList<>(spans));
                    return exporter.export(spans);
                }

                @Override
                public CompletableResultCode flush() {
                    // Only export is intercepted. Flush and shutdown return the real exporter's
                    // result unchanged.
                    return exporter.flush();
                }

                @Override
                public CompletableResultCode shutdown() {
                    return exporter.shutdown();
                }
            }).build();
        }
    }
}
