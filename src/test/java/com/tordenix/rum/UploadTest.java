/*
 * Runs the SDK's whole upload path against the collector. State saved in the "upApp_rum"
 * preferences is restored at start. The config request carries the appId and device details. A
 * custom event is written under the cache directory before it is posted, and the first two refused
 * posts are retried until one is accepted. The accepted payload carries the restored session,
 * properties, appId and device id in the expected sections. A separate thread then checks that
 * HttpUtils.postWithRetry gives up with false when interrupted during failing posts. sizeOf sums
 * file sizes under a directory so the test can wait for the disk buffer.
 */
package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.exporter.HttpUtils;
import com.tordenix.rum.android.sdk.okhttp.OkHttpCaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import json.JsonObject;
import json.JsonUtils;
import okhttp3.OkHttpClient;
import stub.collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Saved state restored, config fetched, events buffered on disk and posted, refusals retried until interrupted. */
    @Test
    @SuppressWarnings("unchecked")
    public void startRestoresStateFetchesConfigAndUploadsThroughDisk() throws Exception {
        Application app = RumTestSupport.appStart();
        // commit writes synchronously, so the values are stored before start reads them.
        app.getSharedPreferences("upApp_rum", Context.MODE_PRIVATE).edit()
                .putString("session.id", "restored-session-11")
                .putString("user.name", "lastUser")
                .putString("properties", "{\"k\":\"v\"}")
                .commit();
        try (CollectorServer server = RumTestSupport.startCollector()) {
            // The collector refuses the next two event posts; the count of 2 checked below shows
            // both refusals happened before the event was accepted.
            server.refuse.set(2);
            AlibabaCloudRum.start(app, server.endpoint(), "upApp");
            assertEquals("lastUser", SdkContext.getInstance().getLastUserName());
            // The restored id is kept instead of being replaced by a new one.
            assertEquals("restored-session-11",
                    app.getSharedPreferences("upApp_rum", Context.MODE_PRIVATE).getString("session.id", null));

            RumTestSupport.await(() -> OkHttpCaptureService.decorateBuilder(new OkHttpClient.Builder()) != null);
            // The query carries the appId as "a" and a device value after "d=".
            assertTrue(server.configRequests.get(0).startsWith("/RUM/config?v=20250730&a=upApp&d="));
            Map<String, Object> device = (Map<String, Object>) JsonUtils.parseObject(server.configBodies.get(0), Map.class).get("di");
            assertEquals(Locale.getDefault().toLanguageTag(), device.get("l"));
            DisplayMetrics screen = app.getResources().getDisplayMetrics();
            // The screen size is sent as width*height in pixels, for example "1080*1920".
            assertEquals(screen.widthPixels + "*" + screen.heightPixels, device.get("ds"));

            AlibabaCloudRum.setCustomEvent("id1", "upload", "t", "v", null);
            File dir = new File(app.getCacheDir(), "upApp");
            // Events reach the per-appId cache directory before they are posted, so its size
            // becomes positive.
            RumTestSupport.await(() -> sizeOf(dir) > 0);

            Map<String, Object> event = RumTestSupport.awaitEvent(server, e -> "upload".equals(e.get("name")));
            assertEquals(2, server.refused.get());
            assertEquals("restored-session-11", ((Map<String, Object>) event.get("session")).get("id"));
            // The saved properties {"k":"v"} are attached to the event.
            assertEquals("v", ((Map<String, Object>) event.get("properties")).get("k"));

            String deviceId = AlibabaCloudRum.getDeviceId();
            int index = -1;
            // Takes the last payload that holds the event; payload and request lists share
            // indices, and awaitEvent has already shown such a payload exists.
            for (int i = 0; i < server.payloads.size(); i++) {
                if (server.payloads.get(i).contains("\"upload\"")) index = i;
            }
            assertTrue(server.eventRequests.get(index).startsWith("/rum/web/v2?pid=upApp&deviceId=" + deviceId + "&version="));
            Map<String, Object> payload = JsonUtils.parseObject(server.payloads.get(index), Map.class);
            for (String key : new String[] {"app", "device", "os", "net", "user", "properties", "events"}) {
                assertTrue(key, payload.containsKey(key));
            }
            assertEquals("upApp", ((Map<String, Object>) payload.get("app")).get("id"));
            assertEquals(deviceId, ((Map<String, Object>) payload.get("device")).get("id"));
        }

        // Interrupted while its posts fail, the blocking post gives up instead of retrying without a pause.
        AtomicReference<Boolean> posted = new AtomicReference<>();
        // Nothing accepts the post at this address, so each attempt fails and the call keeps
        // retrying.
        Thread poster = new Thread(() -> posted.set(HttpUtils.postWithRetry("http://127.0.0.1:1/rum/web/v2", null, new JsonObject())));
        // As a daemon thread, a poster that never ends cannot keep the JVM alive.
        poster.setDaemon(true);
        poster.start();
        // 300 ms lets the call enter its retry loop before the interrupt.
        Thread.sleep(300);
        poster.interrupt();
        poster.join(5_000);
        assertFalse(poster.isAlive());
        // The call returned false rather than retrying forever or ending by an exception.
        assertEquals(Boolean.FALSE, posted.get());
    }

    /**
     * Sums file lengths recursively. listFiles gives null for a missing directory, which counts as
     * 0, so the wait above keeps polling until the directory exists.
     */
    private static long sizeOf(File file) {
        if (file.isFile()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) size += sizeOf(child);
        return size;
    }
}
