package com.tordenix.rum.android.sdk.core;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.exporter2.OtlpHttpSpanExporter;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.android.sdk.remote.RemoteConfig;

import java.util.Collections;
import java.util.Map;

import json.JsonException;
import json.JsonUtils;

/**
 * Holds the remote config. attach() leaves an empty one in place, which turns every capture off,
 * and fetches the remote one from the config server; each one that arrives goes to the listener.
 */
public class CoreManager implements OtlpHttpSpanExporter.ConfigCallback {
    public static final String TAG = "CoreManager";

    private volatile SdkContext config;
    private volatile RemoteConfig remoteConfig;
    private volatile Listener listener;

    /**
     * Told of each remote config that arrives.
     */
    public interface Listener {
        void onConfigChanged(RemoteConfig config);
    }

    public static class SingletonHolder {
        public static final CoreManager INSTANCE = new CoreManager();
    }

    public void attach(SdkContext config, OTelManager oTelManager) {
        this.config = config;
        this.remoteConfig = new RemoteConfig();
        oTelManager.fetchConfig(this);
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * The tracing part of the remote config as a map, e.g. {"hosts":[{"host":..,"propagatorTypes":[..]}]};
     * empty when the config has none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getTraceConfig() {
        RemoteConfig current = remoteConfig;
        if (current == null || current.getTracing() == null) {
            return Collections.emptyMap();
        }
        return JsonUtils.parseObject(JsonUtils.toJson(current.getTracing()), Map.class);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(String body, String errorMessage) {
        if (body == null) {
            Logger.warning(TAG, "fetch config failed: %s", errorMessage);
            return;
        }
        RemoteConfig fetched;
        try {
            fetched = JsonUtils.parseObject(body, RemoteConfig.class);
        } catch (JsonException e) {
            Logger.warning(TAG, "config is not valid: %s", e.getMessage());
            return;
        }
        if (fetched == null) {
            return;
        }
        Logger.debug(TAG, "config fetched: %s", body);
        remoteConfig = fetched;
        config.setRemoteConfig(fetched);
        config.setRemoteSettings(fetched.getSettings());
        Listener current = listener;
        if (current != null) {
            current.onConfigChanged(fetched);
        }
    }
}
