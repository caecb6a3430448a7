/*
 * Stand-in for MPAndroidChart's PercentFormatter (com.github.mikephil.charting; no registry serves the library):
 * a value with one decimal, followed by % when the pie shows percentages.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.PieChart;

import java.util.Locale;

public class PercentFormatter extends ValueFormatter {
    private final PieChart mPieChart;

    public PercentFormatter(PieChart pieChart) {
        this.mPieChart = pieChart;
    }

    @Override
    public String getFormattedValue(float value) {
        String text = String.format(Locale.getDefault(), "%.1f", value);
        // MPAndroidChart's getFormattedValue always adds the % sign; only its pie labels check the
        // pie's setting.
        return mPieChart != null && mPieChart.isUsePercentValuesEnabled() ? text + " %" : text;
    }
}
