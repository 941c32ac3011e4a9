package com.tordenix.rum.android.sdk.propagation;

import java.util.List;

/**
 * Whether requests to a url carry trace headers, and which propagators write them.
 */
public class PropagationConfig {
    public final boolean enabled;
    public final List<String> propagators;

    public PropagationConfig(boolean enabled, List<String> propagators) {
        this.enabled = enabled;
        this.propagators = propagators;
    }
}
