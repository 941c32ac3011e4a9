package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.config.ConfigChangeEvent;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * A capture feature that the remote config turns on and off by its service name.
 */
public abstract class CaptureService {
    public final SdkContext sdkContext;
    public final OTelManager oTelManager;
    public final ICapturePipeline<?> capturePipeline;
    private boolean enabled;

    public CaptureService(SdkContext sdkContext, OTelManager oTelManager) {
        this(sdkContext, oTelManager, null);
    }

    public CaptureService(SdkContext sdkContext, OTelManager oTelManager, ICapturePipeline<?> pipeline) {
        this.sdkContext = sdkContext;
        this.oTelManager = oTelManager;
        this.capturePipeline = pipeline;
    }

    public abstract String getServiceName();

    public abstract String getCategory();

    public abstract void install(ConfigChangeEvent event);

    public abstract void uninstall(ConfigChangeEvent event);

    /**
     * Installs or uninstalls the service; a service already in the asked state is left alone, so
     * nothing is registered twice.
     */
    public final synchronized void setEnabled(boolean enable, ConfigChangeEvent event) {
        if (enable == enabled) {
            return;
        }
        enabled = enable;
        Logger.debug(getServiceName(), enable ? "enable" : "disable");
        if (enable) {
            install(event);
            if (capturePipeline != null) capturePipeline.start();
        } else {
            uninstall(event);
            if (capturePipeline != null) capturePipeline.stop();
        }
    }
}
