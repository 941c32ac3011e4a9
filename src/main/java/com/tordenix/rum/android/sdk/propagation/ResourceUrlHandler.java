package com.tordenix.rum.android.sdk.propagation;

/**
 * Decides per request url whether it is captured and whether trace headers are added.
 */
public interface ResourceUrlHandler {

    /**
     * Ignored urls are neither captured nor given trace headers.
     */
    boolean isIgnored(String url);

    PropagationConfig getPropagationConfig(String url);
}
