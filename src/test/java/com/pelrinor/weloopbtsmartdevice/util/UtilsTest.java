/*
 * Pins the results of the Utils helpers the app uses for number text, dates, watch bytes, imperial
 * units, step estimates, ECG heart rate and alarm repeat text. Tests that depend on the default
 * locale change it inside try and restore the saved one in finally, so other tests keep their
 * locale.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void setformatRoundsHalfUpKeepsZerosAndParsesBack() {
        // 36.55f is stored a little below 36.55 in binary, yet the result is 36.6, so rounding
        // follows the decimal value.
        assertEquals("36.6", Utils.setformat(1, 36.55f));
        // 36.6 × 1.8 + 32 = 97.88, shown as 97.9; parsing the text back proves it uses a dot.
        assertEquals(97.9, Double.parseDouble(Utils.setformat(1, (float) (36.6 * 1.8 + 32))), 0);
        // Trailing zeros stay: 2.5 with two decimals is "2.50".
        assertEquals("2.50", Utils.setformat(2, 2500 / 1000d));
        assertEquals("72", Utils.setformat(0, 72));
        // A String input is rounded too: 12.345 → 12.35.
        assertEquals("12.35", Utils.setformat(2, "12.345"));
        Locale saved = Locale.getDefault();
        try {
            // Under a locale whose decimal separator is a comma the text still uses a dot. The
            // double 1.45, also a little below 1.45 in binary, still rounds to 1.5.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.5", Utils.setformat(1, 1.45));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void datesAndWeekdays() throws Exception {
        // dateInversion turns yyyy-MM-dd into dd-MM-yyyy and back, so applying it twice returns
        // the input.
        assertEquals("05-03-2024", Utils.dateInversion("2024-03-05"));
        assertEquals("2024-03-05", Utils.dateInversion(Utils.dateInversion("2024-03-05")));
        // The two dates are six days apart and give 1 and 7, the two ends of the week numbering.
        assertEquals(1, Utils.dayForWeek("2024-01-01"));
        assertEquals(7, Utils.dayForWeek("2024-01-07"));
        // Adding and subtracting a day both cross a leap day, and adding also crosses a year end.
        assertEquals("2024-02-29", UTIL.getAddDay("2024-02-28"));
        assertEquals("2024-02-29", UTIL.getSubtractDay("2024-03-01"));
        assertEquals("2024-01-01", UTIL.getAddDay("2023-12-31"));
    }

    @Test
    public void bytesForTheWatch() {
        // Seven '1' characters become seven set bits, 0x7F.
        assertEquals(0x7F, Utils.getFbyte("1111111"));
        assertArrayEquals(new byte[]{0, 0, 1, (byte) 0x8C, (byte) 0xC2, 0x51, (byte) 0xF4, 0x00},
                NumberBytes.longToBytes(1_704_067_200_000L));
        // arraycat joins the arrays in argument order.
        assertArrayEquals(new byte[]{1, 2, 3}, Utils.arraycat(new byte[]{1}, new byte[]{2, 3}));
        // Each char keeps its low eight bits as one byte.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x0B}, Utils.getBytesByChars(new char[]{0xAA, 0x0B}));
    }

    @Test
    public void imperialUnitsAndStepEstimates() {
        // 10 km ≈ 6.21 miles, and 10 × 4.184 = 41.84, the kilocalorie-to-kilojoule factor.
        assertEquals(6.21, Utils.getUnit_km(10), 0.01);
        assertEquals(41.84, Utils.getUnit_kal(10), 0.01);
        // 300 × 1.609 ≈ 483, matching a per-kilometre value scaled to a mile.
        assertEquals(483, Utils.getUnit_pace(300));
        // 5'30'' is 5 × 60 + 30 = 330.
        assertEquals(330, Utils.parsePaceString("5'30''"));
        // 330 s over 1000 m gives "5" and "50", which matches 5.50 minutes rather than 5 min 30 s.
        assertArrayEquals(new String[]{"5", "50"}, Utils.getPace("330", "1000"));
        // A distance of "0" yields 0 rather than a division by zero.
        assertEquals(0, Utils.getPaceForWatch1("330", "0"), 0);
        // 10000 steps of a 170 cm man: stride 70.55 cm, so 7055 m and 60 kg * 7.055 km * 1.036 kcal.
        assertEquals(7055, Utils.calcDistanceBySteps(true, 170, 60, 10000, 0), 0.5);
        // The result is divided by 1000 to compare it with 438.5 kcal.
        assertEquals(438.5, Utils.calcConsumeBySteps(true, 170, 60, 10000, 0) / 1000d, 0.1);
    }

    @Test
    public void ecgHeartIsTheMeanOfItsRates() {
        Ecg ecg = new Ecg();
        ecg.appendHeart(70);
        ecg.appendHeart(0);
        ecg.appendHeart(75);
        // The 0 rate is left out of the mean: (70 + 75) / 2 = 72.5, shown as "73"; with the 0
        // counted the mean would be about 48.
        assertEquals("73", Utils.getHeart(ecg));
        // An Ecg with no rates gives "0".
        assertEquals("0", Utils.getHeart(new Ecg()));
    }

    @Test
    public void alarmRepeatTextNamesTheDaysOfTheMask() {
        Context context = RuntimeEnvironment.getApplication();
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            // Bit 0 names Sunday and bit 6 Saturday, listed in that order and separated by a
            // space.
            assertEquals("Sun Sat", Utils.getFrequency(context, 1 | 1 << 6));
            // An empty mask and a mask with all seven bits each map to their own string instead of
            // a list of days.
            assertEquals(context.getString(com.jinyichen.healthday.R.string.alarm_repeat_once), Utils.getFrequency(context, 0));
            assertEquals(context.getString(com.jinyichen.healthday.R.string.alarm_repeat_everyday), Utils.getFrequency(context, 0x7F));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
