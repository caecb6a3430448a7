/*
 * Static helpers used across the screens. They cover BigDecimal rounding of number text, unit
 * conversions, step-based distance and energy estimates, "yyyy-MM-dd" date work, weekday masks,
 * byte helpers, and Android lookups for contacts, packages, notification permission and app
 * launching. Every number formatter funnels into setformat(int, String), and the pace helpers
 * build on getPaceForWatch1. The only mutable state is lastClickTime, which all callers of
 * isFastClick share.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.app.NotificationManagerCompat;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.EcgDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.obvelio.utils.NumberUtils;
import com.obvelio.utils.PaceUtils;
import com.valbelia.fundo.util.UIUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Formatting, unit conversion and small device helpers shared by the screens.
 */
public class Utils {

    /** 手机厂商 */
    public static final String mtyb = Build.MANUFACTURER;

    /**
     * Miles per km. getUnit_pace divides by this factor, because a mile is longer than a km and so
     * the time per mile is larger.
     */
    private static final double KM_TO_MILE = 0.6213712;
    private static final double KCAL_TO_KJ = 4.184;
    /**
     * Milliseconds that isFastClick requires between two accepted calls.
     */
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Time of the last isFastClick call, whether it was accepted or not. It is static, so all
     * screens share one debounce.
     */
    private static long lastClickTime;

    /**
     * Returns a new formatter on every call, since SimpleDateFormat holds parse state and cannot
     * be shared between threads. Locale.ENGLISH keeps month names and digits the same on every
     * device.
     */
    public static SimpleDateFormat setSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH);
    }

    /**
     * The value rounded half up to the given number of decimals, trailing zeros kept and '.' as
     * separator: setformat(1, "36.55") gives "36.6", setformat(2, "2.5") gives "2.50".
     */
    public static String setformat(int scale, String value) {
        // trim() lets padded text through. Non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException. toPlainString avoids exponent forms such as "1E+3".
        return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    public static String setformat(int scale, double value) {
        // Going through String.valueOf rounds the printed decimal rather than the binary value, so
        // 2.675 with scale 2 gives "2.68".
        return setformat(scale, String.valueOf(value));
    }

    public static String setformat(int scale, float value) {
        return setformat(scale, String.valueOf(value));
    }

    public static String setformat(int scale, int value) {
        return setformat(scale, String.valueOf(value));
    }

    public static double decimalTo2(double value, int scale) {
        // Uses the same string route as setformat: decimalTo2(2.675, 2) gives 2.68, where new
        // BigDecimal(2.675) would round to 2.67.
        return new BigDecimal(String.valueOf(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** German shows dates day first. */
    public static boolean isDe() {
        return "de".equals(getLanguage());
    }

    /**
     * Reverses the order of the "-" separated fields: "2024-03-05" and "05-03-2024" turn into each
     * other.
     */
    public static String dateInversion(String date) {
        // Works for any number of fields. Text without "-" comes back unchanged.
        String[] parts = date.split("-");
        StringBuilder builder = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            builder.append(parts[i]);
            if (i > 0) builder.append("-");
        }
        return builder.toString();
    }

    /**
     * The day of the week of a "yyyy-MM-dd" date, Monday 1 to Sunday 7.
     */
    public static int dayForWeek(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(setSimpleDateFormat("yyyy-MM-dd").parse(date));
        // Calendar counts Sunday 1 to Saturday 7. Subtracting one gives Monday 1 and Sunday 0, and
        // Sunday is then moved to 7, so "2024-03-03", a Sunday, gives 7.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return day == 0 ? 7 : day;
    }

    /**
     * The days set in a repeat mask, bit 0 Sunday to bit 6 Saturday, as short day names.
     */
    public static String getFrequency(Context context, int repeat) {
        // Only the low seven bits count, here and in the loop below, so higher bits never change
        // the result.
        if ((repeat & 0x7F) == 0) {
            return context.getString(R.string.alarm_repeat_once);
        }
        if ((repeat & 0x7F) == 0x7F) {
            return context.getString(R.string.alarm_repeat_everyday);
        }
        // The names follow the default locale. The array is indexed from Calendar.SUNDAY (1), and
        // index 0 goes unused.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Example: repeat 0x22 sets bits 1 and 5, giving Monday and Friday joined by a space,
            // "Mon Fri" in English.
            if ((repeat & (1 << i)) != 0) {
                if (builder.length() > 0) builder.append(" ");
                builder.append(names[Calendar.SUNDAY + i]);
            }
        }
        return builder.toString();
    }

    /** A string of '0'/'1' read as a binary number: "1111111" gives 0x7F. */
    public static byte getFbyte(String bits) {
        // Values above 127 wrap in the cast: "11111111" parses to 255 and becomes -1 as a byte.
        // Characters other than 0 and 1 throw NumberFormatException.
        return (byte) Integer.parseInt(bits, 2);
    }

    public static byte[] arraycat(byte[] first, byte[] second) {
        // copyOf grows the first array with zeros, and the second array is then copied over that
        // tail. Neither input is changed.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** Each char as one byte (its low 8 bits). */
    public static byte[] getBytesByChars(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Chars above 0xFF lose their high byte, so only ASCII and Latin-1 text comes through
            // intact.
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    public static int toint(String value) {
        return NumberUtils.parseInt(value);
    }

    public static float tofloat(String value) {
        return NumberUtils.parseFloat(value);
    }

    public static double toDouble(String value) {
        return NumberUtils.parseDouble(value);
    }

    public static boolean isNumeric(String value) {
        // Accepts an optional minus sign, then digits, then an optional fraction of at least one
        // digit. "-3.5" passes; "3.", "+3" and "1e5" do not.
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }

    /** km to miles. */
    public static double getUnit_km(double km) {
        // 10 km gives about 6.21 miles.
        return km * KM_TO_MILE;
    }

    /** kcal to kJ. */
    public static double getUnit_kal(double kcal) {
        // 100 kcal gives 418.4 kJ.
        return kcal * KCAL_TO_KJ;
    }

    /** Seconds per km to seconds per mile. */
    public static long getUnit_pace(long secondsPerKm) {
        // Example: 300 s/km divided by 0.6213712 is 482.8, which rounds to 483 s per mile.
        return Math.round(secondsPerKm / KM_TO_MILE);
    }

    public static int getUnit_pace(int secondsPerKm) {
        return (int) getUnit_pace((long) secondsPerKm);
    }

    /** A pace text ("5'30''", "5.5" minutes or plain seconds) in seconds. */
    public static long parsePaceString(String pace) {
        return PaceUtils.string2Seconds(pace);
    }

    /**
     * Seconds per km from a duration in seconds and a distance in metres; 0 without distance.
     */
    public static double getPaceForWatch1(String duration, String distance) {
        double metres = toDouble(distance);
        // A distance of zero or less returns 0 instead of an infinite pace.
        if (metres <= 0) return 0;
        // Example: 330 s over 1000 m gives 330 s per km.
        return toDouble(duration) / (metres / 1000d);
    }

    /**
     * Minutes per km from a duration in seconds and a distance in metres, split at the decimal
     * point with two decimals: 330 s over 1000 m gives {"5", "50"}.
     */
    public static String[] getPace(String duration, String distance) {
        String pace = setformat(2, getPaceForWatch1(duration, distance) / 60d);
        // setformat with scale 2 always leaves a '.', so the array has two parts. The second part
        // is hundredths of a minute, not seconds: 5.50 means 5 min 30 s.
        return pace.split("\\.");
    }

    /**
     * Distance in metres walked in the given steps, from a stride of 0.415 (men) or 0.413 (women)
     * times the height in cm. The stride does not depend on the walking time.
     */
    public static double calcDistanceBySteps(boolean male, int heightCm, int weightKg, int steps, int seconds) {
        // Example: 1000 steps at 170 cm for a man gives 1000 × 170 × 0.415 / 100 = 705.5 m.
        return steps * heightCm * (male ? 0.415 : 0.413) / 100d;
    }

    /**
     * Energy in calories (1/1000 kcal) spent walking the given steps: weight in kg times km
     * times 1.036 kcal.
     */
    public static double calcConsumeBySteps(boolean male, int heightCm, int weightKg, int steps, int seconds) {
        // The distance is in metres rather than km, which multiplies by 1000 and is why the result
        // is in calories. Example: 60 kg over 705.5 m gives about 43 854, which is 43.9 kcal.
        return weightKg * calcDistanceBySteps(male, heightCm, weightKg, steps, seconds) * 1.036;
    }

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    public static double getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
        // Haversine on a sphere with the WGS84 equatorial radius of 6378137 m. The parameters take
        // longitude before latitude.
        double lat1 = Math.toRadians(latitude1);
        double lat2 = Math.toRadians(latitude2);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(longitude2 - longitude1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min(1, …) stops rounding error from pushing the asin argument past 1, which would give
        // NaN for nearly opposite points.
        return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * The mean of the heart rates of an ECG measurement (its ";"-joined hearts, zeros skipped),
     * "0" when it has none.
     */
    public static String getHeart(Ecg ecg) {
        int sum = 0;
        int count = 0;
        // Null hearts give "0". Entries that toint turns into zero or less are left out of both
        // the sum and the count.
        if (ecg.getHearts() != null) {
            for (String heart : ecg.getHearts().split(";")) {
                int value = toint(heart);
                if (value > 0) {
                    sum += value;
                    count++;
                }
            }
        }
        // Example: "70;0;80" averages 70 and 80 to "75". The float division and Math.round round
        // half up, so 70 and 71 give "71".
        return String.valueOf(count == 0 ? 0 : Math.round(sum / (float) count));
    }

    /**
     * The bound watch's ECG measurements of the day ("yyyy-MM-dd"), newest first.
     */
    public static List<Ecg> getEcgList(String date) {
        Context context = BTNotificationApplication.getInstance();
        // Runs a greenDAO query on the calling thread. Filtering by the address from
        // SharedPreUtil.getDeviceAddress keeps records of other watches out.
        return BTNotificationApplication.getDaoSession(context).getEcgDao().queryBuilder()
                .where(EcgDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(context)), EcgDao.Properties.Date.eq(date))
                .orderDesc(EcgDao.Properties.BinTime)
                .list();
    }

    /** The auto-measure intervals in minutes offered for body temperature. */
    public static List<String> getTemperatureList() {
        // Returns a new ArrayList on every call, so a caller can add to it or sort it without
        // affecting later results.
        return new ArrayList<>(Arrays.asList("10", "20", "30", "40", "50", "60"));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** dp to whole px, as UIUtil.dip2px. */
    public static int dip2px(Context context, float dp) {
        return UIUtil.dip2px(context, dp);
    }

    public static int dip2pixel(Context context, float dp) {
        return UIUtil.dip2px(context, dp);
    }

    public static float dip2pxfloat(Context context, float dp) {
        // Unlike dip2px, this result is not rounded: 1.5 dp at density 2.0 gives 3.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * True when at least MIN_CLICK_DELAY_TIME has passed since the previous call, so a quick
     * second tap gives false.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean allowed = now - lastClickTime >= MIN_CLICK_DELAY_TIME;
        // The stamp is updated even when the call is refused. Calls at t, t+600 and t+1200 ms
        // therefore give true, false, false, since each refused call restarts the wait.
        lastClickTime = now;
        return allowed;
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** Whether the app may post notifications. */
    public static boolean notificationIsOpen(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Whether Google Maps is installed. */
    public static boolean getisgooglemap(Context context) {
        try {
            // Flags 0 requests no extra details. Only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app of the package; when it has no launcher entry the pending intent is sent
     * instead.
     */
    public static void doStartApplicationWithPackageName(Context context, String packageName, PendingIntent pendingIntent) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is required when context is not an Activity, such as a service or the
            // application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (pendingIntent != null) {
            try {
                // A cancelled pending intent is only logged. The method gives the caller no result
                // either way.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The name of the contact with this number, or null when none matches.
     */
    public static String getContactNameFromPhoneBook(Context context, String number) {
        if (number == null || number.isEmpty()) return null;
        // Uri.encode keeps characters such as '+' and '#' in the number from breaking the path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // try-with-resources closes the cursor on every path, including the early return. A null
        // cursor is allowed there.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SecurityException e) {
            // This is thrown without the READ_CONTACTS permission. The method then returns null,
            // the same as for no match.
            e.printStackTrace();
        }
        return null;
    }
}
