package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonUtils;
import stub.collector.CollectorServer;

/** The reporting calls of an app, against one SDK started once for all tests. */
@RunWith(RobolectricTestRunner.class)
public class ReportingCallsTest {
    private static final String TRACE_ID = "0af7651916cd43dd8448eb211c80319c";
    private static final String TRACEPARENT = "00-" + TRACE_ID + "-b7ad6b7169203331-01";
    private static Application app;
    private static CollectorServer server;

    /** The app's part, once a JVM: prefs an earlier run left, the setters that feed the Resource, start. */
    private static CollectorServer rum() throws Exception {
        if (server == null) {
            app = RumTestSupport.appStart();
            prefs().edit().putString("user.tags", "{\"old\":\"t\"}").putString("properties", "{\"oldp\":1}").commit();
            AlibabaCloudRum.setAppVersion("2.5.0");
            AlibabaCloudRum.setAppChannel("store");
            AlibabaCloudRum.setAppFramework("flutter");
            AlibabaCloudRum.setEnvironment("staging");
            AlibabaCloudRum.setWorkspace("ws1");
            AlibabaCloudRum.setDeviceId("dev-42");
            server = RumTestSupport.startCollector();
            AlibabaCloudRum.start(app, server.endpoint(), "reporting");
            AlibabaCloudRum.setCustomEvent("g", "first", "t", "v", null);
        }
        return server;
    }

    @Test
    public void appMetadataAndDeviceIdReachThePayload() throws Exception {
        RumTestSupport.awaitEvent(rum(), e -> "first".equals(e.get("name")));
        Map<?, ?> payload = JsonUtils.parseObject(server.payloads.get(0), Map.class);
        Map<?, ?> appInfo = (Map<?, ?>) payload.get("app");
        assertEquals(List.of("2.5.0", "store", "flutter", "staging"),
                List.of(appInfo.get("version"), appInfo.get("channel"), appInfo.get("type"), appInfo.get("env")));
        assertEquals("ws1", payload.get("workspace"));
        assertEquals("dev-42", at(payload, "device", "id"));
        assertEquals("dev-42", AlibabaCloudRum.getDeviceId());
        assertTrue(server.eventRequests.get(0).endsWith("&version=2.5.0&workspace=ws1"));

        AlibabaCloudRum.setDebuggable(true);
        AlibabaCloudRum.setCustomEvent("g", "loud", "t", "v", null);
        assertTrue(logged("recordEvent attribute value"));
        ShadowLog.clear();
        AlibabaCloudRum.setDebuggable(false);
        AlibabaCloudRum.setCustomEvent("g", "quiet", "t", "v", null);
        assertFalse(logged("recordEvent attribute value"));
    }

    @Test
    public void userAndExtraInfoReachEachEventAndThePrefs() throws Exception {
        Map<String, Object> first = RumTestSupport.awaitEvent(rum(), e -> "first".equals(e.get("name")));
        assertEquals("old=t", at(first, "user", "tags"));
        assertEquals(Map.of("oldp", 1), first.get("properties"));

        AlibabaCloudRum.setUserName("alice");
        AlibabaCloudRum.setUserExtraInfo(Map.of("a", 1));
        AlibabaCloudRum.addUserExtraInfo(Map.of("b", "x"));
        AlibabaCloudRum.setExtraInfo(Map.of("k", "v"));
        AlibabaCloudRum.addExtraInfo(Map.of("n", 2));
        AlibabaCloudRum.setCustomEvent("g", "withInfo", "t", "v", null);

        Map<String, Object> event = RumTestSupport.awaitEvent(server, e -> "withInfo".equals(e.get("name")));
        assertEquals(Map.of("name", "alice", "tags", "a=1#b=x"), event.get("user"));
        assertEquals(Map.of("k", "v", "n", 2), event.get("properties"));
        assertEquals("alice", prefs().getString("user.name", null));
        assertEquals(Map.of("a", 1, "b", "x"), JsonUtils.parseObject(prefs().getString("user.tags", null), Map.class));
        assertEquals(Map.of("k", "v", "n", 2), JsonUtils.parseObject(prefs().getString("properties", null), Map.class));
    }

    @Test
    public void customExceptionsAreUploaded() throws Exception {
        rum();
        AlibabaCloudRum.setCustomException(new IllegalStateException("boom"));
        AlibabaCloudRum.setCustomException("E1", "net", "stack1");
        AlibabaCloudRum.flutterReportException("FlutterError", "msg1", "fstack");
        AlibabaCloudRum.flutterReportCustomException("DartError", "msg2", "cstack");

        Map<String, Object> thrown = RumTestSupport.awaitEvent(server, e -> "java.lang.IllegalStateException".equals(e.get("type")));
        assertTrue(((String) thrown.get("stack")).startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(List.of("exception", "custom", false), fields(thrown, "event_type", "subtype", "escaped"));
        Map<String, Object> byId = RumTestSupport.awaitEvent(server, e -> "E1".equals(e.get("name")));
        assertEquals(List.of("net", "stack1", "custom"), fields(byId, "type", "stack", "subtype"));
        Map<String, Object> flutter = RumTestSupport.awaitEvent(server, e -> "FlutterError".equals(e.get("type")));
        assertEquals(List.of("msg1", "fstack", "flutter"), fields(flutter, "message", "stack", "subtype"));
        Map<String, Object> custom = RumTestSupport.awaitEvent(server, e -> "cstack".equals(e.get("stack")));
        assertEquals(List.of("DartError", "custom"), fields(custom, "name", "subtype"));
    }

    @Test
    public void customEventAndCustomLogAreUploaded() throws Exception {
        rum();
        AlibabaCloudRum.setCustomEvent("checkout", "buy", "click", "9.5", Map.of("sku", "A1"));
        AlibabaCloudRum.setCustomLog("warn", "disk low", "msg", "meta", Map.of("l", "1"));

        Map<String, Object> event = RumTestSupport.awaitEvent(server, e -> "buy".equals(e.get("name")));
        assertEquals(List.of("custom", "checkout", "click", "9.5", "{\"sku\":\"A1\"}"),
                fields(event, "event_type", "group", "type", "value", "attributes"));
        Map<String, Object> log = RumTestSupport.awaitEvent(server, e -> "disk low".equals(e.get("log_content")));
        assertEquals(List.of("custom", "log", "warn", "msg", "meta", "{\"l\":\"1\"}"),
                fields(log, "event_type", "type", "log_level", "value", "snapshots", "attributes"));
    }

    @Test
    public void networkTraceConfigIsTheRemoteTracing() throws Exception {
        rum();
        RumTestSupport.await(() -> !AlibabaCloudRum.getNetworkTraceConfig().isEmpty());
        assertEquals(Map.of("hosts", List.of(Map.of("host", "127.0.0.1", "propagatorTypes", List.of("tracecontext", "sw8")))),
                AlibabaCloudRum.getNetworkTraceConfig());
    }

    @Test
    public void flutterViewShownThenDismissedGivesOneViewEventWithTimeSpent() throws Exception {
        rum();
        AlibabaCloudRum.flutterReportView("Cart", 80, false, "/cart", "root");
        Thread.sleep(300);
        AlibabaCloudRum.flutterReportView("Cart", 80, true, "/cart", "root");

        Map<String, Object> view = RumTestSupport.awaitEvent(server, e -> "view".equals(e.get("event_type")));
        assertEquals(List.of("/cart", "flutter", "pv"), List.of(at(view, "view", "name"), view.get("view_type"), view.get("type")));
        assertTrue(((Number) view.get("time_spent")).longValue() >= 300);
        assertEquals(1, RumTestSupport.events(server).stream().filter(e -> "view".equals(e.get("event_type"))).count());
    }

    @Test
    public void flutterResourceIsUploaded() throws Exception {
        rum();
        AlibabaCloudRum.flutterReportResource("https://api.example.com/v1/items?q=1", "POST", 30, 70, "200", 512, "200", "",
                Map.of("traceparent", TRACEPARENT, "x-other", "1"), null);

        Map<String, Object> res = RumTestSupport.awaitEvent(server, e -> "/v1/items".equals(e.get("name")));
        assertEquals(List.of("resource", "POST", "api.example.com", 1, "200", "512", "30", "70", "100", TRACE_ID),
                fields(res, "event_type", "method", "provider_domain", "success", "status_code", "size",
                        "connect_duration", "first_byte.duration", "duration", "trace_id"));
        assertEquals(Map.of("traceparent", TRACEPARENT), at(res, "trace_data", "requestHeaders"));
    }

    /** The trace id from sw8 (Base64) and from traceparent when both come; success from the error code; negatives clamped. */
    @Test
    public void resourceTraceIdSuccessAndDurationRules() throws Exception {
        rum();
        String sw8 = "1-dGlkLnN3OC4x-c2Vn-0-c3Zj-aW5z-L3A=-aG9zdA==";
        AlibabaCloudRum.flutterReportResource("https://h/sw8", null, -5, 40, "500", -1, "abc", "err", Map.of("sw8", sw8), null);
        Map<String, Object> both = new HashMap<>(Map.of("sw8", sw8, "traceparent", TRACEPARENT));
        AlibabaCloudRum.flutterReportResource("https://h/both", "GET", 30, -1, "200", 1, null, null, both, null);
        AlibabaCloudRum.flutterReportResource("", "GET", 1, 1, "200", 1, "200", null, null, null);
        assertTrue(logged("<flutterReportResource> url is null or empty"));

        Map<String, Object> fromSw8 = RumTestSupport.awaitEvent(server, e -> "/sw8".equals(e.get("name")));
        assertEquals(List.of("tid.sw8.1", 0, "0", "40", "40", "0"),
                fields(fromSw8, "trace_id", "success", "connect_duration", "first_byte.duration", "duration", "size"));
        Map<String, Object> fromBoth = RumTestSupport.awaitEvent(server, e -> "/both".equals(e.get("name")));
        assertEquals(List.of(TRACE_ID, 0, "30", "0", "30", ""),
                fields(fromBoth, "trace_id", "success", "connect_duration", "first_byte.duration", "duration", "status_code"));
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences("reporting_rum", 0);
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    private static Object at(Map<?, ?> map, String key, String inner) {
        return ((Map<?, ?>) map.get(key)).get(inner);
    }

    private static List<Object> fields(Map<String, Object> event, String... keys) {
        return java.util.Arrays.stream(keys).map(event::get).collect(java.util.stream.Collectors.toList());
    }
}
