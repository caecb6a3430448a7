/*
 * Stand-in for PickerView's CustomListener (com.bigkoo.pickerview; no registry serves the library):
 * a screen's hook on the picker's custom layout, called once it is inflated.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
