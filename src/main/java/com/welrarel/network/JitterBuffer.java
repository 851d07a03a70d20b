package com.welrarel.network;

import com.welrarel.audio.AudioEngine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds decoded PCM frames between the RTP worker and the playback thread, in RTP timestamp order.
 * A frame up to one second (8000 samples) older than the last one drained arrives too late and is
 * dropped; a larger step back is taken as a new stream.
 */
public class JitterBuffer {
    private final AudioEngine.PlaybackThread playbackThread;
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final List<Integer> stamps = new ArrayList<Integer>();
    private boolean drained = false;
    private int lastDrained;

    public JitterBuffer(AudioEngine.PlaybackThread playbackThread) {
        this.playbackThread = playbackThread;
    }

    public void addPacket(byte[] pcm, int timestamp) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        synchronized (this) {
            // timestamps wrap, so they are compared by their signed difference
            int age = this.lastDrained - timestamp;
            if (this.drained && age >= 0 && age < 8000) {
                return;
            }
            int i = this.stamps.size();
            while (i > 0 && timestamp - this.stamps.get(i - 1) < 0) {
                i--;
            }
            if (i > 0 && this.stamps.get(i - 1) == timestamp) {
                return;
            }
            this.stamps.add(i, timestamp);
            this.frames.add(i, pcm);
        }
        if (this.playbackThread != null) {
            this.playbackThread.interruptThread();
        }
    }

    public synchronized byte[] drain() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : this.frames) {
            out.write(frame, 0, frame.length);
        }
        if (!this.stamps.isEmpty()) {
            this.drained = true;
            this.lastDrained = this.stamps.get(this.stamps.size() - 1);
        }
        this.frames.clear();
        this.stamps.clear();
        return out.toByteArray();
    }
}
