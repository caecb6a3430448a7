/*
 * Stand-in for CalendarView's CalendarView (com.haibin.calendarview; no registry serves the
 * library): a month calendar with its week bar. A tap selects a day (unless the intercept listener
 * refuses it), a sideways fling shows the next or previous month, and the days carry the marks
 * (schemes) given by setSchemeDate/addSchemeDate. The layout may name the classes of its month
 * view, week view and week bar in the attributes month_view, week_view and week_bar_view.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout {
    int mSelectedThemeColor = Color.rgb(0x46, 0x8B, 0xDF);
    int mSelectedTextColor = Color.WHITE;
    int mCurDayTextColor = Color.rgb(0xE5, 0x39, 0x35);
    int mCurMonthTextColor = Color.rgb(0x33, 0x33, 0x33);
    int mOtherMonthTextColor = Color.rgb(0xBB, 0xBB, 0xBB);

    private final int mWeekStart = java.util.Calendar.SUNDAY;
    private final WeekBar mWeekBar;
    private final MonthView mMonthView;
    /** Null when the layout names no week view: the month then never folds up. */
    private final WeekView mWeekView;
    private boolean mShowWeek;
    private int mShownYear;
    private int mShownMonth;
    private Calendar mToday;
    private Calendar mSelected;
    private final Map<String, Calendar> mSchemes = new HashMap<>();
    private OnCalendarSelectListener mSelectListener;
    private OnCalendarInterceptListener mInterceptListener;
    private OnMonthChangeListener mMonthChangeListener;
    private OnYearChangeListener mYearChangeListener;
    private final GestureDetector mGestureDetector;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mWeekBar = create(context, attribute(attrs, "week_bar_view"), WeekBar.class);
        mMonthView = create(context, attribute(attrs, "month_view"), MonthView.class);
        String weekViewClass = attribute(attrs, "week_view");
        mWeekView = weekViewClass == null ? null : create(context, weekViewClass, WeekView.class);
        addView(mWeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mMonthView.mCalendarView = this;
        if (mWeekView != null) {
            mWeekView.mCalendarView = this;
            mWeekView.setVisibility(GONE);
            addView(mWeekView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mToday = today();
        mSelected = dayOf(mToday.getYear(), mToday.getMonth(), mToday.getDay(), true);
        mShownYear = mSelected.getYear();
        mShownMonth = mSelected.getMonth();
        mWeekBar.onWeekStartChange(mWeekStart);
        mWeekBar.onDateSelected(mSelected, mWeekStart, false);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                BaseView grid = mShowWeek ? mWeekView : mMonthView;
                Calendar day = grid.dayAt(e.getX() - grid.getLeft(), e.getY() - grid.getTop());
                if (day != null) {
                    onDayClick(day);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                int step = velocityX < 0 ? 1 : -1;
                if (mShowWeek) {
                    java.util.Calendar date = toDate(mSelected);
                    date.add(java.util.Calendar.DATE, 7 * step);
                    select(dayOf(date), false);
                } else {
                    java.util.Calendar date = java.util.Calendar.getInstance();
                    date.clear();
                    date.set(mShownYear, mShownMonth - 1 + step, 1);
                    showMonth(date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH) + 1);
                }
                return true;
            }
        });
        refresh();
    }

    /** The value of a layout attribute, looked up by name. */
    private static String attribute(AttributeSet attrs, String name) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (name.equals(attrs.getAttributeName(i))) {
                    return attrs.getAttributeValue(i);
                }
            }
        }
        return null;
    }

    private static <T extends View> T create(Context context, String className, Class<T> base) {
        try {
            Class<?> type = className == null ? base : Class.forName(className);
            return base.cast(type.getConstructor(Context.class).newInstance(context));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        mInterceptListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        mYearChangeListener = listener;
    }

    /** One day at a time is the only way this stand-in selects. */
    public void setSelectSingleMode() {
    }

    /**
     * The third colour is ignored, unlike the library, which uses it for a selected day's second
     * line of text.
     */
    public void setSelectedColor(int selectedThemeColor, int selectedTextColor, int selectedSecondTextColor) {
        mSelectedThemeColor = selectedThemeColor;
        mSelectedTextColor = selectedTextColor;
        invalidateGrids();
    }

    /** The last two colours are for a second line of text under the numbers, which this stand-in has not. */
    public void setTextColor(int curDayTextColor, int curMonthTextColor, int otherMonthTextColor,
                             int curMonthSecondTextColor, int otherMonthSecondTextColor) {
        mCurDayTextColor = curDayTextColor;
        mCurMonthTextColor = curMonthTextColor;
        mOtherMonthTextColor = otherMonthTextColor;
        mWeekBar.setTextColor(curMonthTextColor);
        invalidateGrids();
    }

    public Calendar getSelectedCalendar() {
        return mSelected;
    }

    public int getCurYear() {
        return mToday.getYear();
    }

    public int getCurMonth() {
        return mToday.getMonth();
    }

    public int getCurDay() {
        return mToday.getDay();
    }

    /** Takes a new day as today. */
    public void updateCurrentDate() {
        mToday = today();
        refresh();
    }

    /** Shows the day's month and selects the day. */
    public void scrollToCalendar(int year, int month, int day) {
        select(dayOf(year, month, day, true), false);
    }

    /** Replaces the marks of all days with those of the given days, keyed by Calendar.toString(). */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        mSchemes.clear();
        mSchemes.putAll(schemeDates);
        mSelected.setSchemes(schemesOf(mSelected.toString()));
        refresh();
    }

    public void addSchemeDate(Calendar calendar) {
        mSchemes.put(calendar.toString(), calendar);
        if (calendar.equals(mSelected)) {
            mSelected.setSchemes(calendar.getSchemes());
        }
        refresh();
    }

    /** Called by CalendarLayout: shows the selected day's week instead of the month. */
    void showWeek(boolean showWeek) {
        if (mWeekView == null) {
            return;
        }
        mShowWeek = showWeek;
        mMonthView.setVisibility(showWeek ? GONE : VISIBLE);
        mWeekView.setVisibility(showWeek ? VISIBLE : GONE);
    }

    private void onDayClick(Calendar day) {
        if (mInterceptListener != null && mInterceptListener.onCalendarIntercept(day)) {
            mInterceptListener.onCalendarInterceptClick(day, true);
            return;
        }
        select(dayOf(day.getYear(), day.getMonth(), day.getDay(), true), true);
    }

    private void select(Calendar day, boolean isClick) {
        mSelected = day;
        showMonth(day.getYear(), day.getMonth());
        mWeekBar.onDateSelected(day, mWeekStart, isClick);
        refresh();
        if (mSelectListener != null) {
            mSelectListener.onCalendarSelect(day, isClick);
        }
    }

    private void showMonth(int year, int month) {
        if (year == mShownYear && month == mShownMonth) {
            return;
        }
        boolean yearChanged = year != mShownYear;
        mShownYear = year;
        mShownMonth = month;
        refresh();
        if (mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(year, month);
        }
        if (yearChanged && mYearChangeListener != null) {
            mYearChangeListener.onYearChange(year);
        }
    }

    private void refresh() {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(mShownYear, mShownMonth - 1, 1);
        int lead = (date.get(java.util.Calendar.DAY_OF_WEEK) - mWeekStart + 7) % 7;
        int rows = (lead + date.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) + 6) / 7;
        date.add(java.util.Calendar.DATE, -lead);
        mMonthView.setItems(days(date, rows * 7));
        if (mWeekView != null) {
            date = toDate(mSelected);
            date.add(java.util.Calendar.DATE, -((date.get(java.util.Calendar.DAY_OF_WEEK) - mWeekStart + 7) % 7));
            mWeekView.setItems(days(date, 7));
        }
    }

    private List<Calendar> days(java.util.Calendar from, int count) {
        List<Calendar> days = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            days.add(dayOf(from));
            from.add(java.util.Calendar.DATE, 1);
        }
        return days;
    }

    private Calendar dayOf(java.util.Calendar date) {
        return dayOf(date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH) + 1,
                date.get(java.util.Calendar.DAY_OF_MONTH), false);
    }

    /** A day with its marks; inMonth says it belongs to the month on show whatever that is. */
    private Calendar dayOf(int year, int month, int day, boolean inMonth) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setCurrentMonth(inMonth || (year == mShownYear && month == mShownMonth));
        calendar.setCurrentDay(calendar.equals(mToday));
        calendar.setSchemes(schemesOf(calendar.toString()));
        return calendar;
    }

    private List<Calendar.Scheme> schemesOf(String key) {
        Calendar marked = mSchemes.get(key);
        return marked == null ? null : marked.getSchemes();
    }

    private static java.util.Calendar toDate(Calendar day) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(day.getYear(), day.getMonth() - 1, day.getDay());
        return date;
    }

    private static Calendar today() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        Calendar today = new Calendar();
        today.setYear(now.get(java.util.Calendar.YEAR));
        today.setMonth(now.get(java.util.Calendar.MONTH) + 1);
        today.setDay(now.get(java.util.Calendar.DAY_OF_MONTH));
        return today;
    }

    private void invalidateGrids() {
        mMonthView.invalidate();
        if (mWeekView != null) {
            mWeekView.invalidate();
        }
    }

    public interface OnCalendarSelectListener {
        /** Part of the listener; this stand-in sets no range, so no day is out of it. */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnCalendarInterceptListener {
        /** True keeps the day from being selected. */
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }
}
