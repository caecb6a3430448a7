/*
 * Stand-in for CalendarView's MonthView (com.haibin.calendarview; no registry serves the library):
 * the days of the month on show, with the end of the month before and the start of the month after
 * filling its rows. For each day it calls onDrawSelected (the selected day), onDrawScheme (a day
 * with marks) and onDrawText; a subclass draws its own cells, this one draws plain numbers.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

public class MonthView extends BaseView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MonthView(Context context) {
        super(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    final void drawDay(Canvas canvas, Calendar day, int x, int y, boolean hasScheme, boolean isSelected) {
        if (isSelected) {
            onDrawSelected(canvas, day, x, y, hasScheme);
        }
        if (hasScheme) {
            onDrawScheme(canvas, day, x, y);
        }
        onDrawText(canvas, day, x, y, hasScheme, isSelected);
    }

    @Override
    protected void onPreviewHook() {
    }

    /** Returns whether it drew the selection. */
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        mPaint.setColor(mCalendarView.mSelectedThemeColor);
        canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight / 2f, Math.min(mItemWidth, mItemHeight) / 2f - 2, mPaint);
        return true;
    }

    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        mPaint.setColor(mCalendarView.mSelectedThemeColor);
        canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight - mItemHeight / 8f, mItemHeight / 16f, mPaint);
    }

    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        CalendarView view = mCalendarView;
        mPaint.setColor(isSelected ? view.mSelectedTextColor
                : calendar.isCurrentDay() ? view.mCurDayTextColor
                : calendar.isCurrentMonth() ? view.mCurMonthTextColor : view.mOtherMonthTextColor);
        float baseline = y + mItemHeight / 2f - (mPaint.descent() + mPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(calendar.getDay()), x + mItemWidth / 2f, baseline, mPaint);
    }
}
