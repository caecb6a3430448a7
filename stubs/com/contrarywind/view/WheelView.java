/*
 * Stand-in for PickerView's WheelView (com.contrarywind.view; no registry serves the library): one
 * column of a picker, built on the platform's NumberPicker. Its value is the index of the item
 * shown in the middle.
 */
package com.contrarywind.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.contrarywind.listener.OnItemSelectedListener;

import java.util.List;

/**
 * This stub is a NumberPicker; PickerView's WheelView is a plain View that draws its own wheel.
 */
public class WheelView extends NumberPicker {
    private OnItemSelectedListener mOnItemSelectedListener;
    private OnValueChangeListener mOnValueChangeListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One platform listener feeds both the picker that owns the wheel and the screen's own
        // listener, so that neither replaces the other.
        super.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onValueChange(picker, oldVal, newVal);
                }
                if (mOnItemSelectedListener != null) {
                    // NumberPicker reports every value crossed while scrolling; PickerView reports
                    // only the index the wheel stops on.
                    mOnItemSelectedListener.onItemSelected(newVal);
                }
            }
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    @Override
    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    /** Shows each item followed by the label; the wheel's value is then the item's index. */
    public void setItems(List<?> items, String label) {
        String[] shown = new String[Math.max(1, items.size())];
        shown[0] = "";
        for (int i = 0; i < items.size(); i++) {
            shown[i] = items.get(i) + (label == null ? "" : label);
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(shown.length - 1);
        setDisplayedValues(shown);
    }
}
