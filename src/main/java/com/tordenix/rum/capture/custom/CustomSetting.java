/*
 * Turns app-reported exceptions, events and logs into key maps, each stamped by newEvent with a
 * wall-clock timestamp and an event_type. Each map goes to OTelManager.recordEvent under a name
 * taken from one of the arguments. A null argument leaves its key out rather than storing a null.
 * Only event_type, timestamp, the exception subtype and escaped flag, and the log's custom.type
 * are always present.
 */
package com.tordenix.rum.capture.custom;

import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.android.sdk.time.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import json.JsonUtils;

/**
 * Records the events the app reports itself: exceptions, custom events and custom logs. Each
 * becomes one ended span with the event_type and the exception.* or custom.* keys that
 * HttpSpanExporter writes out.
 */
public final class CustomSetting {
    private CustomSetting() {
    }

    public static void setCustomException(String exceptionId, String exceptionType, String exceptionStack) {
        // The exception id is stored as exception.name, no message is kept, and the subtype is
        // "custom".
        recordException(exceptionId, exceptionType, null, exceptionStack, "custom");
    }

    public static void reportFlutterException(String exceptionType, String exceptionMessage, String exceptionStack) {
        // With no id here, exception.name is absent, the message is kept, and the subtype is
        // "flutter".
        recordException(null, exceptionType, exceptionMessage, exceptionStack, "flutter");
    }

    private static void recordException(String name, String type, String message, String stack, String subtype) {
        Map<String, Object> event = newEvent("exception");
        putIfPresent(event, "exception.name", name);
        putIfPresent(event, "exception.type", type);
        putIfPresent(event, "exception.message", message);
        putIfPresent(event, "exception.stack", stack);
        event.put("exception.subtype", subtype);
        event.put("exception.escaped", false);
        // String.valueOf makes the name the text "null" when type is null, so a missing type still
        // yields a name.
        OTelManager.recordEvent(String.valueOf(type), event);
    }

    /**
     * The event name becomes the recorded name, and eventId is stored as custom.group.
     */
    public static void setCustomEvent(String eventId, String eventName, String eventType, String value, Map<String, Object> extraInfo) {
        Map<String, Object> event = newEvent("custom");
        putIfPresent(event, "custom.group", eventId);
        putIfPresent(event, "custom.name", eventName);
        putIfPresent(event, "custom.type", eventType);
        putIfPresent(event, "custom.value", value);
        if (extraInfo != null) {
            // The extra info is stored as one JSON string under a single key, not as separate
            // keys.
            event.put("custom.properties", JsonUtils.toJson(extraInfo));
        }
        OTelManager.recordEvent(String.valueOf(eventName), event);
    }

    public static void setCustomLog(String logType, String content, String message, String metadata, Map<String, Object> labels) {
        Map<String, Object> event = newEvent("custom");
        // The fixed type "log" sets logs apart from other custom events. logType fills name and
        // log_level, and message is stored as custom.value.
        event.put("custom.type", "log");
        putIfPresent(event, "custom.name", logType);
        putIfPresent(event, "custom.log_level", logType);
        putIfPresent(event, "custom.log_content", content);
        putIfPresent(event, "custom.value", message);
        putIfPresent(event, "custom.snapshots", metadata);
        if (labels != null) {
            event.put("custom.properties", JsonUtils.toJson(labels));
        }
        OTelManager.recordEvent(String.valueOf(logType), event);
    }

    private static Map<String, Object> newEvent(String eventType) {
        Map<String, Object> event = new HashMap<>();
        // Milliseconds since the epoch from the wall clock, not the monotonic nanosecond clock.
        event.put("timestamp", TimeUtils.currentTimestamp());
        event.put("event_type", eventType);
        return event;
    }

    private static void putIfPresent(Map<String, Object> event, String key, String value) {
        if (value != null) {
            event.put(key, value);
        }
    }
}
