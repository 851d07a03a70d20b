/*
 * Stand-in for the operator's tunnel proxy: the far end of the app's PacketTunnel transports.
 * It undoes each framing (TunnelUtils and the transports' own), hands the SIP or RTP inside to
 * the SipSwitch, and sends what the switch answers back raw, the way the client's transport
 * reads it: a datagram, or a 2-byte big-endian length and the bytes on TCP and TLS.
 *
 * Ports, all UDP unless named, on 127.0.0.1:
 * - udp: TunnelUtils.encodePayload frames (UdpTransport; its DnsTunnel and ConnectionPool).
 * - xor: the transports' own 4-byte-header framing, unkeyed, with bytes 0 and 1 XORed with the
 *   bytes 5 and 7 from the end (TcpTransport 10, TurnTransport 5 and 6, through DnsTunnel and
 *   ConnectionPool); the sign-in answer names it client_port.
 * - pool: SocketPool datagrams, a level byte then the data: level 0 (UdpTransport 15's fixed
 *   header) is dropped; under UDP the data is encodePayload, otherwise TunnelUtils.wrapPacket.
 * - tcp: 2-byte framed encodePayload (TcpTransport).
 * - tls: 2-byte framed buildPacket (TurnTransport) over TLS with the self-signed certificate
 *   below (CN and IP 127.0.0.1, EC P-256, PKCS12, password "stand-in"); the sign-in answer
 *   carries its SHA-256 for the app to pin.
 */
package com.welrarel.stub;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TunnelProxy {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final String KEYSTORE = ""
            + "MIID/gIBAzCCA6gGCSqGSIb3DQEHAaCCA5kEggOVMIIDkTCCASgGCSqGSIb3DQEHAaCCARkEggEVMIIBETCCAQ0GCyqGSIb3"
            + "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRN5oRU9xkfd/SWvIk111mZufaOFAICJxACASAw"
            + "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEOW1CsI/lUQiyiXRgrxevysEUESsQg0U+KNqarvGyxmqFI8B1EsONy/g9Wty"
            + "TnXkEKYTjuWEGDgFxmxwfEenQ1v4wM5RWzwU6DpmTcgSVLh9cs/fkqvNyzaQthjQP01FdTJsMT4wGQYJKoZIhvcNAQkUMQwe"
            + "CgBwAHIAbwB4AHkwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzM4MzY0NTk0ODCCAmEGCSqGSIb3DQEHBqCCAlIwggJOAgEA"
            + "MIICRwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQHUiV5sp8v9+x/NKgrEQhOWI3u4gICJxAC"
            + "ASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEELN4XEHTBODXa5okwqPRbuKAggHQE01jRLZQj2G6gB1Kez+wUFLY1/aS"
            + "OE00vZoi9dV73vaOwj8lY6CefIAz2Z8tnMyK23c3g1P7UVlo5L8mRu9DSyD4cH2uMyBFM0qtLRl2NCe/2n+KHjD/bpsHPb6f"
            + "fCZDztWD8CK/hBQqQhfCkigaJvCouW+QVY0LvjUR0tMtwsSw1bBzIPLT3ZoO0fYwIVclUxpI22lBwk/E8EEUZ3BNbILED9ck"
            + "tYczCLp44aMBHQb2U67867EfNDQE9RAUMrtSLQTMf7uKnKcXHZPoIlS/x8H220sBrWQGMxNPZiWkWo8o4MpaGqcu3jgSXpsb"
            + "Oiug7xnY1a+q1WZPQGoTtNydtpO011Co/LU3c2WGvwKq1bVc6rqZqb7BunoV6KqPW4CL4gFPqHMOHeIyAnbvH2cfuqXpiKtJ"
            + "XHE44Ix80JGB11OLNnvxkZTMHCvHRl8JqSgoemJOIimYFb28HsYSALW27crSyjilzZf6ATfPHeaSraa+QPnkMTWhG0mwwRRb"
            + "D7QEsdTByqdcClZDwVjk8OK7DKn2WgkkMTpCqf83hMrynAjTHK884DDtdmlD9Dm+1XySzs3zdr9hY5i8XkjtIhP19lupHNfD"
            + "wIpolS70gL6kYs8wTTAxMA0GCWCGSAFlAwQCAQUABCD9t6Bx4fKTRcthhgTUhYQhHAD8DzLXL34bsme873669QQURHfslXpF"
            + "urxidyFVOcIa2Ywfi3oCAicQ"
            ;

    private final SipSwitch sipSwitch;
    private final byte[] key;
    private final List<Closeable> open = new CopyOnWriteArrayList<Closeable>();
    private volatile int protocol = 0;
    private DatagramSocket udp;
    private DatagramSocket xor;
    private DatagramSocket pool;
    private ServerSocket tcp;
    private ServerSocket tls;
    private String pin;

    public TunnelProxy(SipSwitch sipSwitch, String key) {
        this.sipSwitch = sipSwitch;
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    /** The transport class the sign-in answer picks: 0 UDP, 1 TCP, 2 TLS. */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void start() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(store.getCertificate("proxy").getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        this.pin = hex.toString();

        this.udp = datagrams(new DatagramSocket(new InetSocketAddress(local, 0)), "udp");
        this.xor = datagrams(new DatagramSocket(new InetSocketAddress(local, 0)), "xor");
        this.pool = datagrams(new DatagramSocket(new InetSocketAddress(local, 0)), "pool");
        this.tcp = streams(new ServerSocket(0, 50, local));
        this.tls = streams(context.getServerSocketFactory().createServerSocket(0, 50, local));
    }

    public int getUdpPort() {
        return this.udp.getLocalPort();
    }

    public int getXorPort() {
        return this.xor.getLocalPort();
    }

    public int getPoolPort() {
        return this.pool.getLocalPort();
    }

    public int getTcpPort() {
        return this.tcp.getLocalPort();
    }

    public int getTlsPort() {
        return this.tls.getLocalPort();
    }

    /** SHA-256 (hex) of the TLS certificate. */
    public String getPin() {
        return this.pin;
    }

    public void stop() {
        for (Closeable c : this.open) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
        this.open.clear();
    }

    // encodePayload / buildPacket: skip the 4-byte header, XOR with the key
    private byte[] unkey(byte[] frame) {
        byte[] out = Arrays.copyOfRange(frame, 4, frame.length);
        for (int i = 0; i < out.length && this.key.length > 0; i++) {
            out[i] ^= this.key[i % this.key.length];
        }
        return out;
    }

    // the transports' own framing: skip the header, undo the XOR of bytes 0 and 1
    private static byte[] unxor(byte[] frame) {
        byte[] out = Arrays.copyOfRange(frame, 4, frame.length);
        out[0] ^= out[out.length - 5];
        out[1] ^= out[out.length - 7];
        return out;
    }

    // wrapPacket: host length, host, port, session id, local port, then the packet
    private static byte[] unwrap(byte[] frame, int offset) {
        int hostLength = ((frame[offset] & 255) << 8) | (frame[offset + 1] & 255);
        return Arrays.copyOfRange(frame, offset + 8 + hostLength, frame.length);
    }

    private byte[] decode(String kind, byte[] frame) {
        if (kind.equals("xor")) {
            return unxor(frame);
        } else if (kind.equals("pool")) {
            if (frame[0] == 0) {
                return null;
            }
            return this.protocol == 0 ? unkey(Arrays.copyOfRange(frame, 1, frame.length)) : unwrap(frame, 1);
        }
        return unkey(frame);
    }

    private DatagramSocket datagrams(final DatagramSocket socket, final String kind) {
        this.open.add(socket);
        daemon(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65536];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        final SocketAddress from = packet.getSocketAddress();
                        byte[] payload = decode(kind, Arrays.copyOf(buffer, packet.getLength()));
                        if (payload != null) {
                            sipSwitch.onPayload(payload, new SipSwitch.Downlink() {
                                @Override
                                public void send(byte[] raw) {
                                    try {
                                        socket.send(new DatagramPacket(raw, raw.length, from));
                                    } catch (IOException e) {
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        return socket;
    }

    private ServerSocket streams(final ServerSocket server) {
        this.open.add(server);
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        connection(server.accept());
                    } catch (IOException e) {
                    }
                }
            }
        });
        return server;
    }

    private void connection(final Socket socket) {
        this.open.add(socket);
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    SipSwitch.Downlink back = new SipSwitch.Downlink() {
                        @Override
                        public void send(byte[] raw) {
                            try {
                                synchronized (out) {
                                    out.writeShort(raw.length);
                                    out.write(raw);
                                    out.flush();
                                }
                            } catch (IOException e) {
                            }
                        }
                    };
                    while (true) {
                        byte[] frame = new byte[in.readUnsignedShort()];
                        in.readFully(frame);
                        if (frame.length > 0) {
                            sipSwitch.onPayload(unkey(frame), back);
                        }
                    }
                } catch (IOException e) {
                    open.remove(socket);
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "tunnel proxy");
        thread.setDaemon(true);
        thread.start();
    }
}
