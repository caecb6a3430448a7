/*
 * Stand-in for PickerView's PickerOptions (com.bigkoo.pickerview; no registry serves the library):
 * what a picker builder was given, read by the picker it builds.
 */
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public final Context context;

    public OnTimeSelectListener timeSelectListener;
    public OnTimeSelectChangeListener timeSelectChangeListener;
    /** Columns of a time picker: year, month, day, hour, minute, second. */
    public boolean[] type = {true, true, true, false, false, false};
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;

    public OnOptionsSelectListener optionsSelectListener;
    public OnOptionsSelectChangeListener optionsSelectChangeListener;
    public int option1;
    public int option2;
    public int option3;
    public boolean[] cyclic = {false, false, false};

    /** One per column, shown after each value; a time picker has six columns, an options picker three. */
    public String[] labels = {"", "", "", "", "", ""};
    public int layoutRes;
    public CustomListener customListener;
    public ViewGroup decorView;
    public View.OnClickListener cancelListener;
    public boolean outSideCancelable = true;
    /** 0 leaves the platform's colour or size. */
    public int textColorCenter;
    public int textSizeContent;
    public int submitColor;
    public int cancelColor;
    public int bgColor = Color.WHITE;
    public int outSideColor = 0x60000000;

    public PickerOptions(Context context) {
        this.context = context;
    }
}
