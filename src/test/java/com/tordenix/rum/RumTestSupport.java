package com.tordenix.rum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.tordenix.rum.android.sdk.context.RumInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import json.JsonUtils;
import stub.collector.CollectorServer;

/** What an app and its host do before start, and reading what the stand-in collector took. */
public final class RumTestSupport {
    private RumTestSupport() {
    }

    /** The host's part at app start: the library's provider runs and the app's permissions are granted. */
    public static Application appStart() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.setupContentProvider(RumInitProvider.class);
        return app;
    }

    public static CollectorServer startCollector() throws Exception {
        try (InputStream in = RumTestSupport.class.getResourceAsStream("/collector/config.json")) {
            return new CollectorServer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Every event of every payload taken so far. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> events(CollectorServer server) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (String payload : server.payloads) {
            events.addAll((List<Map<String, Object>>) JsonUtils.parseObject(payload, Map.class).get("events"));
        }
        return events;
    }

    /** Waits up to 40 s for an event that matches, and returns it. */
    public static Map<String, Object> awaitEvent(CollectorServer server, Predicate<Map<String, Object>> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            for (Map<String, Object> event : events(server)) {
                if (match.test(event)) {
                    return event;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no matching event; payloads: " + server.payloads);
    }

    /** Waits up to 20 s for the condition. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(100);
        }
    }
}
