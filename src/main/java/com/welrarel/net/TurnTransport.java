/*
 * Sends tunnel packets to one host over a carrier chosen by the network protocol setting, and
 * hands framed replies read back from sockets to the listener inherited from PacketTunnel. The
 * constructor builds one carrier: a connection pool, a DNS tunnel, a socket pool, or an array of
 * sockets. transmit reads the same setting again on each call to choose a send path. Each socket
 * slot owns a SocketReader task whose future sits at the same index in futures, so openSocket and
 * shutdown close a socket and cancel its reader together. Frames in both directions are a two-byte
 * big-endian length followed by the body.
 */
package com.welrarel.net;

import com.welrarel.network.Logger;
import com.welrarel.network.TunnelUtils;
import com.welrarel.session.AppSettings;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class TurnTransport extends PacketTunnel {

    /**
     * One entry per configured socket; an entry is null when no socket was opened there or
     * shutdown cleared it.
     */
    private Socket[] sockets;
    private int index = 0;

    private SocketPool socketPool;
    private DnsTunnel dnsTunnel;

    private String host;
    private ConnectionPool connectionPool;

    /**
     * These defaults are overwritten from AppSettings in the constructor; socketCount sizes
     * sockets and is the modulus of the slot rotation in sendViaTcp.
     */
    private int socketCount = 5;
    /**
     * Packets sent on one slot before sendViaTcp moves on; at zero or below, sendCounter never
     * resets, so sending stays on the slot chosen first.
     */
    private int maxPacketsPerSocket = 40;

    /**
     * Sets up the transport chosen by the network protocol: a connection pool, a DNS tunnel,
     * a socket pool, or a set of TLS sockets.
     */
    public TurnTransport(PacketListener listener, int mtu, int sessionId, int clientPort, int numClientPorts,
            String host, Socket firstSocket) {
        super(listener, mtu, sessionId, clientPort, numClientPorts);
        this.host = host;

        socketCount = AppSettings.getInstance().getMaxTlsSocket();
        maxPacketsPerSocket = AppSettings.getInstance().getMaxTlsPacketPerSocket();

        // The array size comes from settings, so a setting of 3 gives slots 0 to 2, and openSocket
        // and the rotation stay within them.
        sockets = new Socket[socketCount];
        int start = 0;

        // A still-open socket passed in by the caller becomes slot 0 and gets its reader at once,
        // so the loop below starts at 1 and does not replace it.
        if (firstSocket != null && !firstSocket.isClosed()) {
            sockets[0] = firstSocket;
            futures[0] = executor.submit(new SocketReader(sockets[0]));
            start = 1;
        }
        // With sendCounter at 0, the first sendViaTcp call advances to (-1 + 1) % socketCount,
        // which is slot 0.
        currentSlot = -1;
        if (AppSettings.getInstance().getProtocolForNetwork() == 6) {
            connectionPool = new ConnectionPool();
            connectionPool.startAll();
        } else if (AppSettings.getInstance().getProtocolForNetwork() == 5) {
            dnsTunnel = new DnsTunnel();
        } else if(AppSettings.getInstance().getProtocolForNetwork() >= 12){
            socketPool = new SocketPool();
        } else {
            // Only this branch opens sockets; the other carriers leave sockets holding at most the
            // passed-in first socket.
            for (int i = start; i < socketCount; i++) {
                openSocket(i, host);
            }
        }
    }

    @Override
    public void transmit(DatagramPacket packet, int protocolType) {
        if (AppSettings.getInstance().getProtocolForNetwork() == 6) {
            sendViaPool(packet);
        } else if (AppSettings.getInstance().getProtocolForNetwork() == 5 && protocolType == 145) {
            sendViaDns(packet);
        } else if (AppSettings.getInstance().getProtocolForNetwork() == 12) {
            sendViaSocketPool(packet, protocolType);
        } else {
            sendViaTcp(packet, protocolType);
        }
    }

    /**
     * Task that reads frames from one socket until the stream ends or the socket closes, then
     * closes the socket; the constructor and openSocket submit it to executor and store its future
     * in futures.
     */
    private class SocketReader implements Callable {

        private Socket socket;
        /**
         * Kept from construction so the closed-socket log line can still report the local port.
         */
        private int localPort;

        public SocketReader(Socket socket) {
            this.socket = socket;
            if (socket != null && !socket.isClosed()) {
                this.localPort = socket.getLocalPort();
            }
        }

        private void readLoop() {
            int length;
            byte[] buffer = new byte[4096];

            DataInputStream stream = null;
            try {
                stream = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            try {
                while (socket != null && !socket.isClosed()) {
                    try {
                        // Blocking read of a 2-byte length header followed by payload.
                        stream.readFully(buffer, 0, 2);

                        // Big-endian length: header bytes 0x01 0x2C give 1 * 256 + 44 = 300
                        // payload bytes.
                        length = (0xFF & buffer[0]) * 256 + (0xFF & buffer[1]);

                        // A zero length is a frame with no body, so the loop goes straight to the
                        // next header.
                        if (length > 0) {
                            stream.readFully(buffer, 0, length);
                            if (listener != null) {
                                // The listener gets its own copy because buffer is reused for the
                                // next frame.
                                byte[] data = Arrays.copyOfRange(buffer, 0, length);
                                DatagramPacket packet = new DatagramPacket(data, data.length);
                                Logger.log("seq: ssl packet received length " + data.length + " " + socket.getLocalPort() + " <----- " + socket.getPort());
                                listener.onPacket(packet);
                            }
                        }
                    } catch (EOFException e) {
                        // End of stream stops the loop, and finish then closes the socket.
                        break;
                    } catch (Exception e) {
                        if (socket != null && !socket.isClosed()) {
                            // Socket still open: keep reading.
                        } else {
                            Logger.log("seq: ssl socket closed " + this.localPort);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        public void read() {
            readLoop();
        }

        @Override
        public Object call() throws IOException {
            return finish();
        }

        /**
         * Runs on an executor thread until the read loop returns, then closes the socket; null is
         * the future's result.
         */
        public String finish() throws IOException {
            read();
            if (socket != null) {
                socket.close();
            }
            return null;
        }
    }

    /**
     * Frame for the DNS tunnel: four header bytes, then the packet body.
     */
    private void sendViaDns(DatagramPacket packet) {
        byte[] buffer = new byte[packet.getLength() + 4];

        byte[] data = packet.getData();

        // These XORs change the caller's packet data in place, using bytes 5 and 7 positions from
        // the end of the backing array, before the body is copied.
        data[0] = (byte) (data[0] ^ data[data.length - 5]);
        data[1] = (byte) (data[1] ^ data[data.length - 7]);

        System.arraycopy(packet.getData(), 0, buffer, 4, packet.getLength());

        // Each header byte is a big-endian half of sessionId or localPort XORed with one of the
        // first four body bytes; for sessionId 258, buffer[0] is 1 ^ buffer[4] and buffer[1] is 2
        // ^ buffer[5]. Reading buffer[7] needs a body of at least four bytes.
        buffer[0] = (byte) ((sessionId / 256) ^ buffer[4]);
        buffer[1] = (byte) ((sessionId % 256) ^ buffer[5]);
        buffer[2] = (byte) ((localPort / 256) ^ buffer[6]);
        buffer[3] = (byte) ((localPort % 256) ^ buffer[7]);

        // The packet gets the framed bytes, port and address, but the tunnel send uses buffer,
        // host and ports[0] directly, so a failed lookup is only printed and the send still goes
        // ahead.
        packet.setData(buffer);

        packet.setPort(ports[0]);
        try {
            packet.setAddress(InetAddress.getByName(host));

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        dnsTunnel.sendPacket(host, ports[0], buffer);
    }

    /**
     * Builds the same in-place XOR and four-byte header as sendViaDns and passes the frame to the
     * connection pool, without setting the packet's address.
     */
    private void sendViaPool(DatagramPacket packet) {
        byte[] buffer = new byte[packet.getLength() + 4];
        byte[] data = packet.getData();
        data[0] = (byte) (data[0] ^ data[data.length - 5]);
        data[1] = (byte) (data[1] ^ data[data.length - 7]);
        System.arraycopy(packet.getData(), 0, buffer, 4, packet.getLength());
        buffer[0] = (byte) ((sessionId / 256) ^ buffer[4]);
        buffer[1] = (byte) ((sessionId % 256) ^ buffer[5]);
        buffer[2] = (byte) ((localPort / 256) ^ buffer[6]);
        buffer[3] = (byte) ((localPort % 256) ^ buffer[7]);

        connectionPool.send(host, ports[0], buffer);
    }

    private void sendViaSocketPool(DatagramPacket packet, int protocolType) {
        // TunnelUtils.wrapPacket does the framing; with no socket pool, the packet is dropped
        // without a log line, and send failures are only printed.
        byte[] buffer = TunnelUtils.wrapPacket(packet, host, ports[0], sessionId, localPort);
        if (socketPool != null) {
            try {
                socketPool.send(buffer, protocolType);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void sendViaTcp(DatagramPacket packet, int protocolType) {
        // The body comes from TunnelUtils.buildPacket using the proxy server key, then gets the
        // same length prefix that SocketReader parses; a 300-byte body gets header 0x01 0x2C.
        byte[] buffer = TunnelUtils.buildPacket(AppSettings.getInstance().getProxyServerKey(), packet.getData(),
                packet.getLength(), sessionId, localPort);
        byte[] bufferLength = new byte[buffer.length + 2];

        bufferLength[0] = (byte) (buffer.length / 256);
        bufferLength[1] = (byte) (buffer.length % 256);
        System.arraycopy(buffer, 0, bufferLength, 2, buffer.length);

        // The slot moves only when sendCounter is 0; with maxPacketsPerSocket 40, packets 1 to 40
        // use one slot and packet 41 the next, wrapping after socketCount slots.
        if (sendCounter == 0) {
            currentSlot = (currentSlot + 1) % socketCount;

        }
        Socket socket = sockets[currentSlot];

        // A missing or closed socket drops the packet with a log line, but the counter below still
        // advances, so the rotation goes on.
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            try {
                OutputStream stream = socket.getOutputStream();
                Logger.log("ssl packet send packet: " + bufferLength.length + " port: " + socket.getPort());
                stream.write(bufferLength, 0, bufferLength.length);
                stream.flush();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.log("send socket is not active");
        }
        sendCounter++;
        if (maxPacketsPerSocket > 0 && sendCounter >= maxPacketsPerSocket) {
            sendCounter = 0;
        }

    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Only slots that still hold a socket have their reader cancelled; a slot already null
        // keeps its future as it is.
        for (int i = 0; i < socketCount; i++) {
            if (sockets[i] != null) {
                try {
                    sockets[i].close();
                    sockets[i] = null;
                } catch (IOException e) {
                }
                try {
                    if (futures[i] != null) {
                        futures[i].cancel(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The constructor creates at most one of these carriers, so at most one of these calls
        // runs.
        if (connectionPool != null)
            connectionPool.closeAll();
        if (dnsTunnel != null)
            dnsTunnel.close();

        if (socketPool != null)
            socketPool.closeAll();
    }

    @Override
    protected void openSocket(int i, String newHost) {
        try {
            if (sockets[i] != null) {
                try {
                    sockets[i].close();
                    sockets[i] = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (futures[i] != null) {
                try {
                    futures[i].cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sockets[i] = new CustomSslSocketFactory().createSocket(newHost, AppSettings.getInstance().getTlsPort());

            sockets[i].setKeepAlive(true);
            sockets[i].setTcpNoDelay(true);

            if (sockets[i] != null)
                futures[i] = executor.submit(new SocketReader(sockets[i]));
        } catch (Exception e) {
            Logger.log("Failed to create socket " + e.toString());
        }
    }

}
