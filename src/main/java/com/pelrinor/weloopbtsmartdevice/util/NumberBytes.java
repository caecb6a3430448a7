/*
 * Converts a long into its big-endian 8-byte form.
 */
package com.pelrinor.weloopbtsmartdevice.util;

public class NumberBytes {

    /** The 8 bytes of a long, most significant first. */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // Each pass stores the low byte and shifts it out, so 0x0102 gives bytes[6] = 1,
            // bytes[7] = 2 and 0 elsewhere.
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }
}
