/*
 * Checks the MenstrualCalculate singleton against periods stored through SPUtils. save writes the
 * period length, the cycle length and a map from each period's start to its days under
 * NAME_PERIOD, then calls init, so every scenario is read fresh. Results come from
 * getPeriodSchemeMap, keyed by Calendar.toString(), and mark reads the first scheme's SchemeData
 * for a day offset from today. As the assertions use them, scheme type 1 marks a recorded period,
 * 2 a predicted period day, 3 a fertile day and 4 a safe day.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.haibin.calendarview.Calendar;
import com.valbelia.fundo.view.menstrual.SchemeData;
import com.valbelia.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The cycle rules the calendar and the home card rest on: where the next periods, fertile and safe days fall. */
@RunWith(RobolectricTestRunner.class)
public class MenstrualCalculateTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void nextPeriodsAndOvulationFollowTheCycle() {
        // A 28-day cycle with a 5-day period that started 10 days ago, so the next period starts
        // on day -10 + 28 = 18.
        Map<String, Calendar> map = recordAndCalculate(28, 5, -10);

        assertEquals(day(18), MenstrualCalculate.getInstance().getNextPeriodCalendar());
        assertEquals(1, mark(map, -10).getSchemeType());
        assertTrue(mark(map, -10).isPeriodStart());
        // The recorded period covers days -10 to -6, so -6 is its last day.
        assertTrue(mark(map, -6).isPeriodEnd());
        // this cycle: ovulation two weeks before the next period
        assertTrue(mark(map, 4).isOvulation());
        for (int offset = 18; offset <= 22; offset++) {
            assertEquals("day " + offset, 2, mark(map, offset).getSchemeType());
        }
        assertEquals(4, mark(map, 23).getSchemeType());
        // next cycle: 9 days from its start (period then safe), 10 fertile days with the ovulation day 5th, 9 safe days
        assertEquals(3, mark(map, 27).getSchemeType());
        assertFalse(mark(map, 31).isOvulation());
        assertTrue(mark(map, 32).isOvulation());
        assertEquals(3, mark(map, 36).getSchemeType());
        assertEquals(4, mark(map, 37).getSchemeType());
        assertEquals(2, mark(map, 46).getSchemeType());
        // The recorded period ended on day -6, so no days of it are left today.
        assertEquals(0, MenstrualCalculate.getInstance().getPeriodLeftDays(map));
    }

    @Test
    public void aCycleTooShortForFertileDaysHasOnlyPeriodAndSafeDays() {
        // A 14-day cycle that started 3 days ago gives a next start on day 11. Nine days of period
        // and safe days plus ten fertile days do not fit in 14, so every day is either a period
        // day or a safe day.
        Map<String, Calendar> map = recordAndCalculate(14, 5, -3);

        for (int offset = 11; offset < 11 + 3 * 14; offset++) {
            int type = mark(map, offset).getSchemeType();
            // Each cycle begins with five period days. For example, day 16 gives (16 - 11) % 14 =
            // 5, so it expects the safe type 4.
            assertEquals("day " + offset, (offset - 11) % 14 < 5 ? 2 : 4, type);
            assertFalse(mark(map, offset).isOvulation());
        }
    }

    @Test
    public void anOverduePeriodIsExpectedFromTodayAndAStartAfterTodayIsDropped() {
        TreeMap<String, List<Calendar>> periods = new TreeMap<>();
        // A period 40 days ago and one recorded to start in 3 days. The second one lies after
        // today.
        putPeriod(periods, -40, 5);
        putPeriod(periods, 3, 5);
        save(28, 5, periods);
        Map<String, Calendar> map = MenstrualCalculate.getInstance().getPeriodSchemeMap();

        // -40 + 28 = -12 is already past, so the overdue period is expected from today.
        assertEquals(day(0), MenstrualCalculate.getInstance().getNextPeriodCalendar());
        assertEquals(2, mark(map, 0).getSchemeType());
        assertEquals(2, mark(map, 4).getSchemeType());
        // The predicted period covers days 0 to 4 only.
        assertNotEquals(2, mark(map, 5).getSchemeType());
        TreeMap<?, ?> stored = (TreeMap<?, ?>) SPUtils.readObject(app, "NAME_PERIOD", "PERIOD_MAP");
        assertEquals(1, stored.size());
        // The start after today was removed from the stored map, and only the period 40 days ago
        // remains.
        assertEquals(day(-40).toString(), stored.firstKey());
    }

    @Test
    public void daysLeftCountTheRestOfTheCurrentPeriod() {
        // The period started today covers days 0 to 4, which leaves 4 days after today. The one
        // started 2 days ago covers -2 to 2, which leaves 2.
        assertEquals(4, MenstrualCalculate.getInstance().getPeriodLeftDays(recordAndCalculate(28, 5, 0)));
        assertEquals(2, MenstrualCalculate.getInstance().getPeriodLeftDays(recordAndCalculate(28, 5, -2)));
    }

    private Map<String, Calendar> recordAndCalculate(int cycleLength, int periodLength, int startOffset) {
        TreeMap<String, List<Calendar>> periods = new TreeMap<>();
        putPeriod(periods, startOffset, periodLength);
        save(cycleLength, periodLength, periods);
        return MenstrualCalculate.getInstance().getPeriodSchemeMap();
    }

    private void save(int cycleLength, int periodLength, TreeMap<String, List<Calendar>> periods) {
        SPUtils.putInt(app, "NAME_PERIOD", "PERIOD_LENGTH", periodLength);
        SPUtils.putInt(app, "NAME_PERIOD", "CYCLE_LENGTH", cycleLength);
        SPUtils.saveObject(app, "NAME_PERIOD", "PERIOD_MAP", periods);
        // init runs after all three writes so that it reads this scenario and not an earlier one.
        MenstrualCalculate.getInstance().init();
    }

    /** A period as MenstrualActivity records it: its days from the start, under the start's key. */
    private static void putPeriod(TreeMap<String, List<Calendar>> periods, int startOffset, int length) {
        List<Calendar> days = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            days.add(day(startOffset + i));
        }
        // The key is the first day's toString(), which is the same format as the scheme map keys.
        periods.put(days.get(0).toString(), days);
    }

    static Calendar day(int offsetFromToday) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.add(java.util.Calendar.DATE, offsetFromToday);
        Calendar day = new Calendar();
        day.setYear(date.get(java.util.Calendar.YEAR));
        // java.util.Calendar counts months from 0, and this Calendar is given months from 1.
        day.setMonth(date.get(java.util.Calendar.MONTH) + 1);
        day.setDay(date.get(java.util.Calendar.DAY_OF_MONTH));
        return day;
    }

    static SchemeData mark(Map<String, Calendar> map, int offsetFromToday) {
        // This throws a NullPointerException if the day has no entry in the map. Only the first
        // scheme of a day is read.
        return (SchemeData) map.get(day(offsetFromToday).toString()).getSchemes().get(0).getObj();
    }
}
