/*
 * Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting; no registry serves the library):
 * the bar series of a bar chart.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}
