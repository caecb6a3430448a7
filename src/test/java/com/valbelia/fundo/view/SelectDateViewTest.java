/*
 * Drives SelectDateView under Robolectric in the app theme. It checks the date windows the view
 * reports for the week, month and year types, and what its back and next arrows pass to the click
 * listener. Expected dates are built with daysAgo from the clock at run time, so the assertions
 * follow whatever day the tests run on.
 */
package com.valbelia.fundo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.jinyichen.healthday.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The date switch of the detail pages: the week, month and year windows, and paging through them. */
@RunWith(RobolectricTestRunner.class)
public class SelectDateViewTest {

    /**
     * This one formatter is shared by the helper and both listeners. Its pattern has the same
     * shape as the strings that getStartDate and getEndDate are compared with, e.g. 2024-03-05.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /** The pages show it in an activity of the app's theme, whose colours its layout reads. */
    private static Context themed() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    /**
     * Gives today minus the given days. daysAgo(0) is today and daysAgo(6) is the first day of a
     * seven-day window ending today. Calendar.add rolls over month ends, so 6 days before
     * 2024-03-03 is 2024-02-26.
     */
    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return DAY.format(calendar.getTime());
    }

    /** A week ends today; back moves it 7 days and tells the pager, next is refused past today. */
    @Test
    public void weekPagesBackAndStopsAtToday() {
        SelectDateView view = new SelectDateView(themed());
        view.setDataType(SelectDateView.TYPE_WEEK);
        assertEquals(daysAgo(6), view.getStartDate());
        assertEquals(daysAgo(0), view.getEndDate());

        // A one-slot array lets the anonymous listener record the last callback, because a
        // captured local variable must be effectively final.
        final String[] heard = new String[1];
        view.setClickListener(new SelectDateView.ClickListener() {
            @Override
            public void onLastClick(View v, Calendar start, Calendar end) {
                heard[0] = "last " + DAY.format(start.getTime()) + "~" + DAY.format(end.getTime());
            }

            @Override
            public void onNextClick(View v, Calendar start, Calendar end) {
                heard[0] = "next " + DAY.format(start.getTime()) + "~" + DAY.format(end.getTime());
            }
        });
        view.findViewById(R.id.iv_last).performClick();
        // Back shifts the whole window by 7 days, with both ends inclusive: days 6..0 ago become
        // 13..7 ago.
        assertEquals("last " + daysAgo(13) + "~" + daysAgo(7), heard[0]);
        view.findViewById(R.id.iv_next).performClick();
        // Next from the earlier week returns to the current one, so the window is days 6..0 ago
        // again.
        assertEquals("next " + daysAgo(6) + "~" + daysAgo(0), heard[0]);

        // Clearing the slot shows whether the next click fires at all. The window already ends
        // today, so the test expects no callback and an unchanged end date.
        heard[0] = null;
        view.findViewById(R.id.iv_next).performClick();
        assertNull(heard[0]);
        assertEquals(daysAgo(0), view.getEndDate());
    }

    /** A month is the 30 days up to today; a year the 12 months up to this one, from the 1st. */
    @Test
    public void monthAndYearWindows() {
        SelectDateView month = new SelectDateView(themed());
        month.setDataType(SelectDateView.TYPE_MONTH);
        // The 30 days count both ends. Today is daysAgo(0), so the start is daysAgo(29).
        assertEquals(daysAgo(29), month.getStartDate());

        SelectDateView year = new SelectDateView(themed());
        year.setDataType(SelectDateView.TYPE_YEAR);
        Calendar first = Calendar.getInstance();
        // Twelve months include the current one, so the start goes back 11 months; from March 2024
        // that gives April 2023.
        first.add(Calendar.MONTH, -11);
        // The year start string has month precision only (yyyy-MM), while its calendar is expected
        // to sit on the 1st of that month.
        assertEquals(new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(first.getTime()), year.getStartDate());
        assertEquals(1, year.getStartCalendar().get(Calendar.DAY_OF_MONTH));
    }
}
