/*
 * Stand-in for the operator's servers, started on this machine (127.0.0.1, ephemeral ports):
 * its sign-in server (HTTP, below), its tunnel proxy (TunnelProxy) and its SIP softswitch
 * (SipSwitch). The app finds the sign-in server through its setting
 * AppSettings.AUTH_SERVER_KEY ("auth_server_address" = "127.0.0.1:<getAuthPort()>").
 *
 * Sign-in: POST /auth with the form fields req and op. req is "<random>@<hex>", the hex being
 * "user=<name>" encrypted as the app does (AES/CBC/PKCS5Padding, the 16-byte IV first, the key
 * built into both); op is the operator code, which must be this one or empty. The answer body is
 * the hex of key=value lines encrypted the same way: status=0 and the connection settings for a
 * known user; status=1 (unknown account), 2 (unknown operator) or 3 (a request it can't read)
 * with a message otherwise. The password is not checked here: the SIP registrar checks it.
 * setTransport(protocol, variant) picks the transport class (0 UDP, 1 TCP, 2 TLS) and the
 * variant inside it (net_protocol) that the answers name.
 */
package com.welrarel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welrarel.session.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OperatorServer {
    private static final byte[] KEY = "w3lr4r3l-s1gn-1n".getBytes(StandardCharsets.UTF_8);
    private static final String PROXY_KEY = "operator-tunnel";
    // The port the switch is addressed by; it is reached only through the proxy.
    private static final int SIP_PORT = 5060;

    private final String operatorCode;
    private final Map<String, SipSwitch.Account> accounts = new ConcurrentHashMap<String, SipSwitch.Account>();
    private final SipSwitch sipSwitch = new SipSwitch(accounts);
    private final TunnelProxy proxy = new TunnelProxy(sipSwitch, PROXY_KEY);
    private HttpServer http;
    private volatile int protocol = 0;
    private volatile int variant = 0;
    private final AtomicInteger signIns = new AtomicInteger();

    public OperatorServer(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public void addAccount(String user, String password, String providerNumber, String balance) {
        SipSwitch.Account account = new SipSwitch.Account();
        account.user = user;
        account.password = password;
        account.provider = providerNumber;
        account.balance = balance;
        this.accounts.put(user, account);
    }

    public void start() throws Exception {
        start(0);
    }

    /** Opens the sign-in server on authPort (0: any free port) and the rest on free ports. */
    public void start(int authPort) throws Exception {
        this.proxy.start();
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), authPort), 0);
        this.http.createContext("/auth", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                signIns.incrementAndGet();
                byte[] body = encrypt(answer(readForm(exchange.getRequestBody()))).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        this.http.start();
    }

    public int getAuthPort() {
        return this.http.getAddress().getPort();
    }

    /** The sign-in requests taken, pushed or direct. */
    public int getSignIns() {
        return this.signIns.get();
    }

    public SipSwitch getSwitch() {
        return this.sipSwitch;
    }

    public void setTransport(int protocol, int variant) {
        this.protocol = protocol;
        this.variant = variant;
        this.proxy.setProtocol(protocol);
    }

    public void stop() {
        if (this.http != null) {
            this.http.stop(0);
        }
        this.proxy.stop();
    }

    private String answer(Map<String, String> form) {
        String user;
        try {
            String request = decrypt(form.get("req").substring(form.get("req").indexOf('@') + 1));
            user = request.startsWith("user=") ? request.substring(5).trim() : "";
        } catch (Exception e) {
            return "status=3\nmessage=request not understood";
        }
        String op = form.get("op");
        if (op != null && !op.isEmpty() && !op.equals(this.operatorCode)) {
            return "status=2\nmessage=unknown operator " + op;
        }
        SipSwitch.Account account = this.accounts.get(user);
        if (account == null) {
            return "status=1\nmessage=unknown account " + user;
        }
        return "status=0\n"
                + "user=" + account.user + "\n"
                + "provider=" + account.provider + "\n"
                + "sip_host=127.0.0.1\n"
                + "sip_port=" + SIP_PORT + "\n"
                + "host=127.0.0.1\n"
                + "transport=" + this.protocol + "\n"
                + "net_protocol=" + this.variant + "\n"
                + "session_id=" + (1 + new SecureRandom().nextInt(65535)) + "\n"
                + "client_port=" + this.proxy.getXorPort() + "\n"
                + "port_count=1\n"
                + "mtu=1400\n"
                + "proxy_key=" + PROXY_KEY + "\n"
                + "udp_port=" + this.proxy.getUdpPort() + "\n"
                + "tcp_ports=" + this.proxy.getTcpPort() + "\n"
                + "tcp_max_socket=2\n"
                + "tcp_switch_count=10\n"
                + "tls_port=" + this.proxy.getTlsPort() + "\n"
                // Variant 5 sends SIP on the one TLS socket the app opens for it.
                + "tls_max_socket=" + (this.variant == 5 ? 1 : 2) + "\n"
                + "tls_packets_per_socket=10\n"
                + "tls_pin=" + this.proxy.getPin() + "\n"
                + "pool_port=" + this.proxy.getPoolPort() + "\n"
                + "udp_header3=0102030405060708\n";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : data.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : iv) {
                hex.append(String.format("%02x", b));
            }
            for (byte b : body) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * Runs the stand-in until the process is stopped. Arguments: operator code, user, password;
     * the account's provider number is 1000 and its balance 10.00. It listens where the app's
     * sign-in address setting points by default, and prints that value.
     */
    public static void main(String[] args) throws Exception {
        OperatorServer server = new OperatorServer(args[0]);
        server.addAccount(args[1], args[2], "1000", "10.00");
        server.start(Integer.parseInt(AppSettings.DEFAULT_AUTH_SERVER.split(":")[1]));
        System.out.println(AppSettings.AUTH_SERVER_KEY + "=127.0.0.1:" + server.getAuthPort());
        Thread.currentThread().join();
    }
}
