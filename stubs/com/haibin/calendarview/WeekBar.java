/*
 * Stand-in for CalendarView's WeekBar (com.haibin.calendarview; no registry serves the library): the
 * row of weekday names over the month, one child per day from the first day of the week on. A
 * subclass may bring its own children and texts; this one shows the locale's short names.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

public class WeekBar extends LinearLayout {

    public WeekBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /** Told the day selected; weekStart is java.util.Calendar's SUNDAY, MONDAY or SATURDAY. */
    protected void onDateSelected(Calendar calendar, int weekStart, boolean isClick) {
    }

    protected void setTextColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(color);
        }
    }

    protected void onWeekStartChange(int weekStart) {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        if (getChildCount() == 0) {
            for (int i = 0; i < 7; i++) {
                TextView name = new TextView(getContext());
                name.setGravity(Gravity.CENTER);
                addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        for (int i = 0; i < 7; i++) {
            ((TextView) getChildAt(i)).setText(names[(weekStart - 1 + i) % 7 + 1]);
        }
    }

    /** Column of the day's weekday, counted from the first day of the week. */
    protected int getViewIndexByCalendar(Calendar calendar, int weekStart) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
        return (date.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
    }
}
