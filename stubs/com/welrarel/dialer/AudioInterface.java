/*
 * Stand-in for the native codec library (the JNI AudioInterface that was loaded from a .so),
 * plain Java with only the members AudioCodec and net.SipSession call. G.711 u-law (payload
 * type 0) is a real codec; G.729, GSM and iLBC are plain stand-ins that return silence frames
 * of the right sizes; processAudio (the echo canceller) returns the recorded frame unchanged.
 */
package com.welrarel.dialer;

public class AudioInterface {

    public AudioInterface() {
    }

    public void openCodec(int rate, int frameSamples, int tail) {
    }

    // G.729 stand-in: 10 bytes per 160-byte PCM block
    public byte[] encodeAudio(byte[] pcm, int vad) {
        return new byte[pcm.length / 160 * 10];
    }

    // G.729 stand-in: 160 PCM bytes per 10-byte frame
    public byte[] decodeAudio(byte[] data, int size, int type) {
        return new byte[size / 10 * 160];
    }

    // GSM 06.10 stand-in: 33 bytes per 320 PCM bytes
    public byte[] encodeGsm(byte[] pcm) {
        return new byte[pcm.length / 320 * 33];
    }

    public byte[] decodeGsm(byte[] data, int size) {
        return new byte[size / 33 * 320];
    }

    // iLBC 30 ms stand-in: 50 bytes per 480 PCM bytes; out (sized by AudioCodec) stays silence
    public int encodeilbc(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        return inLen / 480 * 50;
    }

    public int decodeilbc(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        return inLen / 50 * 480;
    }

    /**
     * G.711 u-law: n samples give n/2 shorts, each holding two u-law bytes, the first in the low
     * byte (AudioCodec writes them out little-endian, so the bytes keep their order).
     */
    public short[] encodeG711(short[] pcm, int vad) {
        short[] out = new short[pcm.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((linearToUlaw(pcm[2 * i]) & 0xff) | ((linearToUlaw(pcm[2 * i + 1]) & 0xff) << 8));
        }
        return out;
    }

    // count packed shorts (two u-law bytes each, low byte first) give 2 * count samples
    public short[] decodeG711(short[] packed, int count, int offset) {
        int n = Math.min(count, packed.length);
        short[] out = new short[2 * n];
        for (int i = 0; i < n; i++) {
            out[2 * i] = ulawToLinear(packed[i] & 0xff);
            out[2 * i + 1] = ulawToLinear((packed[i] >> 8) & 0xff);
        }
        return out;
    }

    public short[] processAudio(short[] rec, short[] ref, int n) {
        return rec;
    }

    private static byte linearToUlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > 32635) {
            sample = 32635;
        }
        sample += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    private static short ulawToLinear(int ulaw) {
        ulaw = ~ulaw & 0xff;
        int t = (((ulaw & 0x0f) << 3) + 0x84) << ((ulaw & 0x70) >> 4);
        return (short) ((ulaw & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }
}
