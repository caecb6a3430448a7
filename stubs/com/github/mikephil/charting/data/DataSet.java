/*
 * Stand-in for MPAndroidChart's DataSet (com.github.mikephil.charting; no registry serves the library):
 * the entries of one line, bar series or pie, with their colours (used in turn, e.g. one per stack of a bar).
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DataSet<T extends Entry> {
    private List<T> mValues;
    private List<Integer> mColors = new ArrayList<>();

    /**
     * The label is not kept, and a null list stays null here; MPAndroidChart keeps the label and
     * swaps a null list for an empty one.
     */
    public DataSet(List<T> values, String label) {
        this.mValues = values;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getValues() {
        return mValues;
    }

    /** The chart shows the new values once its data is told of the change (notifyDataChanged). */
    public void setValues(List<T> values) {
        this.mValues = values;
    }

    public int getEntryCount() {
        return mValues == null ? 0 : mValues.size();
    }

    public void setColor(int color) {
        mColors = new ArrayList<>();
        mColors.add(color);
    }

    public void setColors(int... colors) {
        mColors = new ArrayList<>();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public int getColor() {
        return mColors.get(0);
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }
}
