package com.lorvevel.libutils;

/**
 * CRC-8 with polynomial 0x07 (x^8 + x^2 + x + 1), most significant bit first, no final xor.
 * It guards each 256-byte flash page sent to the device.
 */
public class CRC8 {
    private static final int POLY = 0x07;
    private int mCrc;

    public CRC8(byte init) {
        mCrc = init & 0xFF;
    }

    public void update(byte[] data) {
        for (byte b : data) {
            mCrc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                mCrc = ((mCrc & 0x80) != 0) ? ((mCrc << 1) ^ POLY) & 0xFF : (mCrc << 1) & 0xFF;
            }
        }
    }

    public long getValue() {
        return mCrc;
    }
}
