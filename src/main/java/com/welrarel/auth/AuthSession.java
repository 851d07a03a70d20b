package com.welrarel.auth;

import android.content.Context;

import com.welrarel.error.StatusCodeException;
import com.welrarel.listener.ConnectionListener;
import com.welrarel.listener.SessionListener;
import com.welrarel.net.CustomSslSocketFactory;
import com.welrarel.net.PacketTunnel;
import com.welrarel.net.TcpTransport;
import com.welrarel.net.TunnelSession;
import com.welrarel.net.TurnTransport;
import com.welrarel.net.UdpTransport;
import com.welrarel.network.Logger;
import com.welrarel.network.TunnelUtils;
import com.welrarel.session.AppSettings;
import com.welrarel.session.ConfigPair;
import com.welrarel.session.ConnParams;
import com.welrarel.sip.CallSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs in with the operator and builds the tunnel the sign-in answer names.
 *
 * Request: "user=<name>" encrypted and hex; SipService sends it as the title of a pushed request,
 * authenticate() posts it itself: HTTP POST to http://<AppSettings.getAuthServer()>/auth with the
 * form fields req (randomHash of the request) and op (the operator code). The answer, pushed or
 * direct, is hex of key=value lines encrypted the same way. The cipher is AES/CBC/PKCS5Padding
 * with a key built in here and in the operator's server, the 16-byte IV leading the data.
 */
public class AuthSession {
    private static final byte[] KEY = "w3lr4r3l-s1gn-1n".getBytes(StandardCharsets.UTF_8);

    private final Context context;
    private volatile ConnectionListener listener;

    public AuthSession(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The sign-in request, encrypted and hex; no I/O.
     */
    public String encryptRequest() {
        String request = "user=" + AppSettings.getInstance().buildSettingsSnapshot().getUserName();
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(request.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return TunnelUtils.toHex(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String decryptToString(byte[] data) throws StatusCodeException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new StatusCodeException(AuthErrors.BAD_REPLY);
        }
    }

    /**
     * The direct sign-in, on the caller's (worker) thread. It ends in onReady, in onSignInError with the
     * refusal's text, or in STATE_NETWORK_ERROR when the server can't be reached. There is one
     * sign-in server, so the argument picks nothing.
     */
    public void authenticate(boolean primary) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://" + AppSettings.getInstance().getAuthServer() + "/auth").openConnection();
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(("req=" + URLEncoder.encode(TunnelUtils.randomHash(encryptRequest()), "UTF-8")
                    + "&op=" + URLEncoder.encode(AppSettings.getInstance().getOperatorCode(), "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
            out.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String answer = in.readLine();
            in.close();
            AuthInfo.getInstance().setResponse(decryptToString(TunnelUtils.hexToBytes(answer.trim())));
            ConnectionListener current = this.listener;
            if (current != null) {
                current.onReady();
            }
        } catch (StatusCodeException e) {
            ConnectionListener current = this.listener;
            if (current != null) {
                current.onSignInError(AuthErrors.messageOf(e.getCode()));
            }
        } catch (IOException e) {
            Logger.log("sign-in: " + e);
            ConnectionListener current = this.listener;
            if (current instanceof SessionListener) {
                ((SessionListener) current).onStateChanged(CallSession.CallState.STATE_NETWORK_ERROR, 0);
            }
        }
    }

    /** The last sign-in answer as connection settings; null before one succeeded. */
    public ConfigPair getConnection() {
        Map<String, String> values = AuthInfo.getInstance().getValues();
        return values.isEmpty() ? null : new ConfigPair(values);
    }

    /**
     * Builds the transport the sign-in answer picks (0 UDP, 1 TCP, 2 TLS) and hands it to the
     * session's tunnel, which shuts down the one it had.
     */
    public synchronized void connect(CallSession session) {
        ConfigPair pair = getConnection();
        TunnelSession tunnel = session.getController().getTunnel();
        if (pair == null || tunnel == null) {
            return;
        }
        ConnParams proxy = pair.getPortParams();
        PacketTunnel transport;
        try {
            if (proxy.getProtocol() == 1) {
                transport = new TcpTransport(tunnel, pair.getMtu(), pair.getSessionId(), pair.getClientPort(),
                        pair.getPortCount(), proxy.getHost(), null);
            } else if (proxy.getProtocol() == 2) {
                transport = new TurnTransport(tunnel, pair.getMtu(), pair.getSessionId(), pair.getClientPort(),
                        pair.getPortCount(), proxy.getHost(),
                        new CustomSslSocketFactory().createSocket(proxy.getHost(), AppSettings.getInstance().getTlsPort()));
            } else {
                transport = new UdpTransport(this.context, tunnel, pair.getMtu(), pair.getSessionId(),
                        pair.getClientPort(), pair.getPortCount(), proxy.getHost(), new DatagramSocket());
            }
            tunnel.setTransport(transport);
        } catch (IOException e) {
            Logger.log("tunnel: " + e);
        }
    }

    /** Nothing keeps the sign-in alive: an answer holds until the next sign-in. */
    public void stopKeepAlive() {
    }

    /** As stopKeepAlive: connect() has already rebuilt the tunnel after a network change. */
    public void refreshKeepAlive() {
    }

    /**
     * The tunnel belongs to the session once connect() handed it over: the session's teardown
     * closes it after its un-REGISTER has gone out, so nothing is left here to close.
     */
    public void shutdown() {
    }

    public void detachListener() {
        this.listener = null;
    }
}
