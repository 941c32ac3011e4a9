/*
 * Collects an endpoint, extra headers and a config callback through chained setters and hands them
 * to the OtlpHttpSpanExporter constructor; build() passes its own header map rather than a copy.
 */
package com.tordenix.rum.android.sdk.exporter2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class OtlpHttpSpanExporterBuilder {

    public String endpoint;
    public OtlpHttpSpanExporter.ConfigCallback callback;
    public final Map<String, String> headers = new HashMap();

    public OtlpHttpSpanExporterBuilder() {
    }

    public OtlpHttpSpanExporterBuilder setEndpoint(String endpoint) {
        // Fails fast on null here, but build() does not check, so an unset endpoint reaches the
        // exporter as null.
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        return this;
    }

    public OtlpHttpSpanExporterBuilder addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public OtlpHttpSpanExporterBuilder setCallback(OtlpHttpSpanExporter.ConfigCallback callback) {
        this.callback = callback;
        return this;
    }

    public OtlpHttpSpanExporter build() {
        return new OtlpHttpSpanExporter(this.endpoint, this.headers, this.callback);
    }
}
