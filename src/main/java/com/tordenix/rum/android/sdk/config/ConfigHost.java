package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * A host whose requests carry trace headers, with the propagator types it takes.
 */
public class ConfigHost {
    public String host;
    public List<String> propagatorTypes;

    public String getHost() {
        return host;
    }

    public List<String> getPropagatorTypes() {
        return propagatorTypes;
    }
}
