/*
 * Stand-in for PickerView's TimePickerView (com.bigkoo.pickerview; no registry serves the library):
 * a date and time picker with one wheel per column that setType turns on (year, month, day, hour,
 * minute, second); returnData hands the date they show to the listener.
 */
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final WheelView[] wheels = new WheelView[FIELDS.length];
    /** The date the wheels show; the columns without a wheel keep the starting date's values. */
    private final Calendar shown = Calendar.getInstance();
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();

    public TimePickerView(PickerOptions options) {
        super(options);
        if (options.date != null) {
            shown.setTimeInMillis(options.date.getTimeInMillis());
        }
        if (options.startDate != null && options.endDate != null) {
            start.setTimeInMillis(options.startDate.getTimeInMillis());
            end.setTimeInMillis(options.endDate.getTimeInMillis());
        } else {
            start.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
            end.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        }
        int count = 0;
        for (boolean on : options.type) {
            count += on ? 1 : 0;
        }
        List<WheelView> taken = takeWheels(count);
        // A layout with a wheel for each of the six columns gives them by place; else the wheels go
        // in order to the columns on show.
        boolean byPlace = taken.size() == FIELDS.length;
        int next = 0;
        for (int i = 0; i < FIELDS.length; i++) {
            if (byPlace) {
                taken.get(i).setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
            }
            if (options.type[i] && (byPlace || next < taken.size())) {
                wheels[i] = taken.get(byPlace ? i : next++);
                wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        readWheels();
                        // The day column follows the month's length.
                        fillWheel(2);
                        if (mPickerOptions.timeSelectChangeListener != null) {
                            mPickerOptions.timeSelectChangeListener.onTimeSelectChanged(shown.getTime());
                        }
                    }
                });
            }
        }
        for (int i = 0; i < FIELDS.length; i++) {
            fillWheel(i);
        }
        callCustomLayout();
    }

    /** Hands the shown date, kept inside the range, to the listener. */
    @Override
    public void returnData() {
        readWheels();
        Date date = shown.getTime();
        if (date.before(start.getTime())) {
            date = start.getTime();
        } else if (date.after(end.getTime())) {
            date = end.getTime();
        }
        if (mPickerOptions.timeSelectListener != null) {
            mPickerOptions.timeSelectListener.onTimeSelect(date, clickView);
        }
    }

    /** Lowest value of a column: the range's first year, month 1, day 1, 0 for the time columns. */
    private int firstValue(int column) {
        return column == 0 ? start.get(Calendar.YEAR) : column <= 2 ? 1 : 0;
    }

    private int lastValue(int column) {
        switch (column) {
            case 0:
                return end.get(Calendar.YEAR);
            case 1:
                return 12;
            case 2:
                return shown.getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3:
                return 23;
            default:
                return 59;
        }
    }

    /** Value shown by a column, the month counted from 1. */
    private int shownValue(int column) {
        return shown.get(FIELDS[column]) + (column == 1 ? 1 : 0);
    }

    /**
     * Only the year column follows the range. Months, days and times always run their full span,
     * and a date outside the range is only pulled back in returnData. PickerView's own wheels
     * narrow the months and days in the range's first and last years.
     */
    private void fillWheel(int column) {
        if (wheels[column] == null) {
            return;
        }
        List<String> items = new ArrayList<>();
        for (int value = firstValue(column); value <= lastValue(column); value++) {
            items.add(column <= 2 ? String.valueOf(value) : String.format(Locale.ENGLISH, "%02d", value));
        }
        wheels[column].setItems(items, mPickerOptions.labels[column]);
        wheels[column].setValue(Math.max(0, Math.min(items.size() - 1, shownValue(column) - firstValue(column))));
    }

    /** The day is set last, cut to the month's length, so that the 31st never rolls into the next month. */
    private void readWheels() {
        int[] values = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = wheels[i] == null ? shownValue(i) : firstValue(i) + wheels[i].getValue();
        }
        shown.set(Calendar.DAY_OF_MONTH, 1);
        shown.set(Calendar.YEAR, values[0]);
        shown.set(Calendar.MONTH, values[1] - 1);
        shown.set(Calendar.DAY_OF_MONTH, Math.min(values[2], shown.getActualMaximum(Calendar.DAY_OF_MONTH)));
        shown.set(Calendar.HOUR_OF_DAY, values[3]);
        shown.set(Calendar.MINUTE, values[4]);
        shown.set(Calendar.SECOND, values[5]);
    }
}
