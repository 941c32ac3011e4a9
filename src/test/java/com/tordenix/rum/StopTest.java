/*
 * Checks that stop switches OkHttp capture off at once and refuses custom events and logs with a
 * logged reason. A later start is refused and the started flag stays false. Nothing reported after
 * the stop reaches the collector, although the config was fetched while the SDK ran.
 */
package com.tordenix.rum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.okhttp.OkHttpCaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import okhttp3.OkHttpClient;
import stub.collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class StopTest {

    @Test
    public void stopTurnsCaptureOffRefusesReportsAndLaterStarts() throws Exception {
        Application app = RumTestSupport.appStart();
        try (CollectorServer server = RumTestSupport.startCollector()) {
            AlibabaCloudRum.start(app, server.endpoint(), "stopApp");
            // Capture comes on asynchronously after start; decorateBuilder returns non-null only
            // once it is on.
            RumTestSupport.await(() -> OkHttpCaptureService.decorateBuilder(new OkHttpClient.Builder()) != null);

            AlibabaCloudRum.stop();
            // After stop returns, decorateBuilder gives null straight away.
            assertNull(OkHttpCaptureService.decorateBuilder(new OkHttpClient.Builder()));
            ShadowLog.clear();
            AlibabaCloudRum.setCustomEvent("e", "afterStop", "t", "v", null);
            AlibabaCloudRum.setCustomLog("info", "c", "m", "meta", null);
            assertTrue(StartTest.logged("<setCustomEvent> SDK is not started or has been stopped"));
            assertTrue(StartTest.logged("<setCustomLog> SDK is not started or has been stopped"));

            // Starting again after a stop is refused, with its own log line.
            AlibabaCloudRum.start(app, server.endpoint(), "stopApp");
            assertTrue(StartTest.logged("rum has been stopped!"));
            assertFalse(AlibabaCloudRum.started.get());
            // Leaves the uploader 15 s, so a queued "afterStop" event would have arrived by the
            // check below.
            Thread.sleep(15_000);
            assertFalse(server.payloads.stream().anyMatch(p -> p.contains("afterStop")));
            // get(0) throws if the list is empty, so at least one config request was made before
            // the stop.
            assertNotNull(server.configRequests.get(0));
        }
    }
}
