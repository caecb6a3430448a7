/*
 * Checks the menstrual setup flow through its screens. The first test picks the period length,
 * cycle length and last start on MenstrualSettingActivity's wheel pickers, follows the started
 * Intent to MenstrualActivity, and compares each calendar day's mark with a fresh
 * MenstrualCalculate result. The second test stores a cycle under NAME_PERIOD, sets the reminder
 * and reads the SettingPkt that a ConnectedWatch received. choose finds the visible WheelViews in
 * view-tree order and turns each one, calling its change listener by hand. click clears the
 * ProcessState tap guard first, so taps that follow each other quickly all count.
 */
package com.valbelia.fundo.btnotification.newui2.menstrual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.ProcessState;
import com.valbelia.fundo.view.menstrual.SchemeData;
import com.valbelia.utils.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The cycle as the user sets it up: it shows on the calendar, and its reminder goes to the watch. */
@RunWith(RobolectricTestRunner.class)
public class MenstrualSettingActivityTest {
    @Rule
    public final ProcessState state = new ProcessState();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aCycleSetUpShowsItsPeriodsAndOvulationDaysOnTheCalendar() {
        MenstrualSettingActivity setting = Robolectric.buildActivity(MenstrualSettingActivity.class).setup().get();
        choose(setting, R.id.ll_period_length_select, 6 - 3);   // 6 days, of 3..15
        choose(setting, R.id.ll_cycle_length_select, 30 - 17); // 30 days, of 17..60
        Calendar start = MenstrualCalculateTest.day(-9);
        // The year wheel counts from 2000 and the month and day wheels from 0. A start of 15 March
        // 2024, for example, becomes 24, 2, 14.
        choose(setting, R.id.ll_last_period_select, start.getYear() - 2000, start.getMonth() - 1, start.getDay() - 1);
        click(setting, R.id.btn_start_use);

        Intent next = shadowOf(setting).getNextStartedActivity();
        MenstrualActivity menstrual = Robolectric.buildActivity(MenstrualActivity.class, next).setup().get();
        CalendarView calendarView = menstrual.findViewById(R.id.calendarView);
        // init runs again so that the calculation reads what the setting screen just saved.
        MenstrualCalculate.getInstance().init();
        Map<String, Calendar> expected = MenstrualCalculate.getInstance().getPeriodSchemeMap();
        // Every day from the chosen start through day 69 must show the same scheme type and
        // ovulation flag as the calculation.
        for (int offset = -9; offset < 70; offset++) {
            SchemeData shown = select(calendarView, offset);
            SchemeData calculated = MenstrualCalculateTest.mark(expected, offset);
            assertEquals("day " + offset, calculated.getSchemeType(), shown.getSchemeType());
            assertEquals("day " + offset, calculated.isOvulation(), shown.isOvulation());
        }
        // 30 - 9 safe - 10 fertile = 11 days from a start to the fertile days, whose 6th is the ovulation day
        TextView future = menstrual.findViewById(R.id.tv_period_future);
        // -9 + 30 = 21 is the first predicted start.
        select(calendarView, 21);
        assertEquals(menstrual.getString(R.string.period_future_is_period), future.getText().toString());
        // Day 21 + 11 is the first fertile day, and 5 days later is day 37, which is 14 days
        // before the next start on day 51.
        select(calendarView, 21 + 11 + 5);
        assertEquals(menstrual.getString(R.string.period_future_is_ovulation), future.getText().toString());
        assertTrue(select(calendarView, -9).isPeriodStart());
    }

    @Test
    public void theReminderSetIsSentToTheWatch() {
        // Watch type 2 and the static reminder flag are set before the screen is built.
        SharedPreUtil.savePre(app, "USER", "WATCH", "2");
        MainService.MENSTRUAL_REMIND = true;
        Calendar start = MenstrualCalculateTest.day(-3);
        java.util.Calendar lastPeriod = java.util.Calendar.getInstance();
        lastPeriod.add(java.util.Calendar.DATE, -3);
        SPUtils.putBoolean(app, "NAME_PERIOD", "IS_PERIOD_FIRST_SET", false);
        SPUtils.putInt(app, "NAME_PERIOD", "PERIOD_LENGTH", 5);
        SPUtils.putInt(app, "NAME_PERIOD", "CYCLE_LENGTH", 28);
        // LAST_PERIOD is stored as the start's time in milliseconds, written as a String.
        SPUtils.putString(app, "NAME_PERIOD", "LAST_PERIOD", String.valueOf(lastPeriod.getTimeInMillis()));
        TreeMap<String, List<Calendar>> periods = new TreeMap<>();
        List<Calendar> days = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            days.add(MenstrualCalculateTest.day(i - 3));
        }
        // The map's key is the first day's toString(), three days ago, which matches the day list
        // built just above.
        periods.put(start.toString(), days);
        SPUtils.saveObject(app, "NAME_PERIOD", "PERIOD_MAP", periods);
        ConnectedWatch watch = new ConnectedWatch("C0:FF:EE:00:00:27");
        try {
            MenstrualSettingActivity setting = Robolectric.buildActivity(MenstrualSettingActivity.class).setup().get();
            choose(setting, R.id.tb_remind_setting, 0, 21, 30); // on, the day before at 21:30

            // Gives the send time to reach the watch before the packet is read.
            ConnectedWatch.run(1000);
            FunDoPkt sent = watch.nextPacket();
            assertEquals(SettingPkt.KEY_SET_MENSTRUAL_REQ, sent.getKey());
            // -1440 + 21 * 60 + 30 = -150 minutes from the start day's midnight
            assertArrayEquals(new byte[]{(byte) (start.getYear() - 2000), (byte) start.getMonth(), (byte) start.getDay(),
                    5, 28, 5, 1, (byte) 0xFF, (byte) 0x6A}, sent.getPayload());
            assertEquals(-150, SPUtils.getInt(app, "NAME_PERIOD", "DIFF_MINUTES"));
        } finally {
            // The flag is static and the watch stays connected for the process, so both are reset
            // even when an assertion fails.
            MainService.MENSTRUAL_REMIND = false;
            watch.disconnect();
        }
    }

    /** Taps a row, turns the wheels of the picker it opens and confirms. */
    private static void choose(Activity screen, int rowId, int... values) {
        click(screen, rowId);
        List<WheelView> wheels = new ArrayList<>();
        // Wheels are collected in view-tree order from the content root, so the values must be
        // given in the order the picker lays out its wheels.
        collect(screen.findViewById(android.R.id.content), wheels);
        // each wheel turned as a finger would, so that the day wheel follows the month chosen
        for (int i = 0; i < values.length; i++) {
            WheelView wheel = wheels.get(i);
            int old = wheel.getValue();
            // setValue only moves the wheel. The listener is then called with the old and new
            // values so the picker reacts as it would to a drag.
            wheel.setValue(values[i]);
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, values[i]);
        }
        screen.findViewById(R.id.btnSubmit).performClick();
    }

    /** Taps as a tap of its own, past the screen's guard against double taps (a second, on the wall clock). */
    private static void click(Activity screen, int id) {
        ConnectedWatch.run(100);
        ProcessState.clearTapGuard();
        screen.findViewById(id).performClick();
    }

    private static void collect(View view, List<WheelView> wheels) {
        if (view instanceof WheelView) {
            // Hidden wheels are skipped, so a picker's hidden columns do not shift which value
            // goes to which wheel.
            if (view.getVisibility() == View.VISIBLE) wheels.add((WheelView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }

    /** Selects the day on the calendar and gives the mark it shows. */
    private static SchemeData select(CalendarView calendarView, int offsetFromToday) {
        Calendar day = MenstrualCalculateTest.day(offsetFromToday);
        calendarView.scrollToCalendar(day.getYear(), day.getMonth(), day.getDay());
        // scrollToCalendar also selects the day. get(0) throws if the selected day has no scheme.
        return (SchemeData) calendarView.getSelectedCalendar().getSchemes().get(0).getObj();
    }
}
