/*
 * Runs the SDK end to end under Robolectric against a local HTTPS collector: it reads the remote
 * config from a test resource and starts the SDK with it. It reports one custom event, polls until
 * OkHttp capture is ready, and makes one request. It then polls the recorded posts until both a
 * custom and a resource event appear, and prints the config requests and each event post.
 */
package com.tordenix.rum.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.context.RumInitProvider;
import com.tordenix.rum.android.sdk.okhttp.OkHttpCaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stub.collector.CollectorServer;

/**
 * An app's part: start the SDK against the stand-in collector, report a custom event, make one
 * OkHttp call, then print what the collector received.
 */
@RunWith(RobolectricTestRunner.class)
public class RumExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions the app declares, and the library's provider that Android runs at app start.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.setupContentProvider(RumInitProvider.class);

        String config;
        // If the resource is missing, getResourceAsStream gives null and readAllBytes throws
        // NullPointerException.
        try (InputStream in = RumExample.class.getResourceAsStream("/collector/config.json")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The try-with-resources shuts the server down after the printing, even when a wait runs
        // out or the call throws.
        try (CollectorServer server = new CollectorServer(config)) {
            AlibabaCloudRum.setAppVersion("1.2.3");
            AlibabaCloudRum.start(app, server.endpoint(), "example-app");
            AlibabaCloudRum.setCustomEvent("evt-1", "checkout", "business", "42", Collections.singletonMap("cart", "3 items"));

            OkHttpClient client = null;
            // At most 100 tries of 200 ms, about 20 seconds; if decorateBuilder still gives null,
            // client stays null and the call below throws NullPointerException.
            for (int i = 0; i < 100 && client == null; i++) {   // okhttp capture is on once the remote config is in
                Thread.sleep(200);
                client = OkHttpCaptureService.decorateBuilder(new OkHttpClient.Builder());
            }
            try (Response response = client.newCall(new Request.Builder().url(server.url("/hello")).build()).execute()) {
                System.out.println("OkHttp call: " + response.code());
            }

            // Waits up to 200 × 200 ms, about 40 seconds, for both event types; if they never
            // come, it prints what arrived without failing.
            for (int i = 0; i < 200 && !(received(server, "\"event_type\":\"custom\"") && received(server, "\"event_type\":\"resource\"")); i++) {
                Thread.sleep(200);
            }
            System.out.println("config requests: " + server.configRequests);
            // Each accepted post appends once to eventRequests and once to payloads, so index i
            // pairs a path with its body.
            for (int i = 0; i < server.payloads.size(); i++) {
                System.out.println("POST " + server.eventRequests.get(i));
                System.out.println(server.payloads.get(i));
            }
        }
    }

    private static boolean received(CollectorServer server, String text) {
        // A plain substring match on the decoded JSON, so the spacing must match exactly, e.g. no
        // space after the colon.
        return server.payloads.stream().anyMatch(p -> p.contains(text));
    }
}
