package com.welrarel.net;

import com.welrarel.network.Logger;
import com.welrarel.session.AppSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the tunnel transports: carries SIP (level 146) and RTP (level 145) to the operator's
 * proxy and hands what comes back to the listener. ports[k] = clientPort + k for each client port.
 * The pools are inner classes, so whatever they receive reaches this tunnel's listener too.
 */
public abstract class PacketTunnel {

    public interface PacketListener {
        void onPacket(DatagramPacket packet);
    }

    protected PacketListener listener;
    protected int mtu;
    protected int[] ports;
    protected Future<?>[] futures;
    protected ExecutorService executor = Executors.newCachedThreadPool();
    protected int currentSlot = 0;
    protected int sessionId;
    protected int localPort;
    protected int sendCounter = 0;

    public PacketTunnel(PacketListener listener, int mtu, int sessionId, int clientPort, int numClientPorts) {
        this.listener = listener;
        this.mtu = mtu;
        this.sessionId = sessionId;
        this.localPort = clientPort;
        this.ports = new int[Math.max(1, numClientPorts)];
        for (int i = 0; i < this.ports.length; i++) {
            this.ports[i] = clientPort + i;
        }
        this.futures = new Future<?>[Math.max(32, Math.max(AppSettings.getInstance().getTcpMaxSocket(),
                AppSettings.getInstance().getMaxTlsSocket()))];
    }

    public abstract void transmit(DatagramPacket packet, int level);

    protected abstract void openSocket(int idx, String host);

    public void shutdown() {
        this.executor.shutdownNow();
    }

    /**
     * Reads datagrams from the socket until it is closed and hands a copy of each to the listener.
     */
    private void receive(final DatagramSocket socket) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        byte[] data = Arrays.copyOf(buffer, packet.getLength());
                        if (listener != null) {
                            listener.onPacket(new DatagramPacket(data, data.length));
                        }
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * One connected datagram socket per host and port, opened on the first send. Nothing is sent
     * before startAll or after closeAll.
     */
    public class ConnectionPool {
        private final Map<String, DatagramSocket> sockets = new HashMap<String, DatagramSocket>();
        private boolean open = false;

        public synchronized void startAll() {
            this.open = true;
        }

        public synchronized void send(String host, int port, byte[] data) {
            if (!this.open) {
                return;
            }
            try {
                DatagramSocket socket = this.sockets.get(host + ":" + port);
                if (socket == null) {
                    socket = new DatagramSocket();
                    socket.connect(new InetSocketAddress(host, port));
                    this.sockets.put(host + ":" + port, socket);
                    receive(socket);
                }
                socket.send(new DatagramPacket(data, data.length));
            } catch (Exception e) {
                Logger.log("connection pool: " + e);
            }
        }

        public synchronized void closeAll() {
            this.open = false;
            for (DatagramSocket socket : this.sockets.values()) {
                socket.close();
            }
            this.sockets.clear();
        }
    }

    /**
     * Sends each packet as one datagram, the way a DNS query goes, from one socket.
     */
    public class DnsTunnel {
        private DatagramSocket socket;

        public synchronized void sendPacket(String host, int port, byte[] data) {
            try {
                if (this.socket == null) {
                    this.socket = new DatagramSocket();
                    receive(this.socket);
                }
                this.socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            } catch (Exception e) {
                Logger.log("dns tunnel: " + e);
            }
        }

        /**
         * The transports call this from their shutdown.
         */
        public synchronized void close() {
            if (this.socket != null) {
                this.socket.close();
            }
        }
    }

    /**
     * One datagram socket per level, opened on the first send, to the proxy's pool port named in
     * the sign-in answer. Each datagram is the level byte followed by the data.
     */
    public class SocketPool {
        private final Map<Integer, DatagramSocket> sockets = new HashMap<Integer, DatagramSocket>();
        private boolean closed = false;

        public synchronized void send(byte[] data, int level) throws IOException {
            if (this.closed) {
                return;
            }
            DatagramSocket socket = this.sockets.get(level);
            if (socket == null) {
                socket = new DatagramSocket();
                this.sockets.put(level, socket);
                receive(socket);
            }
            byte[] out = new byte[data.length + 1];
            out[0] = (byte) level;
            System.arraycopy(data, 0, out, 1, data.length);
            socket.send(new DatagramPacket(out, out.length,
                    InetAddress.getByName(AppSettings.getInstance().getProxyHost()),
                    AppSettings.getInstance().getPoolPort()));
        }

        public synchronized void shutdown() {
            this.closed = true;
            for (DatagramSocket socket : this.sockets.values()) {
                socket.close();
            }
            this.sockets.clear();
        }

        public void closeAll() {
            shutdown();
        }
    }
}
