/*
 * Computes the CRC bit by bit with no lookup table, holding the running value in crc so
 * constructors, update and the static helpers all share one loop.
 */
package com.valbelia.bluetooth.utils;

/**
 * CRC-8 with polynomial x^8 + x^2 + x + 1 (0x07), initial value 0, no reflection and no final
 * xor. The check value of the ASCII bytes "123456789" is 0xF4. The watch's packets carry it in
 * their checksum field (FunDoPkt's L2, FlashDataPkt's data chunks).
 */
public class Crc8 {
    private static final int POLYNOMIAL = 0x07;

    /**
     * Starts at 0, the initial value; a fresh instance per computation is needed because nothing
     * resets it.
     */
    private int crc = 0;

    public Crc8(byte[] data) {
        this(data, 0, data.length);
    }

    public Crc8(byte[] data, int offset, int len) {
        update(data, offset, len);
    }

    /**
     * Continues the CRC over len more bytes, so data split into chunks gives the same CRC as the
     * whole.
     */
    public void update(byte[] data, int offset, int len) {
        int c = crc;
        for (int i = offset; i < offset + len; i++) {
            // The mask keeps a negative byte from xoring sign bits into c.
            c ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Left shifts let bits climb above bit 7, but they never reach back into the low 8
                // bits, so masking once per byte is enough.
                c = ((c & 0x80) != 0) ? ((c << 1) ^ POLYNOMIAL) : (c << 1);
            }
            c &= 0xFF;
        }
        crc = c;
    }

    public int getCrc() {
        return crc;
    }

    /**
     * One-shot form for a whole array; a null array throws NullPointerException.
     */
    public static int checksum(byte[] data) {
        return new Crc8(data).getCrc();
    }

    public static int checksum(byte[] data, int offset, int len) {
        return new Crc8(data, offset, len).getCrc();
    }
}
