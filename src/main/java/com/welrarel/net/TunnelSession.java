package com.welrarel.net;

import android.content.Context;

import com.welrarel.audio.AudioCodec;
import com.welrarel.audio.AudioEngine;
import com.welrarel.listener.AudioPacketListener;
import com.welrarel.listener.MediaListener;
import com.welrarel.network.CpuWakeLock;
import com.welrarel.network.PacketQueueWorker;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * The session behind the tunnel: SIP text goes out through the inherited sendTo (level 146), and
 * RTP through transport.transmit(packet, 145). What the tunnel receives is sorted here into the
 * SIP and RTP workers. It owns the AudioEngine of the current call.
 */
public class TunnelSession extends SipSession implements PacketTunnel.PacketListener, AudioPacketListener {
    private final Context context;
    private final Random random = new Random();
    private final int ssrc = random.nextInt();
    private volatile AudioEngine engine;
    private volatile InetAddress rtpAddress;
    private volatile int rtpPort;
    private volatile boolean started = false;
    private boolean muted = false;
    private int localRtpPort = 0;
    private int rtpSeq;
    private int rtpTimestamp;

    public TunnelSession(Context ctx, MediaListener listener, CpuWakeLock lock) {
        super(listener, 0, true, lock, null);
        this.context = ctx;
    }

    public void setTransport(PacketTunnel t) {
        PacketTunnel old = this.transport;
        this.transport = t;
        if (old != null && old != t) {
            old.shutdown();
        }
    }

    public void shutdown() {
        stop();
        if (this.transport != null) {
            this.transport.shutdown();
        }
    }

    @Override
    public void onPacket(DatagramPacket packet) {
        int len = packet.getLength();
        if (len <= 0) {
            return;
        }
        // the transport reuses its buffer, so copy before returning
        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + len);
        int first = data[0] & 0xff;
        PacketQueueWorker worker = (first >= 0x80 && first <= 0xbf) ? this.rtpWorker : this.sipWorker;
        worker.enqueue(data);
        worker.wakeUp();
    }

    /**
     * The local RTP port put in the SDP, chosen once per call; -1 when there is no transport to
     * carry the media.
     */
    public synchronized int openMedia() {
        if (this.transport == null) {
            return -1;
        }
        if (this.localRtpPort == 0) {
            this.localRtpPort = 10000 + 2 * this.random.nextInt(5000);
        }
        return this.localRtpPort;
    }

    public void setRemoteMedia(String ip, int port) {
        try {
            this.rtpPort = port;
            this.rtpAddress = InetAddress.getByName(ip);
        } catch (Exception e) {
            this.rtpAddress = null;
        }
    }

    /**
     * Creates the engine once the codec is chosen: it sizes its buffers from the active codec.
     */
    public synchronized void prepare() {
        if (this.engine == null) {
            this.engine = new AudioEngine(this.context, this);
            this.engine.setPaused(this.muted);
        }
    }

    public synchronized void startMedia() {
        if (this.started) {
            return;
        }
        prepare();
        this.rtpSeq = this.random.nextInt(65536);
        this.rtpTimestamp = this.random.nextInt();
        this.engine.startPlayback();
        this.engine.start(true);
        this.started = true;
    }

    public synchronized void stopMedia() {
        if (this.engine != null) {
            this.engine.stop();
        }
        this.engine = null;
        this.rtpAddress = null;
        this.started = false;
        this.muted = false;
        this.localRtpPort = 0;
    }

    public synchronized void setMuted(boolean m) {
        this.muted = m;
        if (this.engine != null) {
            this.engine.setPaused(m);
        }
    }

    /**
     * RFC 4733 telephone-event (payload type 101): five packets 20 ms apart with a growing
     * duration, then three with the E bit, all with the event's start timestamp. Sent from a
     * thread of its own, not the caller's.
     */
    public void sendDtmf(final byte event) {
        if (!this.started || this.rtpAddress == null || this.transport == null) {
            return;
        }
        final int stamp;
        synchronized (this) {
            stamp = this.rtpTimestamp;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i <= 8; i++) {
                    int duration = Math.min(i, 5) * 160;
                    byte[] payload = {event, (byte) (i > 5 ? 0x80 | 10 : 10), (byte) (duration >> 8), (byte) duration};
                    sendRtp(101, i == 1, stamp, payload);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }, "DTMF sender").start();
    }

    @Override
    public void onAudioData(byte[] payload) {
        if (this.rtpAddress == null) {
            return;
        }
        int codec = AudioCodec.getActiveCodec();
        int stamp;
        synchronized (this) {
            stamp = this.rtpTimestamp;
            this.rtpTimestamp += samplesOf(codec, payload.length);
        }
        sendRtp(codec, false, stamp, payload);
    }

    /**
     * RTP in: strips the header, drops telephone events, and queues the payload for playback.
     */
    public void onAudioFrame(byte[] rtp, int len) {
        AudioEngine current = this.engine;
        if (current == null || len < 12) {
            return;
        }
        int offset = 12 + 4 * (rtp[0] & 0x0f);
        if ((rtp[0] & 0x10) != 0 && len >= offset + 4) {
            offset += 4 + 4 * (((rtp[offset + 2] & 0xff) << 8) | (rtp[offset + 3] & 0xff));
        }
        if ((rtp[0] & 0x20) != 0) {
            len -= rtp[len - 1] & 0xff;
        }
        if ((rtp[1] & 0x7f) == 101 || offset >= len) {
            return;
        }
        int stamp = ByteBuffer.wrap(rtp, 4, 4).getInt();
        byte[] payload = Arrays.copyOfRange(rtp, offset, len);
        current.sendAudio(payload, payload.length, stamp, 0);
    }

    private void sendRtp(int payloadType, boolean marker, int stamp, byte[] payload) {
        PacketTunnel t = this.transport;
        InetAddress ip = this.rtpAddress;
        if (t == null || ip == null) {
            return;
        }
        int seq;
        synchronized (this) {
            seq = this.rtpSeq++;
        }
        byte[] rtp = new byte[12 + payload.length];
        ByteBuffer.wrap(rtp).put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType))
                .putShort((short) seq).putInt(stamp).putInt(this.ssrc).put(payload);
        try {
            t.transmit(new DatagramPacket(rtp, rtp.length, ip, this.rtpPort), 145);
        } catch (Exception e) {
        }
    }

    // RTP clock (8 kHz) samples carried by an encoded payload of the given codec
    private static int samplesOf(int codec, int len) {
        if (codec == 18) {
            return len / 10 * 80;
        }
        if (codec == 3) {
            return len / 33 * 160;
        }
        if (codec == 97) {
            return len / 50 * 240;
        }
        return len;
    }
}
