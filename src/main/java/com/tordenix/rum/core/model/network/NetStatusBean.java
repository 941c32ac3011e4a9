/*
 * Holds timestamps for one network request's phases, plus its host, port and extra properties, and
 * derives phase durations from them. Each timestamp starts at -1 to mean unset, and each getter
 * returns end minus start only when both are positive and the end is later, else 0.
 */
package com.tordenix.rum.core.model.network;

import java.io.Serializable;
import java.util.HashMap;

public class NetStatusBean implements Serializable {
    private static final long serialVersionUID = -5525550931491637661L;
    public long fetchStartTime = -1L;
    public long requestStartTime = -1L;
    public long tcpStartTime = -1L;
    public long tcpEndTime = -1L;
    public long dnsStartTime = -1L;
    public long dnsEndTime = -1L;
    public long responseStartTime = -1L;
    public long responseEndTime = -1L;
    public long sslStartTime = -1L;
    public long sslEndTime = -1L;
    public String requestHost = "";
    public Integer requestPort = 80;
    /**
     * Null until a caller assigns a map.
     */
    public HashMap<String, Object> property;


    /**
     * Example: dnsStartTime 1000 and dnsEndTime 1040 give 40; if either is still -1, or the end is
     * not after the start, the result is 0.
     */
    public long getDNSTime() {
        if (this.dnsEndTime > this.dnsStartTime && this.dnsEndTime > 0 && this.dnsStartTime > 0) {
            return this.dnsEndTime - this.dnsStartTime;
        }
        return 0L;
    }

    public long getTTFB() {
        if (this.responseStartTime > this.requestStartTime && this.responseStartTime > 0 && this.requestStartTime > 0) {
            return this.responseStartTime - this.requestStartTime;
        }
        return 0L;
    }

    /**
     * Measures up to responseStartTime from dnsStartTime when DNS was recorded, else from
     * requestStartTime; with dnsStartTime -1, requestStartTime 100 and responseStartTime 250 the
     * result is 150, and it is 0 when neither start is set.
     */
    public long getFirstByteTime() {
        if (this.responseStartTime > dnsStartTime && this.responseStartTime > 0) {
            if (dnsStartTime > 0) {
                return this.responseStartTime - this.dnsStartTime;
            } else if (requestStartTime > 0) {
                return this.responseStartTime - this.requestStartTime;
            }
        }
        return 0L;
    }


    public long getWholeRequestTime() {
        if (this.responseEndTime > this.fetchStartTime && this.responseEndTime > 0 && this.fetchStartTime > 0) {
            return this.responseEndTime - this.fetchStartTime;
        }
        return 0L;
    }

    public long getTcpTime() {
        if (this.tcpEndTime > this.tcpStartTime && this.tcpEndTime > 0 && this.tcpStartTime > 0) {
            return this.tcpEndTime - this.tcpStartTime;
        }
        return 0L;
    }

    public long getSSLTime() {
        if (this.sslEndTime > this.sslStartTime && this.sslEndTime > 0 && this.sslStartTime > 0) {
            return this.sslEndTime - this.sslStartTime;
        }
        return 0L;
    }


    public long getResponseTime() {
        if (this.responseEndTime > this.responseStartTime && this.responseEndTime > 0 && this.responseStartTime > 0) {
            return this.responseEndTime - this.responseStartTime;
        }
        return 0L;
    }
}
