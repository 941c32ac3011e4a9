/*
 * Keeps a snapshot of the device's connection type and subtype and publishes it to
 * NetworkStateHolder. getInstance creates one process-wide instance on first use. That instance
 * builds a snapshot in its constructor and again on every availability, capability or loss
 * callback, and each time it replaces both the static networkData field and the holder's copy.
 * buildNetworkData reads the active network from ConnectivityManager; for mobile connections it
 * refines the type through TelephonyManager and mapNetworkSubtype. A snapshot is null when the
 * service, the permission or an active network is missing, and that null is published like any
 * other value.
 */
package com.tordenix.rum.android.sdk.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.network.NetworkStateHolder;
import com.tordenix.rum.android.sdk.utils.PermissionUtils;
import com.tordenix.rum.core.model.network.NetworkData;
import json.JsonUtils;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public static volatile NetworkMonitor instance;
    public static final String TAG = "NetworkMonitor";

    public final Context context;

    /**
     * Static and overwritten by every callback. getNetworkData does not read this field; it reads
     * the holder's copy instead.
     */
    public static NetworkData networkData;

    public NetworkMonitor(Context context) {
        this.context = context;
        networkData = buildNetworkData();
        NetworkStateHolder.setNetworkData(networkData);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context argument and return the first instance.
     */
    public synchronized static NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
        return instance;
    }

    /**
     * Returns null when there is no ConnectivityManager, no ACCESS_NETWORK_STATE permission or no
     * active network, so readers of the holder must accept a null snapshot. Any exception thrown
     * while reading is logged and swallowed, and the partly filled object is still returned.
     */
    public NetworkData buildNetworkData() {
        NetworkData networkData = new NetworkData();
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            Logger.warning(TAG, "ConnectivityManager is null and cannot check network status");
            return null;
        }

        boolean hasPermission = PermissionUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE");
        if (!hasPermission) {
            Logger.warning(TAG, "No permission (ACCESS_NETWORK_STATE) to check network status.");
            return null;
        }

        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                Logger.warning(TAG, "Network is null and cannot check network status");
                return null;
            }
            // Sets the coarse type first. A mobile connection starts as "4g" and may be refined by
            // the telephony lookup below.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    networkData.setConnectionType("wifi");
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    networkData.setConnectionType("4g");
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    networkData.setConnectionType("ethernetid");
                default:
                    break;
            }
            // On API 29 and up the type comes from getDataNetworkType; on API 23 to 28 it comes
            // from the older getNetworkType. For example, LTE maps to "4g" and NR to "5g". If the
            // active network lacks the cellular transport, or a telephony call throws into the
            // catch below, the coarse value stays.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            int networkType = tm.getDataNetworkType();
                            networkData.setConnectionType(mapNetworkSubtype(networkType));
                        }
                    }
                }
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            int networkType = tm.getNetworkType();
                            networkData.setConnectionType(mapNetworkSubtype(networkType));
                        }
                    }
                }
            }
            // The raw subtype name from NetworkInfo is stored separately from the mapped type, so
            // the snapshot keeps both.
            networkData.setConnectionSubtype(info.getSubtypeName());
        } catch (Throwable e) {
            Logger.warning(TAG, "Failed get network info, %s", e.getMessage());
        }

        return networkData;
    }

    /**
     * Any code not listed here, such as an unknown type, falls to the default and reports "4g".
     */
    public final String mapNetworkSubtype(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2g";

            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g other";

            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";

            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "4g";
        }
    }


    /**
     * Each callback ignores its Network argument and rebuilds from whatever network is active at
     * that moment. That may not be the network the event is about.
     */
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        networkData = buildNetworkData();
        NetworkStateHolder.setNetworkData(networkData);
        Logger.debug(TAG, "network onAvailable: " + JsonUtils.toJson(networkData));
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        networkData = buildNetworkData();
        NetworkStateHolder.setNetworkData(networkData);
        Logger.debug(TAG, "network onCapabilitiesChanged: " + JsonUtils.toJson(networkData));
    }

    /**
     * When no other network is active after the loss, there is no active NetworkInfo, so the
     * published snapshot becomes null.
     */
    @Override
    public void onLost(Network network) {
        super.onLost(network);
        networkData = buildNetworkData();
        NetworkStateHolder.setNetworkData(networkData);
        Logger.debug(TAG, "network onLost: " + JsonUtils.toJson(networkData));
    }

    public String getNetworkType(int type) {
        return mapNetworkSubtype(type);
    }

    /**
     * The latest snapshot published to NetworkStateHolder.
     */
    public static NetworkData getNetworkData() {
        return NetworkStateHolder.getNetworkData();
    }

    /**
     * Logs when the service is absent but still returns null, leaving the null check to the
     * caller.
     */
    public static ConnectivityManager getConnectivityManager(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Logger.warning(TAG, "ConnectivityManager is null and cannot check network status");
        }
        return cm;
    }
}
