/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting; no registry serves the library):
 * an axis: its range (set, or taken from the data), its labels and how its line and grid are drawn.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {
    private float mAxisMinimum;
    private float mAxisMaximum;
    private boolean mCustomAxisMin;
    private boolean mCustomAxisMax;
    private int mLabelCount = 6;
    private ValueFormatter mValueFormatter;
    private boolean mDrawAxisLine = true;
    private boolean mDrawGridLines = true;
    private boolean mDrawLabels = true;
    private int mAxisLineColor = Color.GRAY;
    private float mAxisLineWidth = 1f;
    private int mGridColor = Color.LTGRAY;

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    /**
     * Takes the data's range for the ends that were not set, with a tenth of room beyond each; the
     * room below never takes data of zero or more under zero.
     */
    public void calculate(float dataMin, float dataMax) {
        float room = dataMax > dataMin ? (dataMax - dataMin) / 10f : 1f;
        if (!mCustomAxisMin) {
            // Data at or above zero never gets a minimum below zero here; MPAndroidChart's y axis
            // takes its bottom space below the data minimum without that limit.
            mAxisMinimum = dataMin >= 0 ? Math.max(0, dataMin - room) : dataMin - room;
        }
        if (!mCustomAxisMax) {
            mAxisMaximum = dataMax + room;
        }
        // MPAndroidChart widens an empty range by one at each end; this stub lifts only the
        // maximum.
        if (mAxisMaximum <= mAxisMinimum) {
            mAxisMaximum = mAxisMinimum + 1f;
        }
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setLabelCount(int count) {
        // Any count is kept, unlike MPAndroidChart, which holds the label count between 2 and 25.
        mLabelCount = count;
    }

    /** The labels are always spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
    }

    /** The values labelled: labelCount of them, evenly from the minimum to the maximum. */
    public float[] getLabelValues() {
        int count = Math.max(1, mLabelCount);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = count == 1 ? mAxisMinimum : mAxisMinimum + i * (mAxisMaximum - mAxisMinimum) / (count - 1);
        }
        return values;
    }

    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value);
        }
        // MPAndroidChart's default formatter picks its decimals from the axis range; this stub
        // always uses at most one.
        return new DecimalFormat("#.#").format(value);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    /** In dp. */
    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }
}
