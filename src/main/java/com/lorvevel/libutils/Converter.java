package com.lorvevel.libutils;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers for the race protocol. Multi-byte values are little endian, as in the race header.
 */
public class Converter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex with no separators, e.g. {0x1C, 0x0A} gives "1C0A"; null gives "".
     */
    public static String byte2HexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String byte2HexStr(byte data) {
        return byte2HexStr(new byte[]{data});
    }

    /**
     * Reads 4 bytes, low byte first.
     */
    public static int bytesToInt32(byte[] data) {
        return (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
    }

    /**
     * Writes 4 bytes, low byte first, the inverse of bytesToInt32.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static short bytesToShort(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    public static int bytesToU16(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * Two bytes, low byte first.
     */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * Reads the bytes as ASCII text; the zero padding of fixed-size fields is dropped.
     */
    public static String hexToAsciiString(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII).trim();
    }
}
