/*
 * Stand-in for CalendarView's CalendarLayout (com.haibin.calendarview; no registry serves the
 * library): holds a CalendarView and the content under it. In the both-views mode an upward fling
 * folds the month up to the selected day's week and a downward one opens it again; in the
 * month-only mode the month stays open.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {
    private boolean mBothMonthWeekView = true;
    private final GestureDetector mGestureDetector;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mBothMonthWeekView || Math.abs(velocityY) <= Math.abs(velocityX)) {
                    return false;
                }
                showWeek(velocityY < 0);
                return true;
            }
        });
    }

    public void setModeBothMonthWeekView() {
        mBothMonthWeekView = true;
    }

    public void setModeOnlyMonthView() {
        mBothMonthWeekView = false;
    }

    public void expand() {
        showWeek(false);
    }

    private void showWeek(boolean showWeek) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CalendarView) {
                ((CalendarView) getChildAt(i)).showWeek(showWeek);
            }
        }
    }

    /** Watches the gestures that its children take, without taking them. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
