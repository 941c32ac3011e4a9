package com.tordenix.rum.android.sdk.exporter;

import ab.f_2;

import com.tordenix.rum.android.sdk.exporter2.OtlpHttpSpanExporter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ub.p_2;

import vb.j_2;

/**
 * In-memory span exporter that keeps every exported span cached.
 */
public class InMemorySpanExporter implements j_2 {
    /**
     * This list is static, so every instance shares it and it grows until clear() is called.
     * CopyOnWriteArrayList lets readers iterate while export appends.
     */
    public static final List<p_2> spans = new CopyOnWriteArrayList<>();;
    public static OtlpHttpSpanExporter.ConfigCallback callback;

    public static InMemorySpanExporter create(OtlpHttpSpanExporter.ConfigCallback callback) {
        // Each create() call replaces the callback stored by the previous call.
        InMemorySpanExporter.callback = callback;
        return new InMemorySpanExporter();
    }

    @Override
    public f_2 export(Collection<p_2> spans) {
        InMemorySpanExporter.spans.addAll(spans);
        return f_2.l();
    }

    public f_2 flush() {
        return f_2.l();
    }

    @Override
    public f_2 shutdown() {
        return f_2.l();
    }

    public static void clear() {
        spans.clear();
    }

    /**
     * Returns the live list, not a copy, so callers see later exports and clears.
     */
    public static List<p_2> getSpans() {
        return spans;
    }

}
