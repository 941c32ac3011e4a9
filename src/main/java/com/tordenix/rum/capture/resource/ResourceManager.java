/*
 * Tracks network resource requests as OpenTelemetry spans, keyed by a resource id the caller
 * chooses. startSpan creates an empty ResourceBean and a span for the id. setTransformContent
 * fills in URL, header, status and body details, and setNetState fills in DNS, TLS, TCP, transfer
 * and timing data; each of the two sets its own ready flag. stopSpan goes ahead only once both
 * flags are set: it copies the bean onto the span as attributes, ends the span and drops both map
 * entries. The two concurrent maps are the state every method shares, and callers normally reach
 * the shared instance through getInstance.
 */
package com.tordenix.rum.capture.resource;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.android.sdk.utils.AppUtils;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.tordenix.rum.core.model.network.TimingDataBean;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.opentelemetry.api.trace.Span;
import json.JsonUtils;

public class ResourceManager {
    public static final String TAG = "ResourceManager";
    /**
     * Beans collected per resource id between startSpan and stopSpan; the setters look the bean up
     * here and return early with a log when the id is absent.
     */
    public final ConcurrentHashMap<String, ResourceBean> resourceBeans = new ConcurrentHashMap<>();
    /**
     * Spans per resource id, under the same keys as resourceBeans; stopSpan needs an entry in both
     * maps to send anything.
     */
    public final ConcurrentHashMap<String, Span> resourceSpans = new ConcurrentHashMap<>();

    public ResourceManager() {
    }

    /**
     * Returns the holder's instance, which the JVM creates the first time SingletonHolder is
     * loaded.
     */
    public static ResourceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Span startSpan(String resourceId, String url) {
        Logger.debug(TAG, "Start resource span, resource id: %s", resourceId);
        ResourceBean resourceBean = new ResourceBean();
        // A repeated id replaces any earlier bean, discarding the data and ready flags already
        // gathered for it.
        resourceBeans.put(resourceId, resourceBean);

        final HashMap<String, Object> attributes = new HashMap<String, Object>() {{
            put("timestamp", TimeUtils.currentTimestamp());
        }};
        // The returned span is stored under the same id and is ended later by stopSpan.
        Span span = OTelManager.recordEvent(url, attributes, false);

        resourceSpans.put(resourceId, span);

        return span;
    }

    /**
     * Replaces the bean wholesale, so the new bean's contentSet and netStateSet flags decide
     * whether stopSpan will proceed.
     */
    public void setResourceBean(String resourceId, ResourceBean resourceBean) {
        resourceBeans.put(resourceId, resourceBean);
    }

    public void setTransformContent(String resourceId, ResourceParams resourceParams) {
        Logger.debug(TAG, "Start resource span. set transform content, resource id: %s", resourceId);
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            Logger.error(TAG, "resource id: %s is empty, need not set transform content", resourceId);
            return;
        }

        // A URL that fails to parse only logs a warning: url, host, path, protocol and version
        // keep their previous values, while the header, status and body fields below are still
        // copied.
        try {
            URL parsedUrl = AppUtils.normalizeUrl(resourceParams.url);
            resourceBean.url = resourceParams.url;
            resourceBean.urlHost = parsedUrl.getHost();
            resourceBean.urlPath = parsedUrl.getPath();
            resourceBean.urlProtocol = parsedUrl.getProtocol();
            resourceBean.urlProtocolVersion = resourceParams.protocolVersion;
        } catch (MalformedURLException | URISyntaxException e) {
            Logger.warning(TAG, "parse from url failed. err: %s", e.getMessage());
        }

        resourceBean.requestHeader = resourceParams.requestHeader;
        resourceBean.responseHeader = resourceParams.responseHeader;
        resourceBean.requestHeaderMap = resourceParams.requestHeaderMap;
        resourceBean.responseHeaderMap = resourceParams.responseHeaderMap;
        resourceBean.responseContentType = resourceParams.responseContentType;
        resourceBean.responseConnection = resourceParams.responseConnection;
        resourceBean.resourceMethod = resourceParams.resourceMethod;
        resourceBean.responseContentEncoding = resourceParams.responseContentEncoding;
        resourceBean.resourceType = resourceParams.responseContentType;

        resourceBean.resourceStatus = resourceParams.resourceStatus;
        resourceBean.resourceSize = resourceParams.responseContentLength;
        // Counts the characters of the body string; null or empty gives 0, and a 12-character body
        // gives 12.
        resourceBean.responseBodySize = Long.valueOf(TextUtils.isEmpty(resourceParams.responseBody) ? 0 : resourceParams.responseBody.length());
        // Status 400 or above stores the response body, or an empty string, as the error stack.
        // Status 0 with a non-empty request error stack stores that stack and its message. Any
        // other status leaves both fields untouched.
        if (resourceBean.resourceStatus >= 400) {
            resourceBean.errorStack = resourceParams.responseBody == null ? "" : resourceParams.responseBody;
        } else if (resourceBean.resourceStatus == 0 && !AppUtils.isNullOrEmpty(resourceParams.requestErrorStack)) {
            resourceBean.errorStack = resourceParams.requestErrorStack;
            resourceBean.errorMsg = resourceParams.requestErrorMsg;
        }

        // Set last, so the content half counts as ready only after every field above has been
        // copied.
        resourceBean.contentSet = true;
    }

    public void setNetState(String resourceId, NetStatusBean statusBean) {
        Logger.debug(TAG, "Start resource span. set net state, resource id: %s", resourceId);

        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            Logger.error(TAG, "resource id: %s is empty, need not set net state", resourceId);
            return;
        }

        resourceBean.resourceDNS = statusBean.getDNSTime();
        resourceBean.resourceSSL = statusBean.getSSLTime();
        resourceBean.resourceTCP = statusBean.getTcpTime();
        resourceBean.resourceTrans = statusBean.getResponseTime();
        resourceBean.resourceTTFB = statusBean.getTTFB();
        // Uses the whole-request time when it is positive, otherwise the nanoTime elapsed since
        // the bean's startTime; stopSpan later converts this value to milliseconds.
        resourceBean.resourceLoad =
                statusBean.getWholeRequestTime() > 0 ? statusBean.getWholeRequestTime() : (TimeUtils.nanoTime() - resourceBean.startTime);
        resourceBean.resourceFirstByte = statusBean.getFirstByteTime();
        resourceBean.resourceHostPort = statusBean.requestPort;

        // Reuses an existing timing bean, so repeated calls overwrite its fields instead of
        // starting afresh.
        TimingDataBean timingDataBean = resourceBean.timingDataBean != null ? resourceBean.timingDataBean : new TimingDataBean();
        timingDataBean.entryType = "resource";
        // Each time is divided by 1000 twice, scaling it down by one million; for example,
        // 3,000,000 gives 3.
        timingDataBean.startTime = statusBean.requestStartTime / 1000 / 1000;
        timingDataBean.duration = statusBean.getWholeRequestTime() / 1000 / 1000;
        timingDataBean.fetchStart = statusBean.fetchStartTime / 1000 / 1000;
        // Reads resourceSize as it stands now, so it holds the response content length only if
        // setTransformContent ran before this call.
        timingDataBean.decodedBodySize = resourceBean.resourceSize;
        resourceBean.timingDataBean = timingDataBean;

        // Together with contentSet, this flag gates stopSpan.
        resourceBean.netStateSet = true;
    }

    /**
     * Sends nothing unless the bean exists, both ready flags are set and a span is stored, so it
     * has to follow startSpan, setTransformContent and setNetState for the same id.
     */
    public void stopSpan(String resourceId) {
        ResourceBean resourceBean = resourceBeans.get(resourceId);
        if (resourceBean == null) {
            Logger.warning(TAG, "Build resource span failed, can not get resource by id: %s", resourceId);
            return;
        }
        if (!resourceBean.netStateSet || !resourceBean.contentSet) {
            Logger.warning(TAG, "Resource net or content not ready, should not send span, resource by id: %s", resourceId);
            return;
        }
        Logger.debug(TAG, "Stop resource span. resource id: %s", resourceId);

        SessionManager.getSessionId();
        Span span = resourceSpans.get(resourceId);
        if (span == null) {
            Logger.warning(TAG, "Build resource span failed, can not get resource span by id: %s", resourceId);
            return;
        }
        OTelManager.setAttribute(span, "event_type", "resource");
        OTelManager.setAttribute(span, "resource.type", "api");
        OTelManager.setAttribute(span, "resource.url", resourceBean.url);
        OTelManager.setAttribute(span, "resource.name", resourceBean.urlPath);
        OTelManager.setAttribute(span, "resource.provider_domain", resourceBean.urlHost);
        OTelManager.setAttribute(span, "url.scheme", AppUtils.getUrlScheme(resourceBean.url));
        OTelManager.setAttribute(span, "resource.method", resourceBean.resourceMethod);
        OTelManager.setAttribute(span, "resource.message", resourceBean.errorMsg);
        OTelManager.setAttribute(span, "resource.status_code", resourceBean.resourceStatus);
        OTelManager.setAttribute(span, "http.request.header", resourceBean.requestHeader);
        OTelManager.setAttribute(span, "http.response.header", resourceBean.responseHeader);
        OTelManager.setAttribute(span, "http.response.body", resourceBean.responseContentEncoding);

        // Each duration field passes through nanosToMillis as it is written to the span.
        OTelManager.setAttribute(span, "resource.duration", AppUtils.nanosToMillis(resourceBean.resourceLoad));
        OTelManager.setAttribute(span, "http.request.body.size", 0);
        OTelManager.setAttribute(span, "http.response.body.size", resourceBean.responseBodySize);
        OTelManager.setAttribute(span, "resource.size", resourceBean.resourceSize);
        OTelManager.setAttribute(span, "resource.ssl_duration", AppUtils.nanosToMillis(resourceBean.resourceSSL));
        OTelManager.setAttribute(span, "resource.first_byte.duration", AppUtils.nanosToMillis(resourceBean.resourceFirstByte));
        OTelManager.setAttribute(span, "resource.dns_duration", AppUtils.nanosToMillis(resourceBean.resourceDNS));
        OTelManager.setAttribute(span, "resource.conntect_duration", AppUtils.nanosToMillis(resourceBean.resourceTCP));
        OTelManager.setAttribute(span, "resource.download_duration", AppUtils.nanosToMillis(resourceBean.resourceTrans));
        OTelManager.setAttribute(span, "network.protocol.name", resourceBean.urlProtocol);
        // The timing bean comes from setNetState; its name is filled in only here, with the full
        // URL, just before it is serialised to JSON.
        TimingDataBean timingDataBean = resourceBean.timingDataBean;
        timingDataBean.name = resourceBean.url;

        Map<String, String> traceHeaders = filterTraceHeaders(resourceBean.requestHeaderMap);
        OTelManager.setAttribute(span, "resource.timing_data", JsonUtils.toJson(timingDataBean));
        // The trace id and trace header attributes are added only when the request carried at
        // least one matching propagation header, and the response trace header is then written as
        // an empty JSON object.
        if (traceHeaders != null && !traceHeaders.isEmpty()) {
            OTelManager.setAttribute(span, "resource.trace_id", span.getSpanContext().getTraceId());
            OTelManager.setAttribute(span, "resource.request.trace.header", JsonUtils.toJson(traceHeaders));
            OTelManager.setAttribute(span, "resource.response.trace.header", "{}");
        }

        OTelManager.endSpan(span);
        // The bean and the span are removed only after the span is ended. Any failed check above
        // keeps them for a retry.
        resourceBeans.remove(resourceId);
        resourceSpans.remove(resourceId);
    }

    // Keeps only trace propagation headers, taking the first value of each.
    public final Map<String, String> filterTraceHeaders(Map<String, List<String>> headers) {
        // A null header map yields an empty map, never null.
        Map<String, String> result = new HashMap<>();
        if (headers == null) {
            return result;
        }
        Set<String> keys = headers.keySet();
        for (String key : keys) {
            // Matching is case-sensitive: the exact key "tracestate", or any key containing
            // "traceparent" or "sw". For example, {traceparent: [a, b], Accept: [c]} becomes
            // {traceparent: a}.
            if (key.equals("tracestate") || key.contains("traceparent") || key.contains("sw")) {
                result.put(key, headers.get(key).get(0));
            }
        }
        return result;
    }

    /**
     * Holder idiom: INSTANCE is built when this class is first loaded, which the first getInstance
     * call triggers.
     */
    public static class SingletonHolder {
        public static final ResourceManager INSTANCE = new ResourceManager();
    }
}
