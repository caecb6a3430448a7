/*
 * Lets a picker swap in new rows and pick a row in one call. The one-argument form passes row 0,
 * and the selection is clamped against the size of the list just set.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.util.AttributeSet;

import com.wx.wheelview.widget.WheelView;

import java.util.List;

/**
 * The wheel of the date, height, weight, gender and step-goal pickers; resetDataFromTop swaps in
 * new rows and starts again from the top (or from the given row, kept inside the new list).
 */
public class MyWheelView<T> extends WheelView<T> {

    public MyWheelView(Context context) {
        super(context);
    }

    public MyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetDataFromTop(List<T> data) {
        resetDataFromTop(data, 0);
    }

    public void resetDataFromTop(List<T> data, int position) {
        setWheelData(data);
        // Clamped to 0..size-1: position 7 with 5 rows selects row 4. An empty list gives min(7,
        // -1) = -1, which max turns into 0.
        setSelection(Math.max(0, Math.min(position, data.size() - 1)));
    }
}
