package com.welrarel.session;

import java.util.Map;

/**
 * What a sign-in answer says about the connection: the SIP registrar (getConnParams) and the
 * tunnel proxy with its transport (getPortParams), plus the tunnel's parameters.
 */
public class ConfigPair {
    private final ConnParams connParams;
    private final ConnParams portParams;
    private final int mtu;
    private final int sessionId;
    private final int clientPort;
    private final int portCount;

    public ConfigPair(Map<String, String> answer) {
        this.connParams = new ConnParams(answer.get("sip_host"), number(answer, "sip_port"), 0);
        this.portParams = new ConnParams(answer.get("host"), number(answer, "udp_port"), number(answer, "transport"));
        this.mtu = number(answer, "mtu");
        this.sessionId = number(answer, "session_id");
        this.clientPort = number(answer, "client_port");
        this.portCount = number(answer, "port_count");
    }

    private static int number(Map<String, String> answer, String key) {
        try {
            return Integer.parseInt(answer.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public ConnParams getConnParams() {
        return this.connParams;
    }

    public ConnParams getPortParams() {
        return this.portParams;
    }

    public int getMtu() {
        return this.mtu;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public int getClientPort() {
        return this.clientPort;
    }

    public int getPortCount() {
        return this.portCount;
    }
}
