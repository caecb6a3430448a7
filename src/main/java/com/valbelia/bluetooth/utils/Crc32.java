/*
 * Thin wrapper that feeds byte ranges to java.util.zip.CRC32 and keeps a running value across
 * update calls.
 */
package com.valbelia.bluetooth.utils;

import java.util.zip.CRC32;

/**
 * The standard CRC-32 (as in zip) of the watch-face and dial files, which carry it at offset 0 as
 * a 32-bit value; getCrc gives it as an int.
 */
public class Crc32 {
    private final CRC32 crc32 = new CRC32();

    public Crc32() {
    }

    public Crc32(byte[] data, int offset, int len) {
        update(data, offset, len);
    }

    public void update(byte[] data, int offset, int len) {
        crc32.update(data, offset, len);
    }

    public int getCrc() {
        // CRC32 returns the unsigned value in a long; the cast keeps all 32 bits, so results above
        // 0x7FFFFFFF come out negative.
        return (int) crc32.getValue();
    }
}
