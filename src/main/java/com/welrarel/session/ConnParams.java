package com.welrarel.session;

/**
 * An address from the sign-in answer, with the transport used to reach it.
 */
public class ConnParams {
    private final String host;
    private final int port;
    private final int protocol;

    public ConnParams(String host, int port, int protocol) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    /** 0 UdpTransport, 1 TcpTransport, 2 TurnTransport (TLS). */
    public int getProtocol() {
        return this.protocol;
    }
}
