package com.welrarel.network;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Hex, random ids and the tunnel framings.
 *
 * encodePayload/buildPacket: a 4-byte header (session id, then local port, each big-endian and
 * XORed with the first four bytes that follow it), then the packet XORed with the proxy key.
 * wrapPacket: 2-byte host length, host, 2-byte port, 2-byte session id, 2-byte local port, then
 * the packet as it is, so a pool that knows no host still says where it goes.
 */
public class TunnelUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 15];
            out[2 * i + 1] = HEX[data[i] & 15];
        }
        return new String(out);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** 16 random hex digits: a SIP tag. */
    public static String randomHex() {
        byte[] data = new byte[8];
        random.nextBytes(data);
        return toHex(data);
    }

    /** A Via branch, also the transaction key. */
    public static String nextId() {
        return "z9hG4bK" + randomHex();
    }

    /** A fresh "<16 random hex>@<value>" on every call: a Call-ID, or a push title. */
    public static String randomHash(String value) {
        return randomHex() + "@" + value;
    }

    /** The packet time in ms (a=ptime). */
    public static int getPacketTimeMs() {
        return 20;
    }

    public static byte[] encodePayload(String key, byte[] data, int len, int sessionId, int localPort) {
        byte[] keyBytes = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[len + 4];
        for (int i = 0; i < len; i++) {
            out[i + 4] = (byte) (keyBytes.length == 0 ? data[i] : data[i] ^ keyBytes[i % keyBytes.length]);
        }
        out[0] = (byte) ((sessionId / 256) ^ out[4]);
        out[1] = (byte) ((sessionId % 256) ^ out[5]);
        out[2] = (byte) ((localPort / 256) ^ out[6]);
        out[3] = (byte) ((localPort % 256) ^ out[7]);
        return out;
    }

    public static byte[] buildPacket(String key, byte[] data, int len, int sessionId, int localPort) {
        return encodePayload(key, data, len, sessionId, localPort);
    }

    public static byte[] wrapPacket(DatagramPacket packet, String host, int port, int sessionId, int localPort) {
        byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + hostBytes.length + packet.getLength())
                .putShort((short) hostBytes.length).put(hostBytes).putShort((short) port)
                .putShort((short) sessionId).putShort((short) localPort)
                .put(packet.getData(), packet.getOffset(), packet.getLength()).array();
    }
}
