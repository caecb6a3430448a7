/*
 * Stand-in for PickerView's OnOptionsSelectListener (com.bigkoo.pickerview; no registry serves the library):
 * told the chosen index of each column when an options picker returns its data.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
