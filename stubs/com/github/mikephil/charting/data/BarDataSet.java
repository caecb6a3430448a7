/*
 * Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting; no registry serves the library):
 * a series of bars; a stacked bar takes the colours in turn, one per stack.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }
}
