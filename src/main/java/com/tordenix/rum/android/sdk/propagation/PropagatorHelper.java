package com.tordenix.rum.android.sdk.propagation;

import com.tordenix.rum.android.sdk.config.ConfigHost;
import com.tordenix.rum.android.sdk.config.ConfigTracing;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.remote.RemoteConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Ignores the SDK's own endpoint and enables propagation for the tracing hosts of the remote
 * config. The remote config is read on every call, so hosts that arrive later take effect at once.
 */
public class PropagatorHelper implements ResourceUrlHandler {
    public static final String TAG = "PropagatorHelper";
    public static final String TRACE_CONTEXT = "tracecontext";
    public static final String SW8 = "sw8";

    public final SdkContext sdkContext;

    public PropagatorHelper(SdkContext sdkContext) {
        this.sdkContext = sdkContext != null ? sdkContext : SdkContext.getInstance();
    }

    /**
     * True only for the SDK's endpoint. An endpoint with a port matches host and port, one without
     * a port matches the host alone.
     */
    @Override
    public boolean isIgnored(String url) {
        String endpoint = sdkContext.getEndpoint();
        if (url == null || endpoint == null || endpoint.trim().isEmpty()) {
            return false;
        }
        HostPort target = HostPort.fromUrl(url);
        return target != null && target.matches(HostPort.fromAuthority(endpoint));
    }

    /**
     * Enabled with the host's propagator types when the url's host is one of the tracing hosts;
     * disabled with an empty list otherwise, and when there is no remote config or no tracing.
     */
    @Override
    public PropagationConfig getPropagationConfig(String url) {
        RemoteConfig remoteConfig = sdkContext.remoteConfig;
        ConfigTracing tracing = remoteConfig == null ? null : remoteConfig.getTracing();
        List<ConfigHost> hosts = tracing == null ? null : tracing.getHosts();
        if (url == null || hosts == null || hosts.isEmpty()) {
            return disabled();
        }
        HostPort target = HostPort.fromUrl(url);
        if (target == null) {
            return disabled();
        }
        for (ConfigHost configHost : hosts) {
            if (configHost == null || configHost.getHost() == null || configHost.getHost().trim().isEmpty()) {
                continue;
            }
            if (target.matches(HostPort.fromAuthority(configHost.getHost()))) {
                Logger.verbose(TAG, "%s, propagate by host %s", url, configHost.getHost());
                return new PropagationConfig(true, toPropagatorTypes(configHost.getPropagatorTypes()));
            }
        }
        return disabled();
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
            if (type == null) {
                continue;
            }
            String name = type.trim().toLowerCase(Locale.ROOT);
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

    private static PropagationConfig disabled() {
        return new PropagationConfig(false, Collections.<String>emptyList());
    }

    /**
     * A lower-case host and a port, -1 when none is given.
     */
    static final class HostPort {
        final String host;
        final int port;

        HostPort(String host, int port) {
            this.host = host.toLowerCase(Locale.ROOT);
            this.port = port;
        }

        /**
         * A url without a port gets the default port of http or https.
         */
        static HostPort fromUrl(String url) {
            String scheme = null;
            String authority = url.trim();
            int schemeEnd = authority.indexOf("://");
            if (schemeEnd >= 0) {
                scheme = authority.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
                authority = authority.substring(schemeEnd + 3);
            }
            try {
                URI uri = new URI((scheme == null ? "http" : scheme) + "://" + authority);
                if (uri.getHost() != null) {
                    return withDefaultPort(new HostPort(uri.getHost(), uri.getPort()), scheme);
                }
            } catch (Exception e) {
                Logger.verbose(TAG, "parse url failed, fall back to plain split. err: %s", e.getMessage());
            }
            HostPort hostPort = fromAuthority(authority);
            return hostPort == null ? null : withDefaultPort(hostPort, scheme);
        }

        /**
         * Parses "host", "host:port" or a url, ignoring any user info, path, query or fragment.
         */
        static HostPort fromAuthority(String text) {
            String authority = text.trim();
            int schemeEnd = authority.indexOf("://");
            if (schemeEnd >= 0) {
                authority = authority.substring(schemeEnd + 3);
            }
            for (char end : new char[] {'/', '?', '#'}) {
                int index = authority.indexOf(end);
                if (index >= 0) {
                    authority = authority.substring(0, index);
                }
            }
            int at = authority.lastIndexOf('@');
            if (at >= 0) {
                authority = authority.substring(at + 1);
            }
            String host = authority;
            int port = -1;
            int colon = authority.lastIndexOf(':');
            // A colon inside brackets belongs to an IPv6 address, not to a port.
            if (colon >= 0 && colon > authority.lastIndexOf(']')) {
                host = authority.substring(0, colon);
                try {
                    port = Integer.parseInt(authority.substring(colon + 1));
                } catch (NumberFormatException e) {
                    port = -1;
                }
            }
            if (host.isEmpty()) {
                return null;
            }
            return new HostPort(host, port);
        }

        static HostPort withDefaultPort(HostPort hostPort, String scheme) {
            if (hostPort.port != -1 || scheme == null) {
                return hostPort;
            }
            if ("https".equals(scheme) || "wss".equals(scheme)) {
                return new HostPort(hostPort.host, 443);
            }
            if ("http".equals(scheme) || "ws".equals(scheme)) {
                return new HostPort(hostPort.host, 80);
            }
            return hostPort;
        }

        /**
         * Hosts must be equal; ports only when the other side names one.
         */
        boolean matches(HostPort other) {
            if (other == null || !host.equals(other.host)) {
                return false;
            }
            return other.port == -1 || other.port == port;
        }
    }
}
