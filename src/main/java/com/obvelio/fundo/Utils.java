/*
 * Static helpers for the device protocol: conversion between MAC strings and bytes, between
 * seconds counted from the 2000 epoch and Calendar or Unix seconds, building Location values,
 * encoding text for the device, and lenient number, date and duration parsing that returns a
 * caller-supplied fallback instead of throwing.
 */
package com.obvelio.fundo;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 *
 * <pre>
 *     desc   : 工具类
 * </pre>
 *
 */
public class Utils {
    /**
     * 2000/1/1 0:0:0 的时间戳
     */
    private static final long SINCE2000_SINCE1970_DIFF_SECONDS = 946684800L;

    /**
     * Set once by the static block; API 19 and above use the library constant, older versions look
     * the charset up by name.
     */
    public static Charset UTF_8;
    static {
        if (Build.VERSION.SDK_INT >= 19) { // Android 4.4 KitKat
            UTF_8 = StandardCharsets.UTF_8;
        } else {
            UTF_8 = Charset.forName("UTF-8");
        }
    }

    /**
     * All formats use a fixed English locale so digits and separators do not follow the device
     * locale.
     */
    public static final SimpleDateFormat DATE_FMT_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FMT_HH_mm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FMT_HH_mm_ss = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FMT_mm_ss = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FMT_yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FMT_yyyy_MM_dd_HH_mm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

    /**
     * Formats the first six bytes as upper-case hex pairs; a negative byte prints as its unsigned
     * value, e.g. (byte)0xAB gives AB. Fewer than six bytes throws ArrayIndexOutOfBoundsException.
     */
    public static String convertMacAddress(byte[] address) {
        return String.format(Locale.US,
            "%02X:%02X:%02X:%02X:%02X:%02X", address[0], address[1], address[2], address[3], address[4], address[5]);
    }

    /**
     * Each colon-separated part is read as hex and narrowed to a byte, e.g. AB becomes 171 then
     * -85. The result is always six bytes; fewer parts leave zeros at the end.
     */
    public static byte[] convertMacAddress(String address) {
        String []dz = address.split(":");
        byte []dzsz = new byte[6];
        for (int i=0; i < dz.length; i++)
            dzsz[i] = (byte)Integer.parseInt(dz[i], 16);
        return dzsz;
    }

    public static long getSince2000Timestamp() {
        // Current Unix seconds minus the fixed offset, with no time zone correction.
        return Calendar.getInstance().getTimeInMillis() / 1000 - SINCE2000_SINCE1970_DIFF_SECONDS;
    }

    public static Calendar makeCalendarBySince2000Timestamp(long since2000Timestamp) {
        Calendar calendar = Calendar.getInstance();
        // Adds the offset back to get Unix seconds, scales to milliseconds, then subtracts the
        // default zone's raw offset (daylight saving excluded), so device values are read as local
        // wall-clock time: with a +8 h raw offset the result is 28,800,000 ms earlier than the
        // plain conversion, and its local fields show the time the value encodes in UTC.
        calendar.setTimeInMillis((since2000Timestamp + SINCE2000_SINCE1970_DIFF_SECONDS) * 1000 - calendar.getTimeZone().getRawOffset());
        return calendar;
    }

    /**
     * Starts from the current time and overwrites every field down to milliseconds; month is
     * one-based here and converted to Calendar's zero-based MONTH, e.g. 3 becomes 2.
     */
    public static Calendar makeCalendarFrom(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar makeCalendarBySince2000(byte[] yMdHms) {
        return makeCalendarBySince2000(yMdHms, 0);
    }

    public static Calendar makeCalendarBySince2000(byte[] yMdHms, int offset) {
        return makeCalendarBySince2000(yMdHms, offset, yMdHms.length - offset);
    }

    /**
     * One byte per field from offset: year since 2000, then month, day, hour, minute, second, each
     * read unsigned; fields past len default to month 1, day 1 and zero time. Example: bytes 24,
     * 3, 15 with len 3 give 2024-03-15 00:00:00.
     */
    public static Calendar makeCalendarBySince2000(byte[] yMdHms, int offset, int len) {
        return makeCalendarFrom((yMdHms[offset] & 0xFF) + 2000,
            (len > 1) ? (yMdHms[offset + 1] & 0xFF) : 1,
            (len > 2) ? (yMdHms[offset + 2] & 0xFF) : 1,
            (len > 3) ? (yMdHms[offset + 3] & 0xFF) : 0,
            (len > 4) ? (yMdHms[offset + 4] & 0xFF) : 0,
            (len > 5) ? (yMdHms[offset + 5] & 0xFF) : 0);
    }

    public static Location makeLocation(double latitude, double longitude) {
        // The provider name is a fixed label; only the coordinates are set.
        Location location = new Location("dummyprovider");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static Location makeLocation(Calendar calendar, double latitude, double longitude) {
        Location location = makeLocation(latitude, longitude);
        // The time is left unset when calendar is null.
        if (calendar != null)
            location.setTime(calendar.getTimeInMillis());
        return location;
    }

    public static Location makeLocation(Calendar calendar, double latitude, double longitude, double altitude) {
        Location location = makeLocation(calendar, latitude, longitude);
        location.setAltitude(altitude);
        return location;
    }

    public static Location makeLocation(Long timestamp, double latitude, double longitude, Double altitude) {
        Location location = makeLocation(latitude, longitude);
        // Timestamp and altitude are each applied only when non-null; timestamp is epoch
        // milliseconds, as Location.setTime expects.
        if (timestamp != null)
            location.setTime(timestamp);
        if (altitude != null)
            location.setAltitude(altitude);
        return location;
    }

    /**
     * 全角转半角
     *
     * @param input String.
     * @return half-width string
     */
    public static String fullToHalf(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Maps one code value to 32 and shifts every char strictly between 65280 and 65375
            // down by 65248, e.g. 65313 becomes 65; all other chars pass through unchanged.
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    public static byte[] encodeDeviceSupportString(String src) {
        // Null or empty input yields an empty array.
        if (TextUtils.isEmpty(src))
            return new byte[0];
        byte[] ret;
        src = Utils.fullToHalf(src);
        try {
            // Encodes as little-endian UTF-16 after half-width conversion, tries two other charset
            // names if that one is unsupported, and ends with an empty array if all fail; e.g. A
            // becomes 0x41, 0x00.
            ret = src.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            try {
                ret = src.getBytes("UnicodeLittle");
            } catch (UnsupportedEncodingException e1) {
                try {
                    ret = src.getBytes("Unicode");
                } catch (Exception e2) {
                    e2.printStackTrace();
                    ret = new byte[0];
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                ret = new byte[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = new byte[0];
        }
        if (ret == null) {
            ret = new byte[0];
        } else if (ret.length > 2 && (ret[0] & 0xFF) == 0xFF && (ret[1] & 0xFF) == 0xFE) {
            // 有的手机输出会带上 Byte Order Mark。
            byte[] tmp = new byte[ret.length - 2];
            // The check needs more than two bytes, so an output of exactly the two mark bytes is
            // kept as is.
            System.arraycopy(ret, 2, tmp, 0, tmp.length);
            ret = tmp;
        }
        return ret;
    }

    public static byte[] convString2ByteArrayLimit(String src, Charset charset, int length) {
        if (src == null)
            return null;
        // Null returns null and empty returns an empty array; otherwise the text is first cut to
        // at most length chars, then shortened until its bytes fit.
        if (src.isEmpty()) return new byte[0];
        if (src.length() > length)
            src = src.substring(0, length);
        for (;;) {
            byte []bytesArr = src.getBytes(charset);
            if (bytesArr.length <= length)
                return bytesArr;
            // Each retry drops one char per six surplus bytes, rounded up: e.g. four 3-byte chars
            // with length 6 give 12 bytes, drop 1, then 9 bytes, drop 1, then 6 bytes, which is
            // returned.
            final int descSz = (int)Math.ceil((bytesArr.length - length) / 6d);
            // 截去 descSz 个字符再尝试
            src = src.substring(0, src.length() - descSz);
        }
    }

    public static Long parseLong(String s, Long ifNFE) {
        // Catches any Throwable, so null or malformed input returns ifNFE; the other parse helpers
        // below follow the same rule.
        try {
            return Long.parseLong(s);
        } catch (Throwable throwable) {
            return ifNFE;
        }
    }

    public static Long parseLong(String s) {
        return parseLong(s, null);
    }

    public static Integer parseInteger(String s, Integer ifNFE) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable throwable) {
            return ifNFE;
        }
    }

    public static Integer parseInteger(String s) {
        return parseInteger(s, null);
    }
    /**
     * Primitive variant: failures return ifNFE, and 0 in the one-argument form.
     */
    public static int parseInt(String s, int ifNFE) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable throwable) {
            return ifNFE;
        }
    }

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static Double parseDouble(String s, Double ifNFE) {
        try {
            return Double.parseDouble(s);
        } catch (Throwable throwable) {
            return ifNFE;
        }
    }

    public static Double parseDouble(String s) {
        return parseDouble(s, null);
    }

    public static Float parseFloat(String s, Float ifNFE) {
        try {
            return Float.parseFloat(s);
        } catch (Throwable throwable) {
            return ifNFE;
        }
    }

    public static Float parseFloat(String s) {
        return parseFloat(s, null);
    }

    public static Date parseDate(String s, SimpleDateFormat sdf, Date ifFailure) {
        // Any parse failure, including a null string or format, returns ifFailure.
        try {
            return sdf.parse(s);
        } catch (Throwable throwable) {
            return ifFailure;
        }
    }

    public static Date parseDate(String s, SimpleDateFormat sdf) {
        return parseDate(s, sdf, null);
    }

    /**
     * 表示时分的字符形如 XX:XX
     * @param is 将时分转换为秒 HH:mm 将会被转换为秒数 (Long)
     * @param ifFailure 出现异常时返回此对象
     * @return HH:mm 转换为秒，字符串格式不对时返回 ifFailure
     */
    public static Long parseDurationFromHHmm(String is, Long ifFailure) {
        // Splits at the first colon, e.g. 08:30 gives 60 × (8 × 60 + 30) = 30600 seconds; text
        // without a colon or with a non-numeric part returns ifFailure, and a null string throws
        // NullPointerException.
        int index = is.indexOf(':');
        if (index < 0)
            return ifFailure;

        Long h = Utils.parseLong(is.substring(0, index), null);
        if (h == null)
            return ifFailure;
        // Everything after the first colon is parsed as minutes, so 1:2:3 fails, and minutes are
        // not range-limited, e.g. 10:75 yields 40500.
        Integer m = Utils.parseInteger(is.substring(index + 1), null);
        if (m == null)
            return ifFailure;

        return 60L * (h * 60 + m);
    }

    public static String getThrowableMessage(Throwable throwable) {
        if (throwable == null)
            return "";
        // Appends each cause in the chain after a Caused by marker, e.g. A caused by B gives A's
        // text, Caused by, then B's text.
        StringBuilder sb = new StringBuilder(throwable.toString());
        while ((throwable = throwable.getCause()) != null) {
            sb.append(" Caused by: ").append(throwable.toString());
        }
        return sb.toString();
    }

    public static long toSince2000Timestamp(long since1970Timestamp) {
        // Input and output are in seconds; it uses the same fixed offset as getSince2000Timestamp,
        // so both give the same value for the same instant.
        return since1970Timestamp - SINCE2000_SINCE1970_DIFF_SECONDS;
    }
}
