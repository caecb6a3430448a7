/*
 * Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting; no registry serves the library):
 * a bar, its y made of stacked values drawn one on another (y is their sum).
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }
}
