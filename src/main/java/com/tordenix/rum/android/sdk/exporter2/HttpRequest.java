/*
 * Plain holder for a request's URL, name and header map.
 */
package com.tordenix.rum.android.sdk.exporter2;

import java.util.Map;

public class HttpRequest {

    public Map<String, String> headers;

    public String url;
    public String name;
}
