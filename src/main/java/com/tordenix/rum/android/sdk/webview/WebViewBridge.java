/*
 * Receives messages that page JavaScript posts through postMessage, turns batches of H5 events
 * into OpenTelemetry spans, and answers config requests by evaluating a JavaScript call on the
 * WebView. postMessage parses a JSON envelope and sends "event" payloads to handleEvents and
 * "getConfig" requests to sendConfigToWebView. handleEvents opens one span per supported event,
 * copies fields onto it through addAttribute, and ends it. buildMessage turns the SDK's remote
 * config into a message for the page, and mainHandler runs the WebView call on the UI thread. The
 * config path reads webView and sdkCore, which only the (SdkContext, WebView) constructor sets.
 */
package com.tordenix.rum.android.sdk.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.config.ConfigChangeEvent;
import com.tordenix.rum.android.sdk.config.ConfigHost;
import com.tordenix.rum.android.sdk.config.ConfigTracing;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.android.sdk.propagation.PropagatorHelper;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.util.MessageBuilder;
import com.tordenix.rum.capture.webview.model.JsBridgeRequestDataBean;
import com.tordenix.rum.capture.webview.model.JsBridgeResponseBean;

import io.opentelemetry.api.trace.Span;
import json.JsonException;
import json.JsonObject;
import json.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewBridge {
    public static final String TAG = "ALRBridgeInterface";
    /**
     * Bound to the main looper, so any Runnable posted here runs on the UI thread, where WebView
     * calls must be made.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by the (SdkContext, WebView) constructor; it is null after the deprecated
     * constructor.
     */
    public WebView webView;
    public Context context;
    public BridgeCallback callback;
    /**
     * Source of remoteConfig for buildMessage; it is null after the deprecated constructor, so
     * that constructor cannot serve config requests.
     */
    public SdkContext sdkCore;

    /**
     * Stores only context and callback; webView and sdkCore stay null.
     */
    @Deprecated
    public WebViewBridge(Context context, BridgeCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    public final void handleEvents(String data) {
        Logger.verbose(TAG, MessageBuilder.begin("sendEvent").append(JsonUtils.toJson(data)).toString());
        // An empty payload is rejected before any JSON parsing.
        if (data.isEmpty()) {
            Logger.error(TAG, "H5 data is empty");
            return;
        }
        // A null result means the payload could not be read as a request bean, and it is handled
        // like an empty payload.
        JsBridgeRequestDataBean result = JsonUtils.parseObject(data, JsBridgeRequestDataBean.class);
        if (result == null) {
            Logger.error(TAG, "H5 data is empty");
            return;
        }
        ArrayList<Map<String, Object>> events = result.getEvents();
        if (events.isEmpty()) {
            Logger.error(TAG, "H5 events is empty");
            return;
        }
        // One view map is shared by the whole batch, and its id and name are copied onto every
        // span built below.
        Map<String, String> view = result.getView();
        if (view.isEmpty()) {
            Logger.error(TAG, "H5 View is empty");
            return;
        }

        // Each event is handled on its own, so an exception in one is caught below and the rest of
        // the batch still goes through.
        for (Map<String, Object> event : events) {
            Object eventType = event.get("event_type");
            // event_type may arrive as any JSON value, so it is turned into a string before the
            // switch, which compares case-sensitively: "longTask" matches, "longtask" does not.
            String event_type = eventType == null ? null : eventType.toString();
            if (event_type == null) {
                Logger.error(TAG, "The event type is null");
                continue;
            }
            try {
                switch (event_type) {
                    case "action":
                        // An event without "name" throws a NullPointerException here; the catch at
                        // the end of the loop logs it and skips only that event. Every case sets
                        // its attributes before endSpan, so attributes added after that call would
                        // not be part of the span.
                        Span action = OTelManager.recordEvent(event.get("name").toString(), new HashMap<String, Object>(), false);
                        addAttribute(action, "event_type", "action");
                        addAttribute(action, "session.id", SessionManager.getSessionId());
                        addAttribute(action, "timestamp", event.get("timestamp"));
                        addAttribute(action, "view.id", view.get("id"));
                        addAttribute(action, "view.name", view.get("name"));
                        addAttribute(action, "action.type", event.get("type"));
                        addAttribute(action, "action.name", event.get("name"));
                        // Events from the page are never custom actions, so this is fixed to false
                        // rather than read from the event.
                        addAttribute(action, "action.is_custom", false);
                        addAttribute(action, "action.method_info", event.get("method_info"));
                        addAttribute(action, "action.target_name", event.get("method_info"));
                        addAttribute(action, "action.duration", event.get("duration"));
                        addAttribute(action, "action.snapshots", event.get("snapshots"));
                        addAttribute(action, "times", event.get("times"));
                        OTelManager.endSpan(action);
                        break;
                    case "view":
                        Span viewBuilder = OTelManager.recordEvent(event.get("name").toString(), new HashMap<String, Object>(), false);
                        addAttribute(viewBuilder, "event_type", "view");
                        addAttribute(viewBuilder, "session.id", SessionManager.getSessionId());
                        addAttribute(viewBuilder, "timestamp", event.get("timestamp"));
                        addAttribute(viewBuilder, "view.id", view.get("id"));
                        addAttribute(viewBuilder, "view.name", view.get("name"));
                        // The view type is fixed to "h5" so these views can be told apart from
                        // native screens.
                        addAttribute(viewBuilder, "view.view_type", "h5");
                        addAttribute(viewBuilder, "view.url", event.get("url"));
                        addAttribute(viewBuilder, "view.referrer", event.get("referrer"));
                        addAttribute(viewBuilder, "screen.is_custom", false);
                        addAttribute(viewBuilder, "view.loading_type", event.get("loading_type"));
                        addAttribute(viewBuilder, "view.load.event", event.get("load_event"));
                        addAttribute(viewBuilder, "view.time_spent", event.get("time_spent"));
                        addAttribute(viewBuilder, "view.first_contentful_paint", event.get("first_contentful_paint"));
                        addAttribute(viewBuilder, "view.first_paint", event.get("first_paint"));
                        addAttribute(viewBuilder, "view.first_input_delay", event.get("first_input_delay"));
                        addAttribute(viewBuilder, "view.first_input_time", event.get("first_input_time"));
                        addAttribute(viewBuilder, "view.cumulative_layout_shift", event.get("cumulative_layout_shift"));
                        addAttribute(viewBuilder, "view.dom_interactive", event.get("dom_interactive"));
                        addAttribute(viewBuilder, "view.dom_content_loaded", event.get("dom_content_loaded"));
                        addAttribute(viewBuilder, "view.dom_complete", event.get("dom_complete"));
                        addAttribute(viewBuilder, "times", event.get("times"));
                        OTelManager.endSpan(viewBuilder);
                        break;
                    case "resource":
                        Span resource = OTelManager.recordEvent(event.get("name").toString(), new HashMap<String, Object>(), false);
                        addAttribute(resource, "event_type", "resource");
                        addAttribute(resource, "view.id", view.get("id"));
                        addAttribute(resource, "view.name", view.get("name"));
                        addAttribute(resource, "session.id", SessionManager.getSessionId());
                        addAttribute(resource, "timestamp", event.get("timestamp"));
                        addAttribute(resource, "resource.type", event.get("type"));
                        addAttribute(resource, "resource.url", event.get("url"));
                        addAttribute(resource, "resource.name", event.get("name"));
                        addAttribute(resource, "times", event.get("times"));
                        addAttribute(resource, "resource.method", event.get("method"));
                        addAttribute(resource, "resource.message", event.get("message"));
                        addAttribute(resource, "resource.status_code", event.get("status_code"));
                        addAttribute(resource, "resource.timing_data", event.get("timing_data"));
                        addAttribute(resource, "resource.success", event.get("success"));
                        addAttribute(resource, "resource.duration", event.get("duration"));
                        addAttribute(resource, "resource.size", event.get("size"));
                        addAttribute(resource, "resource.first_byte.duration", event.get("first_byte_duration"));
                        // Stays empty unless trace_data holds a JSON object with a non-empty
                        // "headers" string; only then are the three trace attributes added.
                        String trace_header = "";
                        // A trace_data value that is not a string, such as a nested object, skips
                        // the trace fields entirely.
                        if (event.get("trace_data") instanceof String) {
                            String trace_data = (String) event.get("trace_data");
                            if (!TextUtils.isEmpty(trace_data)) {
                                JsonObject traceData = null;
                                try {
                                    traceData = JsonUtils.parseJsonObject(trace_data);
                                } catch (JsonException e) {
                                    // Not JSON: the event is sent without trace fields.
                                }
                                // For example, trace_data {"headers":"H"} sets trace_header to
                                // "H", while {} or unparseable text leaves it empty.
                                if (traceData != null && traceData.containsKey("headers")) {
                                    trace_header = traceData.getString("headers");
                                }
                            }
                            if (!TextUtils.isEmpty(trace_header)) {
                                addAttribute(resource, "resource.trace_id", event.get("trace_id"));
                                addAttribute(resource, "resource.request.trace.header", trace_header);
                                // The response header value is always the literal "{}" and is not
                                // taken from the event.
                                addAttribute(resource, "resource.response.trace.header", "{}");
                            }
                        }
                        OTelManager.endSpan(resource);
                        break;
                    case "longTask":
                        Span longTask = OTelManager.recordEvent(event.get("name").toString(), new HashMap<String, Object>(), false);
                        addAttribute(longTask, "event_type", "longTask");
                        addAttribute(longTask, "session.id", SessionManager.getSessionId());
                        addAttribute(longTask, "timestamp", event.get("timestamp"));
                        addAttribute(longTask, "view.id", view.get("id"));
                        addAttribute(longTask, "view.name", view.get("name"));
                        addAttribute(longTask, "longTask.binary_images", event.get("binary_images"));
                        addAttribute(longTask, "longTask.stack", event.get("stack"));
                        addAttribute(longTask, "longTask.source", event.get("source"));
                        addAttribute(longTask, "longTask.type", event.get("type"));
                        addAttribute(longTask, "longTask.message", event.get("message"));
                        addAttribute(longTask, "times", event.get("times"));
                        OTelManager.endSpan(longTask);
                        break;
                    case "exception":
                        Span exception = OTelManager.recordEvent(event.get("name").toString(), new HashMap<String, Object>(), false);
                        addAttribute(exception, "event_type", "exception");
                        addAttribute(exception, "session.id", SessionManager.getSessionId());
                        addAttribute(exception, "timestamp", event.get("timestamp"));
                        addAttribute(exception, "view.id", view.get("id"));
                        addAttribute(exception, "view.name", view.get("name"));
                        addAttribute(exception, "exception.escaped", false);
                        addAttribute(exception, "exception.type", event.get("type"));
                        addAttribute(exception, "exception.name", event.get("name"));
                        addAttribute(exception, "exception.caused_by", event.get("message"));
                        addAttribute(exception, "exception.stack", event.get("stack"));
                        addAttribute(exception, "exception.file", event.get("file"));
                        addAttribute(exception, "exception.line", event.get("line"));
                        addAttribute(exception, "exception.column", event.get("column"));
                        addAttribute(exception, "times", event.get("times"));
                        OTelManager.endSpan(exception);
                        break;
                    // Unknown types are logged and produce no span; the loop moves on.
                    default:
                        Logger.error(TAG, "The event type is not supported: %s", event.get("event_type"));
                        break;
                }
            } catch (Exception e) {
                // Logs the whole event as JSON along with the error message, so the bad event can
                // be found.
                Logger.error(TAG, "The event type is not supported: %s, %s", JsonUtils.toJson(event), e.getMessage());
            }
        }
    }

    /**
     * Callback interface for bridge operations
     */
    @Deprecated
    public interface BridgeCallback {
        void onEventTracked(String eventName, String params);

        void onConfigRequested(String callbackId);

        void onMessage(String messageType, String data);
    }

    // JavaScript Bridge methods
    @JavascriptInterface
    public void postMessage(String str) {
        // Called by page JavaScript, which WebView runs on a background thread, not the UI thread.
        Logger.verbose(TAG, MessageBuilder.begin("postMessage").append(JsonUtils.toJson(str)).toString());
        try {
            JsonObject data = JsonUtils.parseJsonObject(str);
            // A missing "type" makes the switch throw on null; that and any parse error are caught
            // below and logged as a warning, and the page gets no reply.
            String type = data.getString("type");
            switch (type) {
                case "event":
                    // The "data" field is itself a JSON string, which handleEvents parses a second
                    // time.
                    handleEvents(data.getString("data"));
                    break;
                case "getConfig":
                    // The page's callback_id goes back in the reply so the page can match it to
                    // its request.
                    sendConfigToWebView(data.getString("callback_id"));
                    break;
                default:
                    Logger.error(TAG, "The type: %s, not support.", type);
            }
        } catch (Exception e) {
            Logger.warning(TAG, "postMessage error: %s", e.getMessage());
        }
    }

    public final void sendConfigToWebView(String callback_id) {
        Logger.verbose(TAG, "getConfig");

        // The message is built on the calling thread; only evaluateJavascript is posted to the UI
        // thread.
        String data = buildMessage("getConfig", callback_id);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null callback means any value the script returns is ignored.
                webView.evaluateJavascript(data, null);
            }
        });
    }

    /**
     * Sets webView and sdkCore, the two fields that buildMessage and the config senders need.
     */
    public WebViewBridge(SdkContext sdkCore, WebView webView) {
        this.sdkCore = sdkCore;
        this.webView = webView;
    }

    public void updateConfigToWebView() {
        Logger.verbose(TAG, "UpdateConfigToWebView");

        // buildMessage sets callback_id only for "getConfig", so the id passed here never reaches
        // the page.
        String data = buildMessage("updateConfig", "123123123");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(data, null);
            }
        });
    }

    public final String buildMessage(String type, String callBackId) {
        JsBridgeResponseBean responseBean = new JsBridgeResponseBean();
        responseBean.setType(type);
        // The match ignores case, so "GETCONFIG" also gets its callback id.
        if (type.equalsIgnoreCase("getConfig")) {
            responseBean.setCallback_id(callBackId);
        }
        HashMap<String, Object> data = new HashMap<>();
        // With no remote config, data stays an empty map and the page receives only the type and,
        // for getConfig, the callback id.
        if (sdkCore.remoteConfig != null) {
            // Only the first "routechange" event counts because of the break below: a value of 100
            // gives spaMode "auto", any other value gives "false", and with no such event spaMode
            // is left out.
            for (ConfigChangeEvent event : sdkCore.remoteConfig.getEvents()) {
                if (event.getName().equals("routechange")) {
                    if (event.getValue() == 100) {
                        data.put("spaMode", "auto");
                    } else {
                        data.put("spaMode", "false");
                    }
                    break;
                }
            }
            // The session settings are fixed values and are not read from remote config.
            HashMap<String, String> sessionConfig = new HashMap<>();
            sessionConfig.put("sampleRate", "1");
            sessionConfig.put("storage", "localStorage");
            data.put("session", sessionConfig);

            HashMap<String, Object> tracingConfig = new HashMap<>();
            ArrayList<Object> allowedUrls = new ArrayList<>();
            // tracestate and sample are constants, sent whatever the remote tracing config says.
            tracingConfig.put("tracestate", true);
            tracingConfig.put("sample", 100);

            ConfigTracing tracing = sdkCore.remoteConfig.getTracing();
            PropagatorHelper propagatorHelper = new PropagatorHelper(sdkCore);
            // With no hosts configured, tracing is sent as disabled, but allowedUrls is still sent
            // as an empty list.
            if (tracing == null || tracing.getHosts() == null || tracing.getHosts().isEmpty()) {
                tracingConfig.put("enable", false);
            } else {
                tracingConfig.put("enable", true);
                List<ConfigHost> hosts = tracing.getHosts();
                for (int i = 0; i < hosts.size(); i++) {
                    ConfigHost node = hosts.get(i);
                    String host = node.getHost();
                    if (!host.isEmpty()) {
                        HashMap<String, Object> matchData = new HashMap<>();
                        matchData.put("match", "https://" + host);
                        // The host's own propagator types go into its entry after conversion by
                        // PropagatorHelper.
                        matchData.put("propagatorTypes", propagatorHelper.toPropagatorTypes(node.getPropagatorTypes()));
                        allowedUrls.add(matchData);
                    }
                }
            }
            tracingConfig.put("allowedUrls", allowedUrls);
            data.put("tracing", tracingConfig);

            // Every collector is switched on, whatever the remote config holds.
            HashMap<String, Object> collectors = new HashMap<>();
            collectors.put("perf", true);
            collectors.put("webVitals", true);
            collectors.put("api", true);
            collectors.put("staticResource", true);
            collectors.put("consoleError", true);
            collectors.put("jsError", true);
            collectors.put("action", true);
            data.put("collectors", collectors);

            HashMap<String, Object> reportConfig = new HashMap<>();
            // Both report values are constants, not taken from remote config.
            reportConfig.put("flushTime", 3000);
            reportConfig.put("maxEventCount", 20);
            data.put("reportConfig", reportConfig);
        }

        responseBean.setData(data);
        Logger.verbose(TAG, "buildCallbackMethod" + JsonUtils.toJson(responseBean));

        // Escape for embedding inside a single-quoted JavaScript string literal
        String escaped = JsonUtils.toJson(responseBean).replace("\\", "\\\\").replace("'", "\\'");
        // The escape above handles backslashes first, so the backslashes added for quotes are not
        // doubled again. The JSON is passed as a format argument, not as the format string, so a %
        // in the data cannot break the format.
        return String.format("javascript:window.__ALRBridge.handleMessageFromNative('%s')", escaped);
    }

    /**
     * Values rejected by OTelManager.isValidAttribute are dropped without a log. Integer and Long
     * are set as long, Double as double and Boolean as boolean attributes, JSON objects (maps) as
     * their JSON text.
     */
    public final void addAttribute(Span builder, String key, Object value) {
        if (!OTelManager.isValidAttribute(builder, key, value)) {
            return;
        }
        if (value instanceof Integer) {
            // The int is widened to long by the Span.setAttribute(String, long) overload.
            builder.setAttribute(key, (int) value);
        } else if (value instanceof Long) {
            builder.setAttribute(key, (long) value);
        } else if (value instanceof Double) {
            builder.setAttribute(key, (double) value);
        } else if (value instanceof Boolean) {
            builder.setAttribute(key, (boolean) value);
        } else if (value instanceof String) {
            builder.setAttribute(key, (String) value);
        } else if (value instanceof Map) {
            // Nested JSON objects are stored as one JSON text attribute, not as separate keys.
            builder.setAttribute(key, JsonUtils.toJson(value));
        } else if (value instanceof BigDecimal) {
            // The value is written without exponent notation, so 1E+3 becomes "1000".
            builder.setAttribute(key, ((BigDecimal) value).toPlainString());
        } else {
            // Any other type, including JSON arrays that arrive as lists, ends up here and is
            // logged rather than set.
            Logger.error(TAG, "attribute value not support, value: " + value);
        }
    }
}
