/*
 * Converts between the app's fixed-format date strings and Date values, and builds the label lists
 * the charts step through. Machine formats go through format() with Locale.ENGLISH, so digits and
 * field text match on every phone. Text for the user goes through localized() or the default
 * locale instead. parse() turns bad or null input into null, which steps() answers with an empty
 * list and the String formatters with their input.
 */
package com.valbelia.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date labels of the report screens. Stored dates are "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or
 * "yyyy-MM" strings; text shown to the user follows the phone's language.
 */
public class DateUtils {

    private static SimpleDateFormat format(String pattern) {
        // A fresh formatter on each call, since SimpleDateFormat keeps mutable state while
        // formatting and parsing.
        return new SimpleDateFormat(pattern, Locale.ENGLISH);
    }

    /** The best pattern for the skeleton in the phone's language, e.g. "MMM yyyy" for "yyyyMMM". */
    private static String localized(Date date, String skeleton) {
        Locale locale = Locale.getDefault();
        // Android reorders and punctuates the skeleton's fields for the locale, so field order and
        // separators follow the user's language.
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton);
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /** Parses the start of text with the pattern (so "yyyy-MM" also reads "2024-03-05"), or null. */
    private static Date parse(String text, String pattern) {
        try {
            return format(pattern).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** A "yyyy-MM-dd" date, or null when it cannot be read. */
    public static Date parseDate(String date) {
        return parse(date, "yyyy-MM-dd");
    }

    /**
     * Every day from start to end, both included, as "yyyy-MM-dd": ("2024-02-28", "2024-03-01")
     * gives 2024-02-28, 2024-02-29, 2024-03-01. Empty when a date cannot be read.
     */
    public static List<String> getDays(String start, String end) {
        return steps(start, end, "yyyy-MM-dd", Calendar.DAY_OF_MONTH);
    }

    /**
     * Every month from start to end, both included, as "yyyy-MM". The dates may be "yyyy-MM" or
     * longer: ("2023-11", "2024-01-20") gives 2023-11, 2023-12, 2024-01.
     */
    public static List<String> getMonths(String start, String end) {
        return steps(start, end, "yyyy-MM", Calendar.MONTH);
    }

    private static List<String> steps(String start, String end, String pattern, int field) {
        List<String> list = new ArrayList<>();
        // Both ends use the same pattern, so for months any day part is ignored and counting
        // starts on the first of the month.
        Date from = parse(start, pattern);
        Date to = parse(end, pattern);
        if (from == null || to == null) {
            return list;
        }
        SimpleDateFormat format = format(pattern);
        // Calendar.add carries over month and year ends, which takes 2024-02-29 to 2024-03-01 and
        // 2023-12 to 2024-01.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        // Inclusive of end; a start later than end gives an empty list.
        while (!calendar.getTime().after(to)) {
            list.add(format.format(calendar.getTime()));
            calendar.add(field, 1);
        }
        return list;
    }

    /**
     * The sampling times of a day as "yyyy-MM-dd HH:mm": from start every minutes, then end itself,
     * so 00:00 to 23:59 every 10 minutes gives 00:00 ... 23:50 and 23:59 (145 labels).
     */
    public static List<String> getMinutes(Date start, Date end, int minutes) {
        List<String> list = new ArrayList<>();
        SimpleDateFormat format = format("yyyy-MM-dd HH:mm");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Stops before end and then adds end once, so a step landing exactly on end is not listed
        // twice. For example, 00:00 to 01:00 every 30 gives 00:00, 00:30, 01:00; minutes must be
        // positive for the loop to end.
        while (calendar.getTime().before(end)) {
            list.add(format.format(calendar.getTime()));
            calendar.add(Calendar.MINUTE, minutes);
        }
        list.add(format.format(end));
        return list;
    }

    /** Calendar days from start to end: the same day gives 0, the next day 1. */
    public static int daysBetween(Date start, Date end) {
        long day = 24L * 60 * 60 * 1000;
        // Both dates are moved to local midnight first. Rounding absorbs the hour lost or gained
        // on a daylight-saving day, so 23 or 25 hours still count as 1; an end before start gives
        // a negative count.
        return (int) Math.round((dayStart(end) - dayStart(start)) / (double) day);
    }

    private static long dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The name of the weekday, such as "Tuesday". */
    public static String getDayForWeek(Context context, Date date) {
        // Takes the locale from the context's configuration, not Locale.getDefault as the other
        // labels do.
        return new SimpleDateFormat("EEEE", context.getResources().getConfiguration().locale).format(date);
    }

    /** The date in the phone's long style, such as "March 5, 2024". */
    public static String formateDateCommonUse(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
    }

    /** Such as "Mar 5, 2024". */
    public static String formateDate_YearMonthDay(Date date) {
        return localized(date, "yyyyMMMd");
    }

    /** Such as "Mar 2024". */
    public static String formateDate_YearMonth(Date date) {
        return localized(date, "yyyyMMM");
    }

    /** A "yyyy-MM" month as formateDate_YearMonth shows it; the text itself when unreadable. */
    public static String formateDate_YearMonth(String yearMonth) {
        Date date = parse(yearMonth, "yyyy-MM");
        return date == null ? yearMonth : formateDate_YearMonth(date);
    }

    /** The month name of a "yyyy-MM" month, such as "March"; the text itself when unreadable. */
    public static String formateDate_Month(String yearMonth) {
        Date date = parse(yearMonth, "yyyy-MM");
        return date == null ? yearMonth : localized(date, "MMMM");
    }

    /** Such as "Mar 5". */
    public static String formateDate_MonthDay(Date date) {
        return localized(date, "MMMd");
    }

    public static String formateDate_yyyyMMdd_HHmm(Date date) {
        return format("yyyy-MM-dd HH:mm").format(date);
    }

    /** A "yyyy-MM-dd HH:mm[:ss]" time cut to minutes; the text itself when unreadable. */
    public static String formateDate_yyyyMMdd_HHmm(String time) {
        Date date = parse(time, "yyyy-MM-dd HH:mm");
        return date == null ? time : formateDate_yyyyMMdd_HHmm(date);
    }

    /** A "yyyy-MM-dd HH:mm" time as "MM/dd HH:mm" for symbol "/"; the text itself when unreadable. */
    public static String formatDate_MMddHHmmWithSymbol(String time, String symbol) {
        Date date = parse(time, "yyyy-MM-dd HH:mm");
        // The symbol is quoted into the pattern, so its letters print as they are instead of being
        // read as fields. "2024-03-05 08:15" with "/" gives "03/05 08:15".
        return date == null ? time : format("MM'" + symbol + "'dd HH:mm").format(date);
    }

    /** A "yyyy-MM-dd HH:mm" time as "dd/MM HH:mm" for symbol "/"; the text itself when unreadable. */
    public static String formatDate_ddMMHHmmWithSymbol(String time, String symbol) {
        Date date = parse(time, "yyyy-MM-dd HH:mm");
        // "2024-03-05 08:15" with "/" gives "05/03 08:15".
        return date == null ? time : format("dd'" + symbol + "'MM HH:mm").format(date);
    }

    /** Such as "2021.01" for symbol ".". */
    public static String formatDate_yyyy_MM_WithSymbol(Date date, String symbol) {
        return format("yyyy'" + symbol + "'MM").format(date);
    }

    /** Such as "01.2021" for symbol ".". */
    public static String formatDate_MM_yyyy_WithSymbol(Date date, String symbol) {
        return format("MM'" + symbol + "'yyyy").format(date);
    }
}
