/*
 * Opens a TCP socket to a host and port, waiting at most timeout milliseconds for the connect;
 * zero waits without limit.
 */
package com.welmevia.wecucore.classes;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpIpReader {
    public static Socket getConnection(String host, int port, int timeout) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return socket;
        } catch (IOException e) {
            // A failed connect, such as a refused port or a timeout, closes the socket and returns
            // null, so callers must check for null.
            socket.close();
            return null;
        }
    }
}
