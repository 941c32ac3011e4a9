package com.tordenix.rum.core.model.network;

/**
 * One snapshot of the active network: its type ("wifi", "4g", ..), its subtype name and the
 * device's local address.
 */
public class NetworkData {
    private String connectionType;
    private String connectionSubtype;
    private String localAddress;

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getConnectionSubtype() {
        return connectionSubtype;
    }

    public void setConnectionSubtype(String connectionSubtype) {
        this.connectionSubtype = connectionSubtype;
    }

    public String getLocalAddress() {
        return localAddress;
    }
}
