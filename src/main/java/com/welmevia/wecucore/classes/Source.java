/*
 * Describes how a camera is reached: a connection type plus an address and port, all kept in
 * public mutable fields.
 */
package com.welmevia.wecucore.classes;

public class Source {
    public enum ConnectionType {
        RawTcpIp,
        RawDevice
    }

    public ConnectionType connectionType;
    public String address;
    public int port;

    public Source(ConnectionType connectionType, String address, int port) {
        this.connectionType = connectionType;
        this.address = address;
        this.port = port;
    }
}
