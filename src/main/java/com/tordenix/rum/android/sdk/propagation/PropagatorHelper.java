package com.tordenix.rum.android.sdk.propagation;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.config.ConfigHost;
import com.tordenix.rum.android.sdk.config.ConfigTracing;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.remote.RemoteConfig;
import com.tordenix.rum.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Ignores the SDK's own endpoint and enables propagation for the tracing hosts of the remote
 * config. The remote config is read on every call, so hosts that arrive later take effect at once.
 */
public class PropagatorHelper implements ResourceUrlHandler {
    public static final String TRACE_CONTEXT = "tracecontext";
    public static final String SW8 = "sw8";

    public final SdkContext sdkContext;

    public PropagatorHelper(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    /**
     * True only for the SDK's endpoint, so its uploads and config requests are not captured.
     */
    @Override
    public boolean isIgnored(String url) {
        return matches(url, sdkContext.getEndpoint());
    }

    /**
     * Enabled with the host's propagator types when the url's host is one of the tracing hosts;
     * disabled with an empty list otherwise, and when there is no remote config or no tracing.
     */
    @Override
    public PropagationConfig getPropagationConfig(String url) {
        RemoteConfig remoteConfig = sdkContext.remoteConfig;
        ConfigTracing tracing = remoteConfig == null ? null : remoteConfig.getTracing();
        if (tracing != null && tracing.getHosts() != null) {
            for (ConfigHost configHost : tracing.getHosts()) {
                if (matches(url, configHost.getHost())) {
                    return new PropagationConfig(true, toPropagatorTypes(configHost.getPropagatorTypes()));
                }
            }
        }
        return new PropagationConfig(false, Collections.<String>emptyList());
    }

    /**
     * Canonical propagator names in their given order, without duplicates: "tracecontext" or
     * "w3c" give "tracecontext", "sw8" or "skywalking" give "sw8", case-insensitively, and other
     * names are dropped. A null or empty list gives ["tracecontext"].
     */
    public List<String> toPropagatorTypes(List<String> types) {
        List<String> result = new ArrayList<>();
        if (types == null || types.isEmpty()) {
            result.add(TRACE_CONTEXT);
            return result;
        }
        for (String type : types) {
            String name = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
            String canonical = null;
            if (TRACE_CONTEXT.equals(name) || "w3c".equals(name)) {
                canonical = TRACE_CONTEXT;
            } else if (SW8.equals(name) || "skywalking".equals(name)) {
                canonical = SW8;
            }
            if (canonical != null && !result.contains(canonical)) {
                result.add(canonical);
            }
        }
        return result;
    }

    /**
     * The url's host equals the given "host" or "host:port", ignoring case, and so does its port
     * when one is given (a url without a port has the default port of its scheme).
     */
    private static boolean matches(String url, String hostAndPort) {
        if (url == null || TextUtils.isEmpty(hostAndPort)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = hostAndPort.trim();
        int port = -1;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = StringUtils.parseInt(host.substring(colon + 1), -1);
            host = host.substring(0, colon);
        }
        int urlPort = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        return host.equalsIgnoreCase(uri.getHost()) && (port == -1 || port == urlPort);
    }
}
