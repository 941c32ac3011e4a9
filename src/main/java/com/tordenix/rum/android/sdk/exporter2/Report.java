/*
 * Top-level payload: a resource tag set plus a list of envelopes.
 */
package com.tordenix.rum.android.sdk.exporter2;

import java.util.List;

public class Report {
    public TagSet resource;

    public List<Envelope> entries;
}
