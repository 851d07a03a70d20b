package com.welrarel.net;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.welrarel.network.Logger;
import com.welrarel.network.TunnelUtils;
import com.welrarel.session.AppSettings;

public class UdpTransport extends PacketTunnel {
    private final String host;
    int maxPacketSize = 509;
    private DnsTunnel dnsTunnel;
    private ConnectionPool connectionPool;
    private SocketPool socketPool;
    private DatagramSocket[] sockets = new DatagramSocket[32];
    int sendCount = 0;
    byte[] lastPayload = new byte[0];

    final String[] hosts = {"", "", "", "", "", "", "", "", "", "", "", ""};

    public UdpTransport(Context context, PacketTunnel.PacketListener packetListener, int mtu, int sessionId, int clientPort, int numClientPorts, String host, DatagramSocket socket) {

        super(packetListener, mtu, sessionId, clientPort, numClientPorts);
        for (int i = 0; i < 32; i++) {
            this.sockets[i] = null;
        }
        this.host = host;
        this.currentSlot = 0;
        this.ports[0] = AppSettings.getInstance().getUdpPort();
        this.sockets[0] = socket;
        this.futures[0] = executor.submit(new UdpReceiver(this.sockets[0]));

        if (AppSettings.getInstance().getProtocolForNetwork() == 4) {
            this.connectionPool = new ConnectionPool();
            this.connectionPool.startAll();
            return;
        }
        if (AppSettings.getInstance().getProtocolForNetwork() == 2) {
            this.dnsTunnel = new DnsTunnel();
            return;
        }


        if (AppSettings.getInstance().getProtocolForNetwork() >= 14 && AppSettings.getInstance().getProtocolForNetwork() <= 15) {
            this.socketPool = new SocketPool();

            if (AppSettings.getInstance().getProtocolForNetwork() == 15) {
                byte[] fillBytes = TunnelUtils.hexToBytes(AppSettings.getInstance().getUdpHeaderFixed3());
                DatagramPacket packet = new DatagramPacket(fillBytes, fillBytes.length);
                sendViaSocketPool(packet, 0);

                packet = new DatagramPacket(fillBytes, fillBytes.length);
                sendViaSocketPool(packet, 0);
            }
        }
    }

    private void sendViaSocketPool(DatagramPacket packet, int level) {
        byte[] data = TunnelUtils.wrapPacket(packet, this.host, this.ports[0], this.sessionId, this.localPort);
        if (this.socketPool != null) {
            try {
                this.socketPool.send(data, level);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class UdpReceiver implements Runnable {
        private int packetCount = 0;
        private DatagramSocket socket;

        public UdpReceiver(DatagramSocket datagramSocket) {
            this.socket = datagramSocket;
        }

        @Override
        public void run() {
            byte[] packetBuffer = new byte[4096];


            long startMs = System.currentTimeMillis();

            while (this.socket != null && !this.socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
                try {
                    this.socket.receive(packet);
                    this.packetCount++;
                    Logger.log("data receive: " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
                    if (UdpTransport.this.listener != null) {
                        UdpTransport.this.listener.onPacket(packet);
                    }
                } catch (Exception e) {
                }
            }
            long endMs = System.currentTimeMillis() - startMs;
            Logger.log("socket is closed: " + this.packetCount + " duration: " + endMs);
        }
    }

    @Override
    public void shutdown() {
        if (this.connectionPool != null) {
            this.connectionPool.closeAll();
        }
        if (this.dnsTunnel != null) {
            this.dnsTunnel.close();
        }
        if (this.socketPool != null) {
            this.socketPool.shutdown();
        }
        for (DatagramSocket s : this.sockets) {
            if (s != null) {
                s.close();
            }
        }
        super.shutdown();
    }

    @Override
    protected void openSocket(int idx, String targetHost) {
        if (this.sockets[idx] != null && !this.sockets[idx].isClosed()) {
            this.sockets[idx].close();
            this.sockets[idx] = null;
        }
        if (this.futures[idx] != null && !this.futures[idx].isCancelled()) {
            this.futures[idx].cancel(true);
        }
        try {
            this.sockets[idx] = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.futures[idx] = executor.submit(new UdpReceiver(this.sockets[idx]));
    }

    @Override
    public void transmit(DatagramPacket pkt, int level) {
        Logger.log("Going to send Data - " + this.currentSlot);
        byte[] encBytes = TunnelUtils.encodePayload(AppSettings.getInstance().getProxyServerKey(), pkt.getData(), pkt.getLength(), this.sessionId, this.localPort);
        pkt.setData(encBytes);
        pkt.setPort(this.ports[0]);
        try {
            pkt.setAddress(InetAddress.getByName(this.host));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.sendCounter++;
        if (level == 145) {
            if (AppSettings.getInstance().getProtocolForNetwork() == 2) {
                this.dnsTunnel.sendPacket(this.host, this.ports[0], encBytes);
            } else if (AppSettings.getInstance().getProtocolForNetwork() == 4) {
                this.connectionPool.send(this.host, this.ports[0], encBytes);
            } else if (AppSettings.getInstance().getProtocolForNetwork() == 14 || AppSettings.getInstance().getProtocolForNetwork() == 15) {
                try {
                    this.socketPool.send(encBytes, level);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } else {
                try {
                    this.sockets[this.currentSlot].send(pkt);
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        } else if (AppSettings.getInstance().getProtocolForNetwork() == 4) {
            this.connectionPool.send(this.host, this.ports[0], encBytes);
        } else {
            try {
                this.sockets[this.currentSlot].send(pkt);
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        }
    }
}
