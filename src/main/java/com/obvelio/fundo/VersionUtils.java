/*
 * Converts firmware version strings to and from a packed integer code, and orders version strings.
 * String-to-code goes through parseVersionToCode, which calls parseInteger repeatedly; each call
 * reports where its digit run ended through a two-slot array, so the caller can cut the string and
 * continue. versionCompare works on its own, on dot-split segments.
 */
package com.obvelio.fundo;

import android.text.TextUtils;

public class VersionUtils {
    /***
     * code is (b1<<16 | b2<<8 | b3)
     *
     * @return "vb1.b2.b3" or ""
     */
    public static String firmwareVersionCodeToString(int code) {
        // Only the low 24 bits are read; e.g. 66051 (0x010203) gives "v1.2.3", and -1 is the only
        // value that maps to the empty string.
        return (code == -1) ? "" : (("v" + ((code >> 16) & 0xFF)) + "." + ((code >> 8) & 0xFF)) + "." + (code & 0xFF);
    }

    /***
     * Packs the numbers found in s into a code, 8 bits each.
     *
     * @return code or -1
     */
    public static int firmwareVersionStringToCode(String s) {
        if (TextUtils.isEmpty(s)) {
            return -1;
        }

        return parseVersionToCode(s);
    }

    /**
     * @return code or -1
     */
    // 按照最常规的固件版本号 [0-9]+.[0-9]+.[0-9]+ 定的规则
    public static int parseVersionToCode(String s) {
        // Stays null until a number is found, so input with no digits is reported as -1.
        Integer code = null;
        int[] location = new int[2];// location[0]: start-index:included, location[1]: end-index:excluded
        Integer version;
        while ((version = parseInteger(s, location)) != null) {
            if (code == null) {
                code = version;
            } else {
                // Each later number adds its low 8 bits after the earlier ones shift up; "v1.2.3"
                // builds 1, then 0x102, then 0x10203. The first number is not masked, and after a
                // fourth number the earliest bits shift out of the int.
                code <<= 8;
                code |= (version & 0xFF);
            }
            // Drops everything up to the end of the digit run just read, so the next call finds
            // the following number.
            s = s.substring(location[1]);
        }
        return code == null ? -1 : code;
    }

    private static Integer parseInteger(String s, int[] location) {
        location[0] = -1;
        location[1] = -1;
        int value = 0;

        if (s == null || s.isEmpty()) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch)) {
                if (location[0] == -1) {
                    location[0] = i;
                }
                value = value * 10 + Character.digit(ch, 10);
            } else if (location[0] != -1) {
                location[1] = i;
                break;
            }
        }

        // With no digit found, both slots point at the end and null ends the caller's loop.
        if (location[0] == -1) {
            location[0] = s.length();
            location[1] = location[0];
            return null;
        } else if (location[1] < location[0]) {
            // A digit run that reaches the end of the string never set the end slot inside the
            // loop, so the end is the string length.
            location[1] = s.length();
        }

        if (location[1] == location[0]) {
            return null;
        }
        return value;
    }

    public static int versionCompare(String version1, String version2) {
        // Null sorts below any string and empty below non-empty; the empty check repeats after
        // trimming and again after dropping a leading "v", since each step can leave nothing.
        if (version1 == null && version2 == null) {
            return 0;
        } else if (version1 == null) {
            return -1;
        } else if (version2 == null) {
            return 1;
        }

        if (version1.isEmpty() && version2.isEmpty()) {
            return 0;
        } else if (version1.isEmpty()) {
            return -1;
        } else if (version2.isEmpty()) {
            return 1;
        }

        // trim & to lowerCase
        version1 = version1.trim().toLowerCase();
        version2 = version2.trim().toLowerCase();

        if (version1.isEmpty() && version2.isEmpty()) {
            return 0;
        } else if (version1.isEmpty()) {
            return -1;
        } else if (version2.isEmpty()) {
            return 1;
        }

        /// remove leading 'v'
        if (version1.startsWith("v")) {
            version1 = version1.substring(1);
        }
        if (version2.startsWith("v")) {
            version2 = version2.substring(1);
        }

        if (version1.isEmpty() && version2.isEmpty()) {
            return 0;
        } else if (version1.isEmpty()) {
            return -1;
        } else if (version2.isEmpty()) {
            return 1;
        }

        String delims = "\\.";
        // A limit of -1 keeps trailing empty segments, so "1.2." has three segments; empty
        // segments compare as 0.
        String[] vs1 = version1.split(delims, -1);
        String[] vs2 = version2.split(delims, -1);

        int length = Math.min(vs1.length, vs2.length);
        for (int i = 0; i < length; ++i) {
            int diff = 0;
            if (vs1[i].isEmpty()) {
                vs1[i] = "0";
            }
            if (vs2[i].isEmpty()) {
                vs2[i] = "0";
            }
            try {
                // Segments compare by their difference clamped to int range, so only the sign is
                // meaningful. A segment that Long.parseLong rejects, such as "1a", falls back to
                // string order, e.g. "1a" against "2" gives -1.
                long untruncatedDiff = Long.parseLong(vs1[i]) - Long.parseLong(vs2[i]);
                if (untruncatedDiff < Integer.MIN_VALUE) {
                    diff = Integer.MIN_VALUE;
                } else if (untruncatedDiff > Integer.MAX_VALUE) {
                    diff = Integer.MAX_VALUE;
                } else {
                    diff = (int) untruncatedDiff;
                }
            } catch (Throwable ignore) {
                diff = vs1[i].compareTo(vs2[i]);
            }

            if (diff != 0) {
                return diff;
            }
        }
        // If all shared segments match, the version with more segments is larger: "1.2" against
        // "1.2.0" gives -1.
        if (vs1.length < vs2.length) {// vs2.length - vs1.length >= 1
            return -1;
        } else if (vs1.length > vs2.length) {// vs1.length - vs2.length >= 1
            return 1;
        }
        return 0;
    }
}
