package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

import stub.collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithGoodInputActivatesAndBadAppIdDoesNot() throws Exception {
        Application app = RumTestSupport.appStart();
        try (CollectorServer server = RumTestSupport.startCollector()) {
            AlibabaCloudRum.start(app, server.endpoint(), "bad/app");
            AlibabaCloudRum.setCustomEvent("e1", "refused", "t", "v", null);
            assertTrue(refusedLogged("<setCustomEvent>"));

            ShadowLog.clear();
            AlibabaCloudRum.start(app, server.endpoint(), "goodApp");
            AlibabaCloudRum.setCustomEvent("e2", "accepted", "t", "v", null);
            assertFalse(refusedLogged("<setCustomEvent>"));

            Map<String, Object> event = RumTestSupport.awaitEvent(server, e -> "accepted".equals(e.get("name")));
            assertEquals("custom", event.get("event_type"));
        }
    }

    private static boolean refusedLogged(String call) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(call + " SDK is not started"));
    }
}
