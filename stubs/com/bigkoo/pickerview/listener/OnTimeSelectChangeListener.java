/*
 * Stand-in for PickerView's OnTimeSelectChangeListener (com.bigkoo.pickerview; no registry serves the library):
 * told the date each time a wheel of a time picker moves.
 */
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
