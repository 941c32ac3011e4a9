package com.tordenix.rum.core.model.network;

import com.tordenix.rum.android.sdk.time.TimeUtils;

import java.util.List;
import java.util.Map;

/**
 * One captured request, filled by ResourceManager from the request details and the net timings.
 * Durations are in nanoseconds.
 */
public class ResourceBean {
    // Creation time in TimeUtils.nanoTime(), the fallback start of resourceLoad.
    public long startTime = TimeUtils.nanoTime();

    public String url;
    public String urlHost;
    public String urlPath;
    public String urlProtocol;
    public String urlProtocolVersion;

    public String requestHeader;
    public String responseHeader;
    public Map<String, List<String>> requestHeaderMap;
    public Map<String, List<String>> responseHeaderMap;
    public String responseContentType;
    public String responseConnection;
    public String responseContentEncoding;
    public String resourceMethod;
    public String resourceType;

    public int resourceStatus;
    public long resourceSize;
    public Long responseBodySize = 0L;
    public String errorStack;
    public String errorMsg;

    public long resourceDNS;
    public long resourceSSL;
    public long resourceTCP;
    public long resourceTrans;
    public long resourceTTFB;
    public long resourceLoad;
    public long resourceFirstByte;
    public Integer resourceHostPort;

    public TimingDataBean timingDataBean;

    // ResourceManager sends the span only when both are set.
    public boolean contentSet;
    public boolean netStateSet;
}
