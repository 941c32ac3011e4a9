package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.netstate.NetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import stub.collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class NetStateTest {

    @Test
    public void eventsCarryTheActiveNetworkOnlyWithThePermission() throws Exception {
        Application app = RumTestSupport.appStart();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        try (CollectorServer server = RumTestSupport.startCollector()) {
            AlibabaCloudRum.start(app, server.endpoint(), "netApp");
            ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
            RumTestSupport.await(() -> !connectivity.getNetworkCallbacks().isEmpty());

            Network wifi = setActive(app, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
            connectivity.getNetworkCallbacks().forEach(c -> c.onAvailable(wifi));
            AlibabaCloudRum.setCustomEvent("n1", "onWifi", "net", "1", null);

            shadowOf(app.getSystemService(TelephonyManager.class)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
            Network cell = setActive(app, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
            connectivity.getNetworkCallbacks().forEach(c -> c.onAvailable(cell));
            AlibabaCloudRum.setCustomEvent("n2", "onCell", "net", "2", null);

            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            connectivity.getNetworkCallbacks().forEach(c -> c.onCapabilitiesChanged(cell, null));
            AlibabaCloudRum.setCustomEvent("n3", "noPermission", "net", "3", null);

            assertEquals("wifi", netModel(server, "onWifi"));
            assertEquals("5g", netModel(server, "onCell"));
            assertFalse(((Map<?, ?>) RumTestSupport.awaitEvent(server, e -> "noPermission".equals(e.get("name"))).get("net")).containsKey("model"));
        }
    }

    @Test
    public void mobileNetworkTypesMapToTheirGeneration() {
        NetworkMonitor monitor = new NetworkMonitor(RuntimeEnvironment.getApplication());
        assertEquals("2g", monitor.mapNetworkSubtype(TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("3g other", monitor.mapNetworkSubtype(TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals("4g", monitor.mapNetworkSubtype(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("4g", monitor.mapNetworkSubtype(TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals("5g", monitor.mapNetworkSubtype(TelephonyManager.NETWORK_TYPE_NR));
    }

    private static Network setActive(Application app, int type, int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        return network;
    }

    private static Object netModel(CollectorServer server, String name) throws InterruptedException {
        Map<String, Object> event = RumTestSupport.awaitEvent(server, e -> name.equals(e.get("name")));
        return ((Map<?, ?>) event.get("net")).get("model");
    }
}
