/*
 * Routes span callbacks by span name to one of two processors held in a concurrent map: spans
 * named "alr-config-span" go to the processor under "config-processor", every other span to the
 * one under "upload-processor". Both keys must be registered before spans arrive, since a missing
 * processor makes onStart or onEnd throw a NullPointerException. shutdown fans out to every
 * registered processor and combines the results.
 */
package com.tordenix.rum.android.sdk.exporter2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.context.Context;

public class SpanProcessorRouter implements SpanProcessor {

    public static final String CONFIG_PROCESSOR = "config-processor";
    public static final String UPLOAD_PROCESSOR = "upload-processor";
    public static final String ALR_CONFIG_SPAN = "alr-config-span";

    public final Map<String, SpanProcessor> processors = new ConcurrentHashMap<>();

    /**
     * A repeated key replaces the earlier processor; ConcurrentHashMap rejects a null key or
     * processor with a NullPointerException.
     */
    public void register(String key, SpanProcessor processor) {
        processors.put(key, processor);
    }

    @Override
    public void onEnd(ReadableSpan span) {
        String key = selectProcessorKey(span);
        SpanProcessor processor = processors.get(key);
        Objects.requireNonNull(processor).onEnd(span);
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span) {
        String key = selectProcessorKey(span);
        SpanProcessor processor = processors.get(key);
        Objects.requireNonNull(processor).onStart(parentContext, span);
    }

    @Override
    public CompletableResultCode shutdown() {
        List<CompletableResultCode> shutdownResults = new ArrayList<>();
        for (Map.Entry<String, SpanProcessor> entry : processors.entrySet()) {
            shutdownResults.add(entry.getValue().shutdown());
        }
        // The combined code succeeds only if every processor's shutdown succeeds.
        return CompletableResultCode.ofAll(shutdownResults);
    }

    /**
     * Config spans go to the config processor, all other spans to the upload processor.
     */
    public final String selectProcessorKey(ReadableSpan span) {
        if (ALR_CONFIG_SPAN.equals(span.getName())) {
            return CONFIG_PROCESSOR;
        } else {
            return UPLOAD_PROCESSOR;
        }
    }

    @Override
    public void close() {
        SpanProcessor.super.close();
    }

    @Override
    public CompletableResultCode forceFlush() {
        // The interface default reports success without flushing any registered processor.
        return SpanProcessor.super.forceFlush();
    }

    @Override
    public boolean isEndRequired() {
        return true;
    }

    @Override
    public boolean isStartRequired() {
        // With false the SDK may skip onStart, leaving onEnd, which is required, as the routed
        // path.
        return false;
    }
}
