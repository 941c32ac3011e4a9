/*
 * Checks that AlibabaCloudRum.start rejects a null context, an empty endpoint and each bad appId.
 * Every rejection is logged with its reason and leaves the SDK unstarted, so no endpoint is stored
 * and custom events are refused. The first valid start then wins, and a later start with another
 * appId is only logged. An event sent after the valid start reaches the collector as a custom
 * event. The logged helper searches every captured log message for a substring, and StopTest also
 * uses it.
 */
package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.context.SdkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import stub.collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void badInputChangesNothingThenGoodInputStartsOnce() throws Exception {
        Application app = RumTestSupport.appStart();
        try (CollectorServer server = RumTestSupport.startCollector()) {
            AlibabaCloudRum.start(null, server.endpoint(), "app");
            assertTrue(logged("context must not be null!"));
            AlibabaCloudRum.start(app, "", "app");
            assertTrue(logged("endpoint must not be null or empty!"));
            // Rejected appIds are null, empty, or contain a backslash, slash, colon, asterisk,
            // question mark, double quote, less-than, greater-than or pipe.
            for (String appId : new String[] {null, "", "a\\b", "a/b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b"}) {
                // The log is cleared for each id, so the assertion holds for that id alone and not
                // for an earlier message.
                ShadowLog.clear();
                AlibabaCloudRum.start(app, server.endpoint(), appId);
                assertTrue(appId, logged("appId must not be null or empty or invalid!"));
            }
            // No rejected call stored an endpoint.
            assertNull(SdkContext.getInstance().getEndpoint());
            AlibabaCloudRum.setCustomEvent("e1", "refused", "t", "v", null);
            assertTrue(logged("<setCustomEvent> SDK is not started"));

            ShadowLog.clear();
            AlibabaCloudRum.start(app, server.endpoint(), "goodApp");
            // The second start is ignored apart from its log line, so the appId stays "goodApp".
            AlibabaCloudRum.start(app, server.endpoint(), "otherApp");
            assertTrue(logged("rum has been initialized!"));
            assertEquals("goodApp", SdkContext.getInstance().getAppId());
            AlibabaCloudRum.setCustomEvent("e2", "accepted", "t", "v", null);
            assertFalse(logged("SDK is not started"));

            Map<String, Object> event = RumTestSupport.awaitEvent(server, e -> "accepted".equals(e.get("name")));
            assertEquals("custom", event.get("event_type"));
        }
    }

    static boolean logged(String text) {
        // Matches a substring in any tag and at any level.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }
}
