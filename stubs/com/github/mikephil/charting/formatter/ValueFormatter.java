/*
 * Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting; no registry serves the library):
 * turns an axis or slice value into its label.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
