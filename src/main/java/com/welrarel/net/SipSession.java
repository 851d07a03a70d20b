package com.welrarel.net;

import android.os.Process;

import com.welrarel.dialer.AudioInterface;
import com.welrarel.listener.MediaListener;
import com.welrarel.network.CpuWakeLock;
import com.welrarel.network.Logger;
import com.welrarel.network.PacketQueueWorker;
import com.welrarel.network.SipMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

public class SipSession {
    protected int boundPort = -1;
    protected boolean closed = false;
    protected CpuWakeLock wakeLock;
    protected boolean secure;
    protected DatagramSocket secureSocket = null;
    protected DatagramSocket socket = null;
    protected AudioInterface audio;
    protected PacketQueueWorker rtpWorker;
    protected PacketQueueWorker senderWorker;
    protected PacketQueueWorker sipWorker;
    protected MediaListener listener;
    protected PacketTunnel transport;
    protected int initialPort = 0;
    protected Key sessionKey;
    protected byte[] keyBytes;
    protected String localAddress;
    protected Thread receiverThread = null;
    protected int remotePort;
    protected String remoteAddress;
    protected int sessionId;
    protected final long timeoutMs = 1800000L;

    public SipSession(MediaListener eventListener, int initialPort, boolean useTunnel, CpuWakeLock wakeLock, PacketTunnel packetTunnel) {
        this.sipWorker = new PacketQueueWorker() {
            @Override
            public void process() {
                Thread.currentThread().setName("Sip Worker");
                while (!this.stopped) {
                    if (queueSize() <= 0) {
                        try {
                            Thread.sleep(SipSession.this.timeoutMs);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (queueSize() > 0) {
                        byte[] data = takePacket(0);
                        Logger.log("", "SIP -> DialerDEC\n" + new String(data, 0, data.length));
                        SipMessage packet = new SipMessage(data, data.length);
                        if (packet != null && SipSession.this.listener != null) {
                            if (packet.getSip()) {
                                SipSession.this.listener.onRequest(packet);
                            } else if (packet.getValid()) {
                                SipSession.this.listener.onResponse(packet);
                            } else {
                                SipSession.this.listener.onText(new String(data));
                            }
                        }
                    }
                }
            }
        };
        this.rtpWorker = new PacketQueueWorker() {
            @Override
            public void process() {
                Thread.currentThread().setName("rtp Worker");
                while (!this.stopped) {
                    if (queueSize() <= 0) {
                        try {
                            Thread.sleep(SipSession.this.timeoutMs);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (queueSize() > 0) {
                        byte[] data = takePacket(0);
                        if (!(SipSession.this.listener == null || data == null)) {
                            SipSession.this.listener.onAudioFrame(data, data.length);
                        }
                    }
                }
            }
        };
        this.senderWorker = new PacketQueueWorker() {
            @Override
            public void process() {
                Thread.currentThread().setName("sip sender Worker");
                while (!this.stopped) {
                    if (queueSize() <= 0) {
                        synchronized (this) {
                            try {
                                wait();
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (queueSize() > 0) {
                        byte[] packetData = takePacket(0);
                        InetAddress address;
                        try {
                            address = InetAddress.getByName(SipSession.this.remoteAddress);
                        } catch (Exception e3) {
                            return;
                        }
                        DatagramPacket packet = new DatagramPacket(packetData, packetData.length, address, SipSession.this.remotePort);
                        try {
                            if (SipSession.this.secure && packet != null) {
                                SipSession.this.transport.transmit(packet, 146);
                            }
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        };
        this.listener = eventListener;
        this.initialPort = initialPort;
        this.localAddress = findLocalAddress(true);
        this.secure = useTunnel;
        this.sipWorker.start();
        this.rtpWorker.start();
        this.senderWorker.start();
        this.audio = new AudioInterface();
        this.wakeLock = wakeLock;
        this.transport = packetTunnel;
    }

    public void onPacket(DatagramPacket packet) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void setKey(byte[] key) {
        this.keyBytes = key;
        this.sessionKey = new SecretKeySpec(key, new String(new char[]{}));
    }

    public static String findLocalAddress(boolean ipv4Only) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (ipv4Only) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else if (!isIPv4) {
                            // Strip the IPv6 zone suffix ('%')
                            int delim = sAddr.indexOf(37);
                            if (delim < 0) {
                                return sAddr;
                            }
                            return sAddr.substring(0, delim);
                        } else {
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public String getLocalAddress() {
        return this.localAddress;
    }

    protected void createSocket(int port) {
        Logger.log("Creating sip socket " + port);
        this.sessionId = port == 0 ? new Random().nextInt(10000) + 2 : port;
        try {
            if (this.secure) {
                this.secureSocket = new DatagramSocket();
            }
        } catch (SocketException e) {
        }
    }

    public void stop() {
        this.sipWorker.stop();
        this.rtpWorker.stop();
        this.senderWorker.stop();
        try {
            this.closed = true;
            this.receiverThread = null;
            if (this.socket != null) {
                this.socket.close();
            }
            this.socket = null;
        } catch (Exception e) {
        }
        if (this.secure) {
            try {
                if (this.secureSocket != null) {
                    this.secureSocket.close();
                }
                this.secureSocket = null;
            } catch (Exception e2) {
            }
        }
    }

    byte[] decrypt(byte[] data, int dataLength) {
        Cipher dec = null;
        try {
            dec = Cipher.getInstance(new String(new char[]{}));
            dec.init(2, this.sessionKey);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
        }
        try {
            return dec.doFinal(data, 0, dataLength);
        } catch (IllegalBlockSizeException | BadPaddingException e2) {
            return null;
        }
    }

    public void sendTo(String remoteAddress, int remotePort, byte[] data) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.senderWorker.enqueue(data);
        this.senderWorker.wakeUp();
    }

    @Deprecated
    public void startReceiver() {
        if (this.receiverThread != null) {
            stop();
        }
        if (this.boundPort == -1) {
            createSocket(this.initialPort);
        }
        this.receiverThread = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("SipReceiverThread");
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (!SipSession.this.closed) {
                    try {
                        // No receive source is set, so each pass fails and is retried until closed
                        byte[] packetBuffer = null;
                        Logger.log("", "SIP -> Dialer\n" + new String(packetBuffer, 0, packetBuffer.length));
                        SipMessage sipObj = new SipMessage(packetBuffer, packetBuffer.length);
                        if (sipObj.getSip()) {
                            SipSession.this.listener.onRequest(sipObj);
                        } else if (sipObj.getValid()) {
                            SipSession.this.listener.onResponse(sipObj);
                        } else {
                            SipSession.this.listener.onText(new String(packetBuffer, 0, packetBuffer.length));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        this.receiverThread.start();
    }
}
