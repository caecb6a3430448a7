/*
 * A thin static front over SharedPreUtil's string store, plus day paging. getAddDay and
 * getSubtractDay both go through addDays, which parses the date, moves a Calendar by whole days
 * and formats the result with the same pattern.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Saved strings (the weather and location cache) and day paging over "yyyy-MM-dd" dates.
 */
public class UTIL {

    public static void savePre(Context context, String name, String key, String value) {
        SharedPreUtil.savePre(context, name, key, value);
    }

    /**
     * Gives "" for a key never saved.
     */
    public static String readPre(Context context, String name, String key) {
        return SharedPreUtil.readPre(context, name, key);
    }

    /** The day after a "yyyy-MM-dd" date: "2024-02-28" gives "2024-02-29". */
    public static String getAddDay(String date) {
        return addDays(date, 1);
    }

    /** The day before a "yyyy-MM-dd" date: "2024-03-01" gives "2024-02-29". */
    public static String getSubtractDay(String date) {
        return addDays(date, -1);
    }

    private static String addDays(String date, int days) {
        // The English-locale formatter from Utils keeps the digits ASCII whatever the device
        // language is.
        SimpleDateFormat format = Utils.setSimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Adding to DAY_OF_MONTH carries over into month and year: "2024-12-31" plus 1 gives
        // "2025-01-01".
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return format.format(calendar.getTime());
    }
}
