/*
 * Stateless static helpers: hex encoding maps each byte to two characters through a nibble table,
 * decoding reverses it pair by pair, and indexOf does a plain sliding comparison with no
 * preprocessing.
 */
package com.valbelia.bluetooth.utils;

import java.util.Locale;

/**
 * Hex text of raw bytes (for logs and signatures) and searching bytes in bytes.
 */
public class BytesUtils {
    /**
     * Indexed by a nibble value 0 to 15, which is why the output is always upper case.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, with no separator: {0x0A, 0xFF} gives "0AFF".
     */
    public static String rawToHexStr(byte[] raw) {
        // Null becomes the text "null" instead of throwing, so log lines can pass arrays straight
        // in.
        if (raw == null) {
            return "null";
        }
        char[] chars = new char[raw.length * 2];
        for (int i = 0; i < raw.length; i++) {
            // The shift sign-extends a negative byte, so the mask is needed: 0xF3 is -13, -13 >> 4
            // is -1, and -1 & 0x0F gives 15, the digit 'F'.
            chars[i * 2] = HEX_DIGITS[(raw[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[raw[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * The reverse of rawToHexStr, in either case. Throws IllegalArgumentException on an odd length
     * or a character that is not a hex digit.
     */
    public static byte[] hexStrToRaw(String hexStr) {
        // A null string throws NullPointerException here; an empty string passes and yields an
        // empty array.
        if (hexStr.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length hex string: " + hexStr.length());
        }
        byte[] raw = new byte[hexStr.length() / 2];
        for (int i = 0; i < raw.length; i++) {
            int hi = Character.digit(hexStr.charAt(i * 2), 16);
            int lo = Character.digit(hexStr.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "not a hex digit at %d: %s", i * 2, hexStr));
            }
            // For "a7", hi is 10 and lo is 7, giving 0xA7, which is stored as the byte -89.
            raw[i] = (byte) ((hi << 4) | lo);
        }
        return raw;
    }

    /**
     * Index of the first occurrence of target in data, or -1 when there is none or data is null.
     */
    public static int indexOf(byte[] data, byte[] target) {
        if (data == null) {
            return -1;
        }
        // The loop stops once fewer than target.length bytes remain; an empty target matches at 0,
        // and a null target throws NullPointerException.
        outer:
        for (int i = 0; i + target.length <= data.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
