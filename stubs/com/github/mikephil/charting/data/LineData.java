/*
 * Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting; no registry serves the library):
 * the lines of a line chart.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData extends ChartData<LineDataSet> {

    public LineData(List<ILineDataSet> dataSets) {
        super(asLineDataSets(dataSets));
    }

    /** LineDataSet is the one kind of line data set. */
    private static List<LineDataSet> asLineDataSets(List<ILineDataSet> dataSets) {
        List<LineDataSet> sets = new ArrayList<>();
        for (ILineDataSet set : dataSets) {
            // Any other ILineDataSet fails this cast here, unlike MPAndroidChart, which keeps any
            // implementation.
            sets.add((LineDataSet) set);
        }
        return sets;
    }
}
