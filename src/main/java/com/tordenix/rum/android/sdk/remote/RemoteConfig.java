/*
 * Holds a parsed remote config in three public fields with plain getters. Readers such as
 * PropagatorHelper see whatever a field holds at the moment they read it.
 */
package com.tordenix.rum.android.sdk.remote;

import com.tordenix.rum.android.sdk.config.ConfigChangeEvent;
import com.tordenix.rum.android.sdk.config.ConfigTracing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The remote config as the config server sends it:
 * {"settings":{..},"events":[{"name":"okhttp3","value":100}],"tracing":{"hosts":[{"host":"..","propagatorTypes":["tracecontext"]}]}}
 */
public class RemoteConfig {
    /**
     * Starts as an empty map, so reading it before anything is assigned gives no null.
     */
    public Map<String, Object> settings = new HashMap<>();
    public List<ConfigChangeEvent> events = new ArrayList<>();
    /**
     * Stays null until assigned. While it is null, PropagatorHelper.getPropagationConfig disables
     * propagation for every url.
     */
    public ConfigTracing tracing;

    public Map<String, Object> getSettings() {
        return settings;
    }

    public List<ConfigChangeEvent> getEvents() {
        return events;
    }

    public ConfigTracing getTracing() {
        return tracing;
    }
}
