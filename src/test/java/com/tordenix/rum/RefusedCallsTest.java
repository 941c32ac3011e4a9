package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.context.SdkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import json.JsonUtils;
import stub.collector.CollectorServer;

/** The reporting calls before start and after stop; the device id when none is set. */
@RunWith(RobolectricTestRunner.class)
public class RefusedCallsTest {
    private static final List<String> CALLS = List.of("setCustomException", "setCustomEvent", "setCustomLog",
            "getNetworkTraceConfig", "flutterReportView", "flutterReportException", "flutterReportResource",
            "flutterReportCustomException");

    @Test
    public void reportingCallsBeforeStartAndAfterStopLogAnErrorAndSendNothing() throws Exception {
        assertNull(AlibabaCloudRum.getDeviceId());
        AlibabaCloudRum.setUserName("noContext");
        assertNull(SdkContext.getInstance().getUserName());
        reportAllAndAssertRefused();

        Application app = RumTestSupport.appStart();
        try (CollectorServer server = RumTestSupport.startCollector()) {
            AlibabaCloudRum.start(app, server.endpoint(), "refused");
            String deviceId = AlibabaCloudRum.getDeviceId();
            AlibabaCloudRum.setCustomEvent("g", "beforeStop", "t", "v", null);
            AlibabaCloudRum.stop();
            reportAllAndAssertRefused();
            AlibabaCloudRum.setUserName("afterStop");
            assertEquals("afterStop", app.getSharedPreferences("refused_rum", 0).getString("user.name", null));

            RumTestSupport.awaitEvent(server, e -> "beforeStop".equals(e.get("name")));
            assertEquals(List.of("beforeStop"), RumTestSupport.events(server).stream().map(e -> e.get("name")).collect(Collectors.toList()));
            Map<?, ?> device = (Map<?, ?>) JsonUtils.parseObject(server.payloads.get(0), Map.class).get("device");
            assertEquals(deviceId, device.get("id"));
            assertEquals(deviceId, AlibabaCloudRum.getDeviceId());
        }
    }

    private static void reportAllAndAssertRefused() {
        ShadowLog.clear();
        AlibabaCloudRum.setCustomException(new IllegalStateException("x"));
        AlibabaCloudRum.setCustomException("id", "type", "stack");
        AlibabaCloudRum.setCustomEvent("g", "refusedEvent", "t", "v", null);
        AlibabaCloudRum.setCustomLog("info", "c", "m", "meta", null);
        assertEquals(Collections.emptyMap(), AlibabaCloudRum.getNetworkTraceConfig());
        AlibabaCloudRum.flutterReportView("V", 1, false, "/v", "root");
        AlibabaCloudRum.flutterReportException("T", "m", "s");
        AlibabaCloudRum.flutterReportResource("https://h/refused", "GET", 1, 1, "200", 1, "200", null, null, null);
        AlibabaCloudRum.flutterReportCustomException("T", "m", "s");
        for (String call : CALLS) {
            assertTrue(call, ShadowLog.getLogs().stream().anyMatch(l -> l.type == android.util.Log.ERROR
                    && l.msg.contains("<" + call + "> SDK is not started or has been stopped")));
        }
    }
}
