/*
 * Part of the stand-in for CalendarView (com.haibin.calendarview; no registry serves the library):
 * a grid of days, seven to a row, drawn cell by cell by its subclass.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

abstract class BaseView extends View {
    protected int mItemWidth;
    protected int mItemHeight;
    CalendarView mCalendarView;
    List<Calendar> mItems = new ArrayList<>();

    BaseView(Context context) {
        super(context);
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
    }

    void setItems(List<Calendar> items) {
        mItems = items;
        requestLayout();
        invalidate();
    }

    /** The day under a point, or null. */
    Calendar dayAt(float x, float y) {
        if (mItemWidth == 0 || x < 0 || y < 0) {
            return null;
        }
        int index = (int) (y / mItemHeight) * 7 + (int) (x / mItemWidth);
        return x < mItemWidth * 7 && index < mItems.size() ? mItems.get(index) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = (mItems.size() + 6) / 7;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * mItemHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemWidth = w / 7;
        onPreviewHook();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Calendar selected = mCalendarView == null ? null : mCalendarView.getSelectedCalendar();
        for (int i = 0; i < mItems.size(); i++) {
            Calendar day = mItems.get(i);
            drawDay(canvas, day, (i % 7) * mItemWidth, (i / 7) * mItemHeight, day.hasScheme(), day.equals(selected));
        }
    }

    /** Called once the cells' size is known, before they are drawn. */
    protected abstract void onPreviewHook();

    abstract void drawDay(Canvas canvas, Calendar day, int x, int y, boolean hasScheme, boolean isSelected);
}
