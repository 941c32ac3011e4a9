package com.tordenix.rum.android.sdk.tracing;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.tordenix.rum.android.sdk.context.SdkContext;

import java.nio.charset.StandardCharsets;
import java.util.List;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

/**
 * Writes the trace headers of a span into a request: W3C trace context ("tracecontext") and
 * SkyWalking v3 ("sw8"). The request type stays opaque; a RequestAdapter rebuilds it.
 */
public class TraceHeaderInjector {
    public static final String TRACE_PARENT = "traceparent";
    public static final String TRACE_STATE = "tracestate";
    public static final String SW8 = "sw8";

    /**
     * Builds a copy of the request with extra headers. newBuilder returns a builder of the
     * request, set adds a header to it, and build turns it into the new request.
     */
    public interface RequestAdapter {
        <T> T newBuilder();

        <T> T build(T t);

        <T> void set(T t, String key, String value);
    }

    /**
     * Returns the request rebuilt with the headers of each propagator ("tracecontext", "sw8"),
     * or unchanged when there are none.
     */
    @SuppressWarnings("unchecked")
    public static <R> R inject(
            R request, Uri uri, Span span, List<String> propagators, RequestAdapter adapter) {
        if (propagators == null || propagators.isEmpty()) {
            return request;
        }
        SpanContext spanContext = span.getSpanContext();
        String traceId = spanContext.getTraceId();
        String spanId = spanContext.getSpanId();

        Object builder = adapter.newBuilder();
        for (String propagator : propagators) {
            if ("tracecontext".equals(propagator)) {
                adapter.set(builder, TRACE_PARENT, "00-" + traceId + "-" + spanId + "-01");
                adapter.set(builder, TRACE_STATE, "rum=" + spanId);
            } else if (SW8.equals(propagator)) {
                adapter.set(builder, SW8, buildSw8(traceId, spanId, uri));
            }
        }
        return (R) adapter.build(builder);
    }

    /**
     * 1-{trace id}-{segment id}-0-{service}-{instance}-{endpoint}-{target address}, every part
     * but the sample flag and the parent span id Base64 encoded.
     */
    public static String buildSw8(String traceId, String spanId, Uri uri) {
        SdkContext sdkContext = SdkContext.getInstance();
        String service = sdkContext.getAppId();
        Context context = sdkContext.getContext();
        String instance = context == null ? null : context.getPackageName();
        String path = uri == null ? null : uri.getPath();
        return "1-" + encode(traceId)
                + "-" + encode(spanId)
                + "-0"
                + "-" + encode(service)
                + "-" + encode(instance)
                + "-" + encode(path == null || path.isEmpty() ? "/" : path)
                + "-" + encode(targetAddress(uri));
    }

    /**
     * host:port of the uri; without an explicit port the default one of http or https is used.
     */
    public static String targetAddress(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return "";
        }
        int port = uri.getPort();
        if (port == -1) {
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                port = 443;
            } else if ("http".equalsIgnoreCase(uri.getScheme())) {
                port = 80;
            }
        }
        return port == -1 ? uri.getHost() : uri.getHost() + ":" + port;
    }

    public static String encode(String value) {
        return Base64.encodeToString(
                (value == null ? "" : value).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
