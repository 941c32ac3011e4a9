package com.tordenix.rum.core.model.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The request and response details an interceptor hands to ResourceManager.setTransformContent.
 */
public class ResourceParams {
    public String url;
    public String protocolVersion;
    public String resourceMethod;

    public String requestHeader;
    public Map<String, List<String>> requestHeaderMap;
    public String responseHeader;
    public Map<String, List<String>> responseHeaderMap;
    public String responseContentType;
    public String responseConnection;
    public String responseContentEncoding;
    public long responseContentLength;
    public String responseBody;
    // 0 when no response arrived.
    public int resourceStatus;

    public String requestErrorStack;
    public String requestErrorMsg;

    public HashMap<String, Object> property;
}
