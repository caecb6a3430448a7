/*
 * Stand-in for PickerView's OnOptionsSelectChangeListener (com.bigkoo.pickerview; no registry serves the library):
 * told the indexes each time a wheel of an options picker moves.
 */
package com.bigkoo.pickerview.listener;

public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
