/*
 * Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting; no registry serves the library):
 * the slices of a pie, one colour each, with the gap between slices.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/** Slices are not drawn with icons or moved out when picked: those settings are taken and not used. */
public class PieDataSet extends DataSet<PieEntry> {
    private float mSliceSpace;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    /** In degrees left empty after each slice. */
    public void setSliceSpace(float spaceDegrees) {
        // Kept as given; MPAndroidChart caps the space to 0 to 20 dp and keeps it in pixels.
        mSliceSpace = spaceDegrees;
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setIconsOffset(MPPointF offset) {
    }

    public void setSelectionShift(float shift) {
    }
}
