/*
 * Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting; no registry serves the library):
 * the horizontal axis, its labels under the data or just inside its bottom edge.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    /**
     * MPAndroidChart also has TOP, BOTH_SIDED and TOP_INSIDE.
     */
    public enum XAxisPosition {
        BOTTOM,
        BOTTOM_INSIDE
    }
}
