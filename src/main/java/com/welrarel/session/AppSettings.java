package com.welrarel.session;

import android.preference.PreferenceManager;

import com.welrarel.config.DialerApplication;
import com.welrarel.sip.AccountInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings the service, the audio engine and the tunnels read: the account and audio
 * options the settings screens push in, the tunnel values the last sign-in answer gave, and the
 * sign-in server's address, which is a stored preference.
 */
public class AppSettings {
    /** The preference holding the sign-in server's address, host:port. */
    public static final String AUTH_SERVER_KEY = "auth_server_address";
    /** This machine, where the operator stand-in runs. */
    public static final String DEFAULT_AUTH_SERVER = "127.0.0.1:8086";

    private static final AppSettings instance = new AppSettings();

    private volatile String operatorCode = "";
    private volatile String userName = "";
    private volatile String password = "";
    private volatile String phoneNumber = "";
    private volatile boolean authDomainResolve = false;
    private volatile boolean silentMode = true;
    private volatile int micGain = 1;
    private volatile String appMode = "";
    private volatile boolean autoGain = false;
    private volatile boolean noiseSuppression = false;
    private volatile String echoCancel = "0";
    private volatile boolean bandwidthEnabled = false;
    private volatile String bandwidth = "0";
    private volatile boolean waitingTone = false;
    private volatile Map<String, String> answer = new HashMap<String, String>();
    private int tcpPortIndex = 0;

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * The account as it is now. The last argument is the sign-in server's port.
     */
    public AccountInfo buildSettingsSnapshot() {
        String server = getAuthServer();
        return new AccountInfo(this.operatorCode, this.userName, this.password, this.phoneNumber,
                server.substring(server.lastIndexOf(':') + 1));
    }

    public String getAuthServer() {
        return PreferenceManager.getDefaultSharedPreferences(DialerApplication.getAppContext())
                .getString(AUTH_SERVER_KEY, DEFAULT_AUTH_SERVER);
    }

    /** Keeps the values of a sign-in answer that succeeded. */
    public void setAnswer(Map<String, String> answer) {
        this.answer = answer;
    }

    private int number(String key, int fallback) {
        try {
            return Integer.parseInt(this.answer.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String text(String key) {
        String value = this.answer.get(key);
        return value == null ? "" : value;
    }

    public String getOperatorCode() {
        return this.operatorCode;
    }

    public void setOperatorCode(String code) {
        this.operatorCode = code;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneNumber(String number) {
        this.phoneNumber = number;
    }

    public void setAuthDomainResolve(boolean value) {
        this.authDomainResolve = value;
    }

    /** Silent mode (silence suppression). */
    public void setSilentMode(boolean value) {
        this.silentMode = value;
    }

    public boolean isVadEnabled() {
        return this.silentMode;
    }

    /** Mic gain. */
    public void setMicGain(int value) {
        this.micGain = value;
    }

    public int getMicGain() {
        return this.micGain;
    }

    public float getAmplifyVoice() {
        return 1.0f;
    }

    /** Audio mode: "1" call, "2" communication. */
    public void setAppMode(String mode) {
        this.appMode = mode;
    }

    public String getAppMode() {
        return this.appMode;
    }

    /** Automatic gain control. */
    public void setAutoGain(boolean value) {
        this.autoGain = value;
    }

    public boolean isAutoGain() {
        return this.autoGain;
    }

    /** Noise suppression. */
    public void setNoiseSuppression(boolean value) {
        this.noiseSuppression = value;
    }

    public boolean isNoiseSuppression() {
        return this.noiseSuppression;
    }

    /** Echo cancel: "0" none, "1" software, "2" the platform's. */
    public void setEchoCancel(String value) {
        this.echoCancel = value == null ? "0" : value;
    }

    public String getEchoCancel() {
        return this.echoCancel;
    }

    /** Bandwidth limit on or off. */
    public void setBandwidthEnabled(boolean value) {
        this.bandwidthEnabled = value;
    }

    public void setBandwidth(String option) {
        this.bandwidth = option;
    }

    /** Waiting tone. */
    public void setWaitingTone(boolean value) {
        this.waitingTone = value;
    }

    /** The tunnel variant inside the transport class. */
    public int getProtocolForNetwork() {
        return number("net_protocol", 0);
    }

    public String getProxyServerKey() {
        return text("proxy_key");
    }

    /** The proxy's UDP port. */
    public int getUdpPort() {
        return number("udp_port", 0);
    }

    public String getUdpHeaderFixed3() {
        return text("udp_header3");
    }

    public int getTcpMaxSocket() {
        return Math.max(1, number("tcp_max_socket", 1));
    }

    public int getTcpSwitchCount() {
        return number("tcp_switch_count", 0);
    }

    /** The proxy's TCP ports in turn, one for each socket opened. */
    public synchronized int pickTcpPort() {
        String[] list = text("tcp_ports").split(",");
        return Integer.parseInt(list[this.tcpPortIndex++ % list.length].trim());
    }

    public int getMaxTlsSocket() {
        return Math.max(1, number("tls_max_socket", 1));
    }

    public int getMaxTlsPacketPerSocket() {
        return number("tls_packets_per_socket", 0);
    }

    public int getTlsPort() {
        return number("tls_port", 0);
    }

    /** SHA-256 (hex) of the certificate the proxy's TLS port shows. */
    public String getTlsPin() {
        return text("tls_pin");
    }

    public String getProxyHost() {
        return text("host");
    }

    /** The proxy's port for SocketPool datagrams. */
    public int getPoolPort() {
        return number("pool_port", 0);
    }
}
