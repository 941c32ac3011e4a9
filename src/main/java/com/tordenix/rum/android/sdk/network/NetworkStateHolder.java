package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.core.model.network.NetworkData;

/**
 * The latest network snapshot that NetworkMonitor published; null when none is known.
 */
public final class NetworkStateHolder {
    private static volatile NetworkData networkData;

    private NetworkStateHolder() {
    }

    public static NetworkData getNetworkData() {
        return networkData;
    }

    public static void setNetworkData(NetworkData data) {
        networkData = data;
    }
}
