/*
 * Groups a list of records with the HTTP request carrying them.
 */
package com.tordenix.rum.android.sdk.exporter2;

import java.util.List;

public class Envelope {
    public List<Record> items;

    public HttpRequest request;
}
