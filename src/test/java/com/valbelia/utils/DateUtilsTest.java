/*
 * Checks the DateUtils helpers against fixed dates. It covers day and month lists that include
 * both ends, ten-minute slots across one day, a day count, and the reformatting of stored time
 * strings.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void daysAndMonthsIncludeBothEndsAndIndexRecords() {
        // 2024 is a leap year, so the list from 02-28 to 03-01 must pass through 02-29, which
        // gives three days.
        assertEquals(Arrays.asList("2024-02-28", "2024-02-29", "2024-03-01"), DateUtils.getDays("2024-02-28", "2024-03-01"));
        // A record's chart index is its position counted from the range start.
        assertEquals(2, DateUtils.getDays("2024-02-28", "2024-03-01").size() - 1);
        // The end may carry a day part; only its month counts, so 2024-01-20 ends the list at
        // 2024-01.
        assertEquals(Arrays.asList("2023-11", "2023-12", "2024-01"), DateUtils.getMonths("2023-11", "2024-01-20"));
        // A start after the end gives an empty list rather than an error.
        assertEquals(0, DateUtils.getDays("2024-03-02", "2024-03-01").size());
    }

    @Test
    public void daySlotsEndWithTheDaysLastMinute() {
        Calendar start = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds in place. The slots are formatted to the
        // minute, so those milliseconds never show.
        start.set(2024, Calendar.MARCH, 5, 0, 0, 0);
        Calendar end = Calendar.getInstance();
        end.set(2024, Calendar.MARCH, 5, 23, 59, 0);
        List<String> slots = DateUtils.getMinutes(start.getTime(), end.getTime(), 10);
        // Stepping from 00:00 to 23:50 by 10 minutes gives 144 slots, indices 0 to 143. The 145th
        // slot, index 144, is the end time 23:59 itself.
        assertEquals(145, slots.size());
        assertEquals("2024-03-05 00:00", slots.get(0));
        // A reading at 13:27 falls in slot (13 * 60 + 27) / 10.
        assertEquals("2024-03-05 13:20", slots.get((13 * 60 + 27) / 10));
        assertEquals("2024-03-05 23:59", slots.get(144));
        // From 2024-03-01 to 2024-03-05 23:59 is four whole days plus a part day. The part day
        // does not round the result up to 5.
        assertEquals(4, DateUtils.daysBetween(DateUtils.parseDate("2024-03-01"), end.getTime()));
    }

    @Test
    public void storedTimesAreReformatted() {
        assertEquals("03/05 18:30", DateUtils.formatDate_MMddHHmmWithSymbol("2024-03-05 18:30", "/"));
        assertEquals("05/03 18:30", DateUtils.formatDate_ddMMHHmmWithSymbol("2024-03-05 18:30", "/"));
        // Seconds are dropped, not rounded, so 18:30:12 gives 18:30.
        assertEquals("2024-03-05 18:30", DateUtils.formateDate_yyyyMMdd_HHmm("2024-03-05 18:30:12"));
        assertEquals("2021.01", DateUtils.formatDate_yyyy_MM_WithSymbol(DateUtils.parseDate("2021-01-15"), "."));
        assertEquals("01.2021", DateUtils.formatDate_MM_yyyy_WithSymbol(DateUtils.parseDate("2021-01-15"), "."));
    }
}
