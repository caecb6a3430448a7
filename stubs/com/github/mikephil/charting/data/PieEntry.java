/*
 * Stand-in for MPAndroidChart's PieEntry (com.github.mikephil.charting; no registry serves the library):
 * a slice of a pie, its value being y.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    public PieEntry(float value) {
        super(0, value);
    }
}
