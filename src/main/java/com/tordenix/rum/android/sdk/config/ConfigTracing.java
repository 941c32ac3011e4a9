package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * The tracing part of the remote config.
 */
public class ConfigTracing {
    public List<ConfigHost> hosts;

    public List<ConfigHost> getHosts() {
        return hosts;
    }
}
