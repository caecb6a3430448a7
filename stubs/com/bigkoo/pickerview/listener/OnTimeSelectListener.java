/*
 * Stand-in for PickerView's OnTimeSelectListener (com.bigkoo.pickerview; no registry serves the library):
 * told the chosen date when a time picker returns its data.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
