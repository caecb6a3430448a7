/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting; no registry serves the library):
 * a vertical axis, its labels beside the data.
 */
package com.github.mikephil.charting.components;

/** The labels are drawn outside the data, the one place the app asks for. */
public class YAxis extends AxisBase {

    public void setPosition(YAxisLabelPosition position) {
    }

    /**
     * MPAndroidChart also has INSIDE_CHART.
     */
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }
}
