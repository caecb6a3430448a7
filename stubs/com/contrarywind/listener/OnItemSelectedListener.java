/*
 * Stand-in for PickerView's wheel listener (com.contrarywind.listener; no registry serves the
 * library): told the index a wheel settles on.
 */
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
