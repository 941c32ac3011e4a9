package com.tordenix.rum.android.sdk.exporter;

import ab.f_2;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.Collection;
import java.util.List;

import ub.p_2;

import vb.j_2;

/**
 * Writes each span as one multi-line text block to the verbose log. It keeps nothing, so flush and
 * shutdown have no work and always report success.
 */
public class StdoutSpanExporter  implements j_2 {


    public static final String NEWLINE = "\r\n";

    public static final String LOG_TAG = "AlibabaCloudStdoutSpanExporter";

    public static StdoutSpanExporter create() {
        return new StdoutSpanExporter();
    }


    @Override
    public f_2 export(Collection<p_2> spans) {
        for(p_2 span : spans) {
            StringBuilder sb = new StringBuilder();
            // Duration is the difference e() minus f(), divided by 1000. For example, a difference
            // of 3,000,000 prints as 3000.
            sb.append("").append(NEWLINE)
                    .append("__________________").append(NEWLINE)
                    .append("Span " + span.getName()).append(NEWLINE)
                    .append("TraceId: " + span.d()).append(NEWLINE)
                    .append("SpanId: " + span.b()).append(NEWLINE)
                    .append("Span Kind: " + span.j().name()).append(NEWLINE)
                    .append("ParentSpanId: " + span.i()).append(NEWLINE)
                    .append("Start: " + span.f()).append(NEWLINE)
                    .append("Duration: " + ((span.e() - span.f()) / 1000)).append(NEWLINE);
            q9.j_2 resourceAttrs = span.l().f();
            sb.append("Resource: {").append(NEWLINE);
            // A null attribute map still prints its braces, so every block keeps the same shape.
            if(resourceAttrs!=null) {
                resourceAttrs.forEach((attrKey, attrVal) -> {
                    sb.append("    ").append(attrKey.getKey()).append(": ").append(attrVal).append(NEWLINE);
                });
            }

            sb.append("}").append(NEWLINE);
            q9.j_2 attrs = span.getAttributes();
            sb.append("Attributes: {").append(NEWLINE);
            if(attrs!=null) {
                attrs.forEach((attrKey, attrVal) -> {
                    sb.append("    ").append(attrKey.getKey()).append(": ").append(attrVal).append(NEWLINE);
                });
            }

            sb.append("}").append(NEWLINE);
            List<ub.f_2> events = span.n();
            sb.append("Events: {").append(NEWLINE);
            for(ub.f_2 event : events) {
                sb.append("    ").append(event.getName()).append(NEWLINE);
                sb.append("    Time: ").append(event.b()).append(NEWLINE);
                q9.j_2 eventAttrs = event.getAttributes();
                sb.append("    Attributes: {").append(NEWLINE);
                if(eventAttrs!=null) {
                    eventAttrs.forEach((attrKey, attrVal) -> {
                        // Event attributes get a deeper indent than span attributes, so they read
                        // as nested under their event.
                        sb.append("                    ").append(attrKey.getKey()).append(": ").append(attrVal).append(NEWLINE);
                    });
                }
                sb.append("    }").append(NEWLINE);
            }
            sb.append("}").append(NEWLINE);
            sb.append("------------------").append(NEWLINE);
            // Each span produces one log entry, and the entry is emitted before the next span is
            // formatted.
            Logger.verbose(LOG_TAG, sb.toString());
        }
        // stdout or log return success.
        return f_2.l();
    }

    public f_2 flush() {
        // has not cached data, don't need to flush
        return f_2.l();
    }

    /**
     * There is nothing to release, so repeated calls are harmless.
     */
    @Override
    public f_2 shutdown() {
        return f_2.l();
    }
}
