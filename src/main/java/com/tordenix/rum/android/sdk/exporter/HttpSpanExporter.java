/*
 * Turns a batch of OpenTelemetry spans into one JSON payload and posts it to a server. The export
 * step first builds the payload-level app, device, os, user, net and properties objects from the
 * first span's resource and span attributes. It then converts every span into an event object and
 * collects them under "events". Each event gets common session, user and net fields, an
 * event_type, and fields chosen by that type. The target URL and request headers live in static
 * fields, so every instance shares them, and they must be set before an export that should reach a
 * server.
 */
package com.tordenix.rum.android.sdk.exporter;

import io.opentelemetry.sdk.common.CompletableResultCode;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.tordenix.rum.android.sdk.log.Logger;

import io.opentelemetry.api.common.AttributeKey;

import io.opentelemetry.sdk.trace.data.SpanData;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;
import json.JsonUtils;

import io.opentelemetry.sdk.trace.export.SpanExporter;

/**
 * Converts spans into a JSON payload of RUM events and posts it to the configured server.
 */
public class HttpSpanExporter implements SpanExporter {
    /**
     * Tag passed to every Logger call in this class, so all exporter messages can be filtered
     * together.
     */
    public static final String LOG_TAG = "HttpSpanExporter";

    /**
     * Static, so it is shared by every instance. It is read at each export and changed through
     * setServerUrl.
     */
    public static String serverUrl;

    /**
     * Static map of headers sent with every post. Every instance shares it, and addHeader adds to
     * it.
     */
    public static Map<String, String> headers = new HashMap<>();

    /**
     * Builds an instance with no arguments. URL and headers are static, so a new instance uses
     * whatever earlier calls configured.
     */
    public static HttpSpanExporter create() {
        return new HttpSpanExporter();
    }

    /**
     * Sends the whole batch in one request. An empty batch sends nothing. Any error while building
     * the payload, or a failed post, gives a failure result.
     */
    @Override
    public CompletableResultCode export(Collection<SpanData> events) {
        Logger.debug(LOG_TAG, "export events  " + events.size());
        // With zero spans, no payload is built and nothing is posted. The method falls through to
        // the success result.
        if (events.size() > 0) {
            // Declared outside the try so the post after the catch block can send the payload
            // built inside it.
            JsonObject jsonObject = null;
            try {
                jsonObject = new JsonObject();
                // shared app/device/os info is taken from the first span only
                addCommonInfo(events.iterator().next(),  jsonObject);
                // Holds one converted event per span, in the collection's iteration order.
                JsonArray eventArray = new JsonArray();
                for(SpanData span : events) {
                    // Each event is built as a fresh object. The payload is passed in, but the
                    // event's fields come only from this span.
                    JsonObject eventJson = convertSpan(span, jsonObject);
                    eventArray.add(eventJson);
                }
                Logger.debug(LOG_TAG, "export events jsonObject " + JsonUtils.toJsonString(eventArray));
                // Attached after all spans are converted. If a conversion throws, the catch below
                // returns before the array is added.
                jsonObject.put("events",eventArray);

                Logger.debug(LOG_TAG, "export spanJSONObject jsonObject " + JsonUtils.toJsonString(jsonObject));
            }catch (Exception e) {
                // Catches any Exception, including the RuntimeException that addCommonInfo throws
                // from its span-attribute loop, so a bad attribute fails the whole batch without a
                // request.
                String stackTrace = Log.getStackTraceString(e);
                Logger.error(LOG_TAG, "export Exception " + e.getMessage()  + ", StackTrace:" + stackTrace);
                return CompletableResultCode.ofFailure();
            }
            // The post happens outside the try. Only its boolean result is checked here, and false
            // maps to a failure code.
            boolean success =  HttpUtils.postWithRetry(serverUrl,headers, jsonObject);
            if(!success) {
                return CompletableResultCode.ofFailure();
            }
        }
        // Reached both for an empty batch and after a post that reported success.
        Logger.debug(LOG_TAG, "export success");
        return CompletableResultCode.ofSuccess();
    }

    /**
     * Builds one event: common attributes first, then event_type, then fields for that type. A
     * span whose type matches none of the branches, including "unknown", ends up with only the
     * common fields and event_type.
     */
    public final JsonObject convertSpan(SpanData spanData, JsonObject source) {
        JsonObject spanJson = new JsonObject();
        // getEventType returns "unknown" when the span has no event_type attribute, so spans
        // without a type still get that key.
        String eventType = getEventType(spanData);
        // Runs before the type check, so session, net, user and properties are present on every
        // event whatever its type.
        addCommonAttributes(spanData, spanJson);

        if(eventType != null) {
            try {
                // Written before the type-specific fields. If one of those throws, the event still
                // carries its type.
                spanJson.put("event_type",eventType);
                // Comparisons ignore case, so "Exception" or "LONGTASK" select the same branches
                // as the lowercase forms.
                if(eventType.equalsIgnoreCase("exception")) {
                    addExceptionAttributes(spanData, spanJson);
                } else if(eventType.equalsIgnoreCase("view")) {
                    addViewAttributes(spanData, spanJson);
                } else if(eventType.equalsIgnoreCase("action")) {
                    addActionAttributes(spanData, spanJson);
                } else if(eventType.equalsIgnoreCase("resource")) {
                    addResourceAttributes(spanData, spanJson);
                } else if(eventType.equalsIgnoreCase("longTask")) {
                    addLongTaskAttributes(spanData, spanJson);
                } else if(eventType.equalsIgnoreCase("custom")) {
                    addCustomAttributes(spanData, spanJson);
                } else if(eventType.equalsIgnoreCase("application")) {
                    addApplicationAttributes(spanData, spanJson);
                }
            } catch (JsonException exception) {
                // The error is only logged. The partly filled event is still returned and goes
                // into the batch.
                Logger.error(LOG_TAG, "export getAttributesForOneSpan JSONException " + exception.getMessage());
            }
        }
        return spanJson;
    }

    /**
     * Copies resource.* span attributes into flat fields of the event, request and response
     * headers into a nested trace_data object, and view.id and view.name into a nested view
     * object. Attribute keys are compared ignoring case.
     */
    public final void addResourceAttributes(SpanData spanData, JsonObject source) {
        // Collects only the two header attributes. It is attached below only if at least one of
        // them was present.
        JsonObject trace_data = new JsonObject();
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
                // Each attribute key is checked against every branch in turn. The first match
                // copies the value unchanged, and keys that match nothing are dropped.
                if (key1.getKey().equalsIgnoreCase("resource.url")) {
                    source.put("url", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.name")) {
                    source.put("name", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.provider_domain")) {
                    source.put("provider_domain", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.method")) {
                    source.put("method", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.message")) {
                    source.put("message", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.status_code")) {
                    source.put("status_code", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.type")) {
                    source.put("type", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.timing_data")) {
                    source.put("timing_data", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.success")) {
                    source.put("success", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.duration")) {
                    source.put("duration",spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("resource.size")) {
                    source.put("size",spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("resource.dns_duration")) {
                    source.put("dns_duration",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.conntect_duration")) {
                    source.put("connect_duration",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.ssl_duration")) {
                    source.put("ssl_duration",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.redirect_duration")) {
                    // This output key contains a dot, unlike the underscore-style keys around it.
                    source.put("redirect.duration",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.download_duration")) {
                    source.put("download_duration",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.first_byte.duration")) {
                    source.put("first_byte.duration",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("resource.trace_id")) {
                    source.put("trace_id",spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("resource.request.trace.header")) {
                    // The attribute's text is parsed as a JSON object. A null value leaves an
                    // empty object, so requestHeaders is still written, as {}.
                    Object headerValue = spanData.getAttributes().get(key1);
                    JsonObject headersMap = new JsonObject();
                    if ( headerValue != null) {
                        headersMap = JsonUtils.parseJsonObject(headerValue.toString());
                    }
                    trace_data.put("requestHeaders", headersMap);
                }  else if (key1.getKey().equalsIgnoreCase("resource.response.trace.header")) {
                    Object headerValue = spanData.getAttributes().get(key1);
                    JsonObject headersMap = new JsonObject();
                    if ( headerValue != null) {
                        headersMap = JsonUtils.parseJsonObject(headerValue.toString());
                    }
                    trace_data.put("responseHeaders", headersMap);
                }else if (key1.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", spanData.getAttributes().get(key1));
                }
            }
            // Leaves trace_data out entirely when the span has no header attributes, instead of
            // sending an empty object.
            if(!trace_data.isEmpty()) {
                source.put("trace_data", trace_data);
            }
            // Always written, even when the span has no view.id or view.name. A JsonException
            // earlier in the loop skips this put.
            source.put("view", view);
        } catch (JsonException exception) {
            Logger.error(LOG_TAG, "export getAttributesForResource JSONException " + exception.getMessage());
        }
    }

    /**
     * Copies longTask.* attributes into flat fields of the event, and view.id and view.name into a
     * nested view object. Keys are compared ignoring case.
     */
    public final void addLongTaskAttributes(SpanData spanData, JsonObject source) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
                if (key1.getKey().equalsIgnoreCase("longTask.binary_images")) {
                    source.put("binary_images", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("longTask.stack")) {
                    source.put("stack", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("longTask.source")) {
                    source.put("source", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("longTask.type")) {
                    source.put("type", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("longTask.message")) {
                    source.put("message", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("longTask.snapshots")) {
                    source.put("snapshots", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", spanData.getAttributes().get(key1));
                }
            }
            // Added after the loop, so it is present even when empty, unless a put above threw.
            source.put("view", view);
        } catch (JsonException exception) {
            Logger.error(LOG_TAG, "export getAttributesForLongTask JSONException " + exception.getMessage());
        }
    }

    /**
     * Copies exception.* attributes into flat fields of the event, with the prefix removed.
     * view.id and view.name go into a nested view object.
     */
    public final void addExceptionAttributes(SpanData spanData, JsonObject source) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
                 if (key1.getKey().equalsIgnoreCase("exception.binary_images")) {
                    source.put("binary_images", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("exception.escaped")) {
                    source.put("escaped", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("exception.type")) {
                    source.put("type", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("exception.subtype")) {
                    source.put("subtype", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("exception.name")) {
                    source.put("name", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("exception.caused_by")) {
                    source.put("caused_by", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("exception.stack")) {
                    source.put("stack", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("exception.snapshots")) {
                    source.put("snapshots", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("exception.thread_id")) {
                    source.put("thread_id", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("exception.line")) {
                    source.put("line",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("exception.column")) {
                    source.put("column",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("exception.file")) {
                    source.put("file",spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("exception.source")) {
                    source.put("source",spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("exception.message")) {
                    source.put("message",spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", spanData.getAttributes().get(key1));
                }
            }
            // Always attached, so exception events carry a view object even when no view
            // attributes exist.
            source.put("view", view);
        } catch (JsonException exception) {
            Logger.error(LOG_TAG, "export getAttributesForException JSONException " + exception.getMessage());
        }
    }

    /**
     * view.id and view.name go into the nested view object. All other view.* attributes become
     * top-level fields, for example view.load.event becomes load_event.
     */
    public final void addViewAttributes(SpanData spanData, JsonObject source) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
                if (key1.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.view_type")) {
                    source.put("view_type", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.type")) {
                    source.put("type", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.load.event")) {
                    source.put("load_event", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.time_spent")) {
                    source.put("time_spent", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.url")) {
                    source.put("url", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.referrer")) {
                    source.put("referrer", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.loading_type")) {
                    source.put("loading_type", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.first_contentful_paint")) {
                    source.put("first_contentful_paint", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.first_paint")) {
                    source.put("first_paint", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.first_input_delay")) {
                    source.put("first_input_delay", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.cumulative_layout_shift")) {
                    source.put("cumulative_layout_shift", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.dom_interactive")) {
                    source.put("dom_interactive", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.dom_content_loaded")) {
                    source.put("dom_content_loaded", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.dom_complete")) {
                    source.put("dom_complete", spanData.getAttributes().get(key1));
                }
            }
            // A JsonException inside the loop jumps past this put, so the event then has no view
            // field at all.
            source.put("view", view);
        } catch (JsonException exception) {
            Logger.error(LOG_TAG, "export getAttributesForView JSONException " + exception.getMessage());
        }
    }

    /**
     * Copies action.* attributes into flat event fields, and view.id and view.name into a nested
     * view object.
     */
    public final void addActionAttributes(SpanData spanData, JsonObject source) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
                if (key1.getKey().equalsIgnoreCase("action.type")) {
                    source.put("type", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("action.name")) {
                    source.put("name", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("action.method_info")) {
                    source.put("method_info", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("action.target_name")) {
                    source.put("target_name", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("action.is_custom")) {
                    source.put("is_custom", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("action.duration")) {
                    source.put("duration", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("action.snapshots")) {
                    source.put("snapshots", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", spanData.getAttributes().get(key1));
                }
            }
            // Added even when empty, so action events always have a view key unless a put threw.
            source.put("view", view);
        } catch (JsonException exception) {
            Logger.error(LOG_TAG, "export getAttributesForException JSONException " + exception.getMessage());
        }
    }

    /**
     * Copies custom.* attributes into flat event fields. custom.properties is written under the
     * key "attributes", not "properties", which addCommonAttributes already uses.
     */
    public final void addCustomAttributes(SpanData spanData, JsonObject source) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
                if (key1.getKey().equalsIgnoreCase("custom.type")) {
                    source.put("type", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("custom.name")) {
                    source.put("name", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("custom.value")) {
                    source.put("value", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("custom.group")) {
                    source.put("group", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("custom.snapshots")) {
                    source.put("snapshots", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("custom.parent_type")) {
                    source.put("parent_type", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("custom.properties")) {
                    source.put("attributes", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("custom.log_level")) {
                    source.put("log_level", spanData.getAttributes().get(key1));
                }  else if (key1.getKey().equalsIgnoreCase("custom.log_content")) {
                    source.put("log_content", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", spanData.getAttributes().get(key1));
                }
            }
            // Same rule as the other types: a view object is written even when empty, unless a put
            // threw.
            source.put("view", view);
        } catch (JsonException exception) {
            Logger.error(LOG_TAG, "export getAttributesForCustom JSONException " + exception.getMessage());
        }
    }

    /**
     * Handles only two attributes and writes no view object. application.start is written under
     * the key "state".
     */
    public final void addApplicationAttributes(SpanData spanData, JsonObject source) {
        try {
            for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
                if (key1.getKey().equalsIgnoreCase("application.start")) {
                    source.put("state", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("application.duration")) {
                    source.put("duration", spanData.getAttributes().get(key1));
                }
            }
        } catch (JsonException exception) {
            Logger.error(LOG_TAG, "export getAttributesForApplication JSONException " + exception.getMessage());
        }
    }

    /**
     * Adds to every event the fields shared by all types: timestamp, event_id and times at the top
     * level, plus session, net, user and properties objects. Those four objects are written even
     * when empty.
     */
    public final void addCommonAttributes(SpanData spanData, JsonObject source) {
        JsonObject session = new JsonObject();
        JsonObject net = new JsonObject();
        JsonObject user = new JsonObject();
        JsonObject propertiesJson = new JsonObject();
        try {
            for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
                if (key1.getKey().equalsIgnoreCase("session.id")) {
                    session.put("id", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("timestamp")) {
                    source.put("timestamp", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("net.ip")) {
                    net.put("ip", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("net.model")) {
                    net.put("model", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("user.id")) {
                    user.put("id", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("user.name")) {
                    user.put("name", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("user.tags")) {
                    // The value is expected to be JSON object text. It is flattened into one
                    // string rather than kept as an object.
                    Object userTags = spanData.getAttributes().get(key1);
                    String tags = "";
                    if (userTags != null) {
                        // If parsing returns null, or the attribute value is null, tags stays the
                        // empty string and is still written.
                        Map<String, Object> tagsMap = JsonUtils.parseObject(userTags.toString(), Map.class);
                        if (tagsMap != null) {
                            // joined as "key=value#key=value"
                            boolean first = true;
                            for (Object tag : tagsMap.keySet()) {
                                if (!first) {
                                    tags = tags + "#";
                                }
                                first = false;
                                // For parsed text {"a":"1","b":"2"}, this produces "a=1#b=2". Pair
                                // order follows the key order of the parsed map.
                                tags = tags + tag.toString() + "=" + tagsMap.get(tag);
                            }

                        }
                    }
                    user.put("tags", tags);
                } else if (key1.getKey().equalsIgnoreCase("properties")) {
                    // The parsed map's entries are copied one by one into propertiesJson, which is
                    // the object written out as properties. A later properties attribute with
                    // different case would add to the same object.
                    Object properties = spanData.getAttributes().get(key1);
                    Map<String, Object> propertiesMap = JsonUtils.parseObject(properties.toString(), Map.class);
                    if (propertiesMap != null) {
                        for (Object propertyKey : propertiesMap.keySet()) {
                            propertiesJson.put(propertyKey.toString(), propertiesMap.get(propertyKey));
                        }
                    }
                } else if (key1.getKey().equalsIgnoreCase("event_id")) {
                    source.put("event_id", spanData.getAttributes().get(key1));
                } else if (key1.getKey().equalsIgnoreCase("times")) {
                    source.put("times", spanData.getAttributes().get(key1));
                }
            }
            // Written after the loop, so empty objects appear when a span lacks those attributes.
            // A JsonException above skips all four puts.
            source.put("session", session);
            source.put("net", net);
            source.put("user", user);
            source.put("properties", propertiesJson);
        } catch (JsonException exception) {
            Logger.error(LOG_TAG, "export getCommonAttributes JSONException " + exception.getMessage());
        }
    }

    /**
     * Fills the payload-level fields once per batch, from one span. app, device and os plus
     * workspace and _v come from the span's resource. net, user and properties come from the
     * span's own attributes.
     */
    public final void addCommonInfo(SpanData spanData, JsonObject source) {
        JsonObject app = new JsonObject();
        JsonObject user = new JsonObject();
        JsonObject device = new JsonObject();
        JsonObject os = new JsonObject();
        // One-element array so the lambda below can assign the value. A lambda may only capture
        // effectively final locals.
        final String[] v = new String[1];
        JsonObject net = new JsonObject();
        JsonObject properties = new JsonObject();
        // Reads the resource's attributes, not the span's, so this part depends on what the span's
        // resource carries.
        spanData.getResource().getAttributes().forEach((key1, value) -> {
            try {
                // Three separate if-chains follow, one per output object. Each resource key is
                // tested against all of them, and at most one branch matches a given key.
                if (key1.getKey().equalsIgnoreCase("app.id")) {
                    app.put("id", value);
                } else if (key1.getKey().equalsIgnoreCase("app.env")) {
                    app.put("env", value);
                } else if (key1.getKey().equalsIgnoreCase("app.type")) {
                    app.put("type", value);
                } else if (key1.getKey().equalsIgnoreCase("app.package")) {
                    app.put("package", value);
                } else if (key1.getKey().equalsIgnoreCase("app.version")) {
                    app.put("version", value);
                } else if (key1.getKey().equalsIgnoreCase("app.channel")) {
                    app.put("channel", value);
                } else if (key1.getKey().equalsIgnoreCase("app.workspace")) {
                    // The workspace value is placed at the top level of the payload, not inside
                    // app.
                    source.put("workspace", value);
                }


                if (key1.getKey().equalsIgnoreCase("device.id")) {
                    device.put("id", value);
                } else if (key1.getKey().equalsIgnoreCase("device.brand")) {
                    device.put("brand", value);
                } else if (key1.getKey().equalsIgnoreCase("device.model")) {
                    device.put("model", value);
                } else if (key1.getKey().equalsIgnoreCase("device.name")) {
                    device.put("name", value);
                } else if (key1.getKey().equalsIgnoreCase("device.type")) {
                    device.put("type", value);
                } else if (key1.getKey().equalsIgnoreCase("device.arch")) {
                    device.put("arch", value);
                } else if (key1.getKey().equalsIgnoreCase("device.sr")) {
                    device.put("sr", value);
                }

                if (key1.getKey().equalsIgnoreCase("os.type")) {
                    os.put("type", value);
                } else if (key1.getKey().equalsIgnoreCase("os.version")) {
                    os.put("version", value);
                } else if (key1.getKey().equalsIgnoreCase("os.container_version")) {
                    os.put("container_version", value);
                } else if (key1.getKey().equalsIgnoreCase("os.user_agent")) {
                    os.put("user_agent", value);
                } else if (key1.getKey().equalsIgnoreCase("os.container")) {
                    os.put("container", value);
                }

                if (key1.getKey().equalsIgnoreCase("_v")) {
                    // The value is stored as its text. If no _v key exists, the array slot stays
                    // null.
                    v[0] = value.toString();
                }
            }catch (JsonException exception) {
                // A failing put only logs and moves on to the next resource attribute. The objects
                // keep whatever was already added.
                Logger.error(LOG_TAG, "export getResourceAttributes JSONException " + exception.getMessage());
            }
        });

        // Second pass, over the span's own attributes. Here a failure is not just logged but
        // rethrown, see below.
        spanData.getAttributes().forEach((key, value) -> {
            try {
                if (key.getKey().equalsIgnoreCase("net.ip")) {
                    net.put("ip", value);
                } else if (key.getKey().equalsIgnoreCase("net.model")) {
                    // Here net.model is written as "type". In addCommonAttributes the same
                    // attribute is written as "model".
                    net.put("type", value);
                } else if (key.getKey().equalsIgnoreCase("properties")) {
                    // Parsed entries are copied into the payload's properties object. If parsing
                    // returns null, the object stays empty.
                    Map<String, Object> propertiesMap = JsonUtils.parseObject(value.toString(), Map.class);
                    if (propertiesMap != null) {
                        for (Object propertyKey : propertiesMap.keySet()) {
                            properties.put(propertyKey.toString(), propertiesMap.get(propertyKey));
                        }
                    }
                } else if (key.getKey().equalsIgnoreCase("user.id")) {
                    user.put("id", value);
                } else if (key.getKey().equalsIgnoreCase("user.name")) {
                    user.put("name", value);
                } else if (key.getKey().equalsIgnoreCase("user.tags")) {
                    // Same flattening as in addCommonAttributes: pairs joined as key=value with
                    // "#" between them, or an empty string when the value is absent or cannot be
                    // parsed.
                    String tags = "";
                    if (value != null) {
                        Map<String, Object> tagsMap = JsonUtils.parseObject(value.toString(), Map.class);
                        if (tagsMap != null) {
                            boolean first = true;
                            for (Object tag : tagsMap.keySet()) {
                                if (!first) {
                                    tags = tags + "#";
                                }
                                first = false;
                                tags = tags + tag.toString() + "=" + tagsMap.get(tag);
                            }

                        }
                    }
                    user.put("tags", tags);
                }
            }catch (JsonException exception) {
                // Wrapped because the lambda cannot throw a checked exception. The
                // RuntimeException leaves forEach and is caught in export, which then returns
                // failure.
                throw new RuntimeException(exception);
            }

        });
        // These are the payload-level copies. Each event also carries its own user, net and
        // properties objects from addCommonAttributes.
        source.put("app", app);
        source.put("user",user);
        source.put("device",device);
        source.put("os",os);
        source.put("net", net);
        source.put("properties",properties);
        // Null when the resource has no _v attribute.
        source.put("_v",v[0]);
        // Serializes the whole payload for the debug log on every export.
        Logger.debug(LOG_TAG, "export getResourceAttributes jsonObject " + JsonUtils.toJsonString(source));
    }

    /**
     * Each export posts its batch before returning and keeps nothing queued in this class, so
     * there is nothing to flush.
     */
    public CompletableResultCode flush() {

        return CompletableResultCode.ofSuccess();
    }

    /**
     * Returns success at once. The static URL and headers are left as they are and keep serving
     * other instances.
     */
    @Override
    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }

    /**
     * Uses the SpanExporter interface's default close, which delegates to shutdown.
     */
    @Override
    public void close() {
        SpanExporter.super.close();
    }

    /**
     * Writes the static field, so the new URL applies to the next export of every instance, not
     * only this one.
     */
    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Adds to the shared static map. A second call with the same key replaces the value, and no
     * call here removes headers.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Scans every span attribute for a key equal to event_type ignoring case and returns the
     * value's text. If several keys differ only in case, the last one iterated wins. If none
     * exists, "unknown" is returned, so the result is never null.
     */
    public final String getEventType(SpanData spanData) {
        // A one-element holder used as a plain local here, since no lambda captures it.
        final String[] eventType = new String[1];
        for (AttributeKey<?> key1 : spanData.getAttributes().asMap().keySet()) {
            if (key1.getKey().equalsIgnoreCase("event_type")) {
               eventType[0] = spanData.getAttributes().get(key1).toString();
            }
        }
        if (eventType[0] == null) {
            eventType[0] = "unknown";
        }
        return eventType[0];
    }
}
