/*
 * Hooks the SDK's network-state tracking into the capture-service lifecycle. The constructor gets
 * the shared NetworkMonitor singleton and the system ConnectivityManager from the SDK context.
 * install registers that monitor for Wi-Fi or cellular networks, and uninstall unregisters it. The
 * monitor rebuilds and publishes the network snapshot on its own callbacks, so this class handles
 * only registration.
 */
package com.tordenix.rum.android.sdk.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.config.ConfigChangeEvent;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OTelManager;

public class NetStateCapture extends CaptureService {

    public final Context context;

    /**
     * This is the same singleton object that install fetches and registers, which is why uninstall
     * can unregister it by reference.
     */
    public final NetworkMonitor networkCallback;
    public final ConnectivityManager connectivityManager;

    public static final String SERVICE_NAME = "CaptureNetStateService";

    public NetStateCapture(SdkContext sdkContext, OTelManager oTelManager) {
        super(sdkContext, oTelManager);
        this.context = sdkContext.getContext();
        networkCallback = NetworkMonitor.getInstance(this.context);
        connectivityManager = NetworkMonitor.getConnectivityManager(this.context);
    }

    @Override
    public void install(ConfigChangeEvent event) {
        Logger.verbose(SERVICE_NAME, "start install");
        // 监听网络状态变化
        NetworkMonitor netMonitor = NetworkMonitor.getInstance(this.context);

        // When the system service is missing, nothing is registered, and the monitor keeps only
        // the snapshot it built in its constructor.
        if (connectivityManager != null) {
            // A request listing two transport types matches networks that have either one, so the
            // callback fires for both Wi-Fi and cellular changes.
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            connectivityManager.registerNetworkCallback(req, netMonitor);
        }
        Logger.verbose(SERVICE_NAME, "end install");
    }

    @Override
    public void uninstall(ConfigChangeEvent event) {
        Logger.verbose(SERVICE_NAME, "start uninstall");
        connectivityManager.unregisterNetworkCallback(networkCallback);
        Logger.verbose(SERVICE_NAME, "end uninstall");
    }

    @Override
    public String getCategory() {
        // Category and service name return the same string; SERVICE_NAME is used only as the log
        // tag.
        return "statechange";
    }

    @Override
    public String getServiceName() {
        return "statechange";
    }

    public static NetStateCapture create(SdkContext sdkContext, OTelManager oTelManager) {
        return new NetStateCapture(sdkContext, oTelManager);
    }
}
