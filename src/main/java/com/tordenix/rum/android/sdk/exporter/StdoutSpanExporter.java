/*
 * Turns each exported span into a multi-line text block with identifiers, kind, start time,
 * duration, resource attributes, span attributes and events with their attributes, then writes it
 * to the SDK logger at verbose level. Nothing is buffered, so export, flush and shutdown each
 * report success at once, and shutdown leaves later exports working.
 */
package com.tordenix.rum.android.sdk.exporter;

import io.opentelemetry.sdk.common.CompletableResultCode;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.Collection;
import java.util.List;

import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.trace.export.SpanExporter;

public class StdoutSpanExporter  implements SpanExporter {


    public static final String NEWLINE = "\r\n";

    /**
     * Tag used for every logged span block.
     */
    public static final String LOG_TAG = "AlibabaCloudStdoutSpanExporter";

    public static StdoutSpanExporter create() {
        return new StdoutSpanExporter();
    }


    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        // One log call per span; an empty collection logs nothing and still returns success.
        for(SpanData span : spans) {
            StringBuilder sb = new StringBuilder();
            // Duration is end minus start, in nanoseconds, divided by 1000. For example, a difference
            // of 3,000,000 prints as 3000.
            sb.append("").append(NEWLINE)
                    .append("__________________").append(NEWLINE)
                    .append("Span " + span.getName()).append(NEWLINE)
                    .append("TraceId: " + span.getTraceId()).append(NEWLINE)
                    .append("SpanId: " + span.getSpanId()).append(NEWLINE)
                    .append("Span Kind: " + span.getKind().name()).append(NEWLINE)
                    .append("ParentSpanId: " + span.getParentSpanId()).append(NEWLINE)
                    .append("Start: " + span.getStartEpochNanos()).append(NEWLINE)
                    .append("Duration: " + ((span.getEndEpochNanos() - span.getStartEpochNanos()) / 1000)).append(NEWLINE);
            // Resource attributes describe the source shared by spans from the same resource; each
            // prints as an indented key: value line.
            Attributes resourceAttrs = span.getResource().getAttributes();
            sb.append("Resource: {").append(NEWLINE);
            if(resourceAttrs!=null) {
                resourceAttrs.forEach((attrKey, attrVal) -> {
                    sb.append("    ").append(attrKey.getKey()).append(": ").append(attrVal).append(NEWLINE);
                });
            }

            sb.append("}").append(NEWLINE);
            Attributes attrs = span.getAttributes();
            sb.append("Attributes: {").append(NEWLINE);
            if(attrs!=null) {
                attrs.forEach((attrKey, attrVal) -> {
                    sb.append("    ").append(attrKey.getKey()).append(": ").append(attrVal).append(NEWLINE);
                });
            }

            sb.append("}").append(NEWLINE);
            // Each event prints its name, its timestamp in epoch nanoseconds, then its own
            // attributes.
            List<EventData> events = span.getEvents();
            sb.append("Events: {").append(NEWLINE);
            for(EventData event : events) {
                sb.append("    ").append(event.getName()).append(NEWLINE);
                sb.append("    Time: ").append(event.getEpochNanos()).append(NEWLINE);
                Attributes eventAttrs = event.getAttributes();
                sb.append("    Attributes: {").append(NEWLINE);
                if(eventAttrs!=null) {
                    eventAttrs.forEach((attrKey, attrVal) -> {
                        // Event attributes get a 20-space indent so they stand apart from the
                        // 4-space event lines.
                        sb.append("                    ").append(attrKey.getKey()).append(": ").append(attrVal).append(NEWLINE);
                    });
                }
                sb.append("    }").append(NEWLINE);
            }
            sb.append("}").append(NEWLINE);
            sb.append("------------------").append(NEWLINE);
            // The whole block goes out as one message, keeping each span's lines together.
            Logger.verbose(LOG_TAG, sb.toString());
        }
        // stdout or log return success.
        return CompletableResultCode.ofSuccess();
    }

    public CompletableResultCode flush() {
        // has not cached data, don't need to flush
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }
}
