/*
 * Builds three capture services, in a fixed order, and switches each one according to the remote
 * config. It does this once at start with the config already in SdkContext, then again each time
 * CoreManager reports a new one. stop disables all of them and blocks any later config from
 * turning them back on. Applying a config and stopping are synchronized on this object, so they
 * cannot interleave.
 */
package com.tordenix.rum.android.sdk.monitor;

import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config.ConfigChangeEvent;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.core.CoreManager;
import com.tordenix.rum.android.sdk.fragment.CaptureFragmentService;
import com.tordenix.rum.android.sdk.netstate.NetStateCapture;
import com.tordenix.rum.android.sdk.okhttp.OkHttpCaptureService;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.android.sdk.remote.RemoteConfig;
import com.tordenix.rum.android.sdk.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the capture services and turns each on or off as the remote config says: a service is
 * on while the config holds an event of its service name with a value above 0.
 */
public class RumMonitor implements CoreManager.Listener {
    /**
     * Set by each constructor call, so it points to the most recently built monitor.
     */
    public static RumMonitor instance;
    public final SdkContext context;
    public final OTelManager oTelManager;
    public final List<CaptureService> services = new ArrayList<>();
    private boolean stopped;

    public RumMonitor(SdkContext context, OTelManager oTelManager) {
        this.context = context;
        this.oTelManager = oTelManager;
        // Services are switched in this list order each time a config is applied.
        services.add(OkHttpCaptureService.create(context, oTelManager));
        services.add(CaptureFragmentService.create(context, oTelManager));
        services.add(NetStateCapture.create(context, oTelManager));
        instance = this;
    }

    /**
     * Starts the session with the id that start() restored, then applies the config in place.
     */
    public void start() {
        // The session id is set before apply runs, so it is in place before any service is
        // installed.
        SessionManager.initSessionId(context.getSessionId());
        apply(context.remoteConfig);
    }

    public synchronized void stop() {
        // The flag is never reset, so apply ignores every config that arrives after stop.
        stopped = true;
        for (CaptureService service : services) {
            service.setEnabled(false, null);
        }
    }

    @Override
    public void onConfigChanged(RemoteConfig config) {
        apply(config);
    }

    private synchronized void apply(RemoteConfig config) {
        if (stopped) {
            return;
        }
        for (CaptureService service : services) {
            ConfigChangeEvent match = null;
            if (config != null && config.getEvents() != null) {
                for (ConfigChangeEvent event : config.getEvents()) {
                    // The loop does not break, so the last event with the service's name wins:
                    // events [name:1, name:0] turn the service off.
                    if (service.getServiceName().equals(event.getName())) {
                        match = event;
                    }
                }
            }
            // A null config or a config without events turns every service off. A value of 0 or
            // below also turns the service off, and the matching event still goes to uninstall.
            // setEnabled skips services that are already in the requested state.
            service.setEnabled(match != null && match.getValue() > 0, match);
        }
    }
}
