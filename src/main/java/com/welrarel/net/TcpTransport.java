package com.welrarel.net;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import com.welrarel.network.Logger;
import com.welrarel.network.TunnelUtils;
import com.welrarel.session.AppSettings;

public class TcpTransport extends PacketTunnel {
    private final String remoteHost;
    private Socket[] sockets;
    private int socketCount = 1;
    private int resetInterval = 0;
    private ConnectionPool handler;
    private SocketPool socketPool;

    private class TcpReader implements Callable {
        private Socket socket;
        private int localPort;

        public TcpReader(Socket socket) {
            this.socket = socket;
            if (socket != null && !socket.isClosed()) {
                this.localPort = this.socket.getLocalPort();
            }
        }

        private void readLoop() {
            byte[] buffer = new byte[4096];
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(this.socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
                while (this.socket != null && !this.socket.isClosed()) {
                    try {
                        // Each frame starts with a two-byte big-endian length
                        dataInputStream.readFully(buffer, 0, 2);
                        int packetLength = ((buffer[0] & 255) * 256) + (buffer[1] & 255);
                        if (packetLength > 0) {
                            dataInputStream.readFully(buffer, 0, packetLength);
                            if (TcpTransport.this.listener != null) {
                                byte[] packetData = Arrays.copyOfRange(buffer, 0, packetLength);
                                DatagramPacket packet = new DatagramPacket(packetData, packetData.length);
                                Logger.log("seq: tcp packet received length " + packetData.length + " " + this.socket.getLocalPort() + " <----- " + this.socket.getPort());
                                TcpTransport.this.listener.onPacket(packet);
                            }
                        }
                    } catch (EOFException e2) {
                        return;
                    } catch (Exception e3) {
                        if (this.socket == null || this.socket.isClosed()) {
                            Logger.log("seq: ssl socket closed " + this.localPort);
                            return;
                        }
                    }
                }
            } catch (Exception e4) {
            }
        }

        public String close() throws IOException {
            runReader();
            if (this.socket != null) {
                this.socket.close();
            }
            return null;
        }

        public void runReader() {
            readLoop();
        }

        @Override
        public Object call() throws IOException {
            return close();
        }
    }

    public TcpTransport(PacketTunnel.PacketListener packetListener, int mtu, int sessionId, int clientPort, int numClientPorts, String host, Socket socket) {
        super(packetListener, mtu, sessionId, clientPort, numClientPorts);
        int connected = 0;
        this.remoteHost = host;
        this.currentSlot = -1;
        this.socketCount = AppSettings.getInstance().getTcpMaxSocket();
        this.resetInterval = AppSettings.getInstance().getTcpSwitchCount();
        this.sockets = new Socket[this.socketCount];
        if (socket == null || !socket.isConnected()) {
            connected = 0;
        } else {
            this.sockets[0] = socket;
            connected = 1;
            this.futures[0] = executor.submit(new TcpReader(this.sockets[0]));
        }
        if (AppSettings.getInstance().getProtocolForNetwork() == 10) {
            this.handler = new ConnectionPool();
            this.handler.startAll();
            return;
        }
        if (AppSettings.getInstance().getProtocolForNetwork() >= 13) {
            this.socketPool = new SocketPool();
            return;
        }
        int idx = connected;
        while (idx < this.socketCount) {
            openSocket(idx, host);
            idx++;
        }
    }

    private void sendEncoded(DatagramPacket packet) {
        byte[] output = new byte[(packet.getLength() + 4)];
        byte[] input = packet.getData();
        input[0] = (byte) (input[0] ^ input[input.length - 5]);
        input[1] = (byte) (input[1] ^ input[input.length - 7]);
        System.arraycopy(packet.getData(), 0, output, 4, packet.getLength());
        // Four-byte header: session id and local port, each masked with the payload's first bytes
        output[0] = (byte) ((this.sessionId / 256) ^ output[4]);
        output[1] = (byte) ((this.sessionId % 256) ^ output[5]);
        output[2] = (byte) ((this.localPort / 256) ^ output[6]);
        output[3] = (byte) ((this.localPort % 256) ^ output[7]);
        this.handler.send(this.remoteHost, this.ports[0], output);
    }

    private void sendViaSocketPool(DatagramPacket packet, int level) {
        byte[] data = TunnelUtils.wrapPacket(packet, this.remoteHost, this.ports[0], this.sessionId, this.localPort);
        if (this.socketPool != null) {
            try {
                this.socketPool.send(data, level);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendTcp(DatagramPacket pkt, int level) {
        byte[] encBytes = TunnelUtils.encodePayload(AppSettings.getInstance().getProxyServerKey(), pkt.getData(), pkt.getLength(), this.sessionId, this.localPort);
        byte[] sendData = new byte[(encBytes.length + 2)];
        sendData[0] = (byte) (encBytes.length / 256);
        sendData[1] = (byte) (encBytes.length % 256);
        System.arraycopy(encBytes, 0, sendData, 2, encBytes.length);
        if (this.sendCounter == 0) {
            this.currentSlot = (this.currentSlot + 1) % this.socketCount;
        }
        Socket socket = this.sockets[this.currentSlot];
        if (socket == null || socket.isClosed() || !socket.isConnected()) {
            Logger.log("send socket is not active");
        } else {
            try {
                OutputStream outputStream = socket.getOutputStream();
                Logger.log("tcp packet send packet: " + sendData.length + " port: " + socket.getPort());
                outputStream.write(sendData, 0, sendData.length);
                outputStream.flush();
                Logger.log("tcp packet " + TunnelUtils.toHex(sendData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.sendCounter++;
        if (this.resetInterval <= 0) {
            return;
        }
        if (this.sendCounter >= this.resetInterval) {
            this.sendCounter = 0;
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        for (int i = 0; i < this.socketCount; i++) {
            if (this.sockets[i] != null) {
                try {
                    this.sockets[i].close();
                    this.sockets[i] = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (this.futures[i] != null) {
                        this.futures[i].cancel(true);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (this.handler != null) {
            this.handler.closeAll();
        }
        if (this.socketPool != null) {
            this.socketPool.shutdown();
        }
    }

    @Override
    protected void openSocket(int idx, String targetHost) {
        try {
            if (this.sockets[idx] != null) {
                try {
                    this.sockets[idx].close();
                    this.sockets[idx] = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (this.futures[idx] != null) {
                try {
                    this.futures[idx].cancel(true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        try {
            this.sockets[idx] = new Socket(targetHost, AppSettings.getInstance().pickTcpPort());
            this.sockets[idx].setKeepAlive(true);
            this.sockets[idx].setTcpNoDelay(true);
            if (this.sockets[idx] != null) {
                this.futures[idx] = executor.submit(new TcpReader(this.sockets[idx]));
            }
        } catch (Exception e4) {
            e4.printStackTrace();
            Logger.log("Failed to create socket " + e4.toString());
        }
    }

    @Override
    public void transmit(DatagramPacket pkt, int level) {
        if (AppSettings.getInstance().getProtocolForNetwork() == 10) {
            sendEncoded(pkt);
        } else if (AppSettings.getInstance().getProtocolForNetwork() == 13) {
            sendViaSocketPool(pkt, level);
        } else {
            sendTcp(pkt, level);
        }
    }
}
