/*
 * Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting; no registry serves the library):
 * the point picked by a tap: its x and, for a stacked bar, which stack.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;
    private final int stackIndex;

    public Highlight(float x, int stackIndex) {
        this.x = x;
        this.stackIndex = stackIndex;
    }

    public float getX() {
        return x;
    }

    /** Index of the picked stack of a stacked bar; 0 for other entries. */
    public int getStackIndex() {
        return stackIndex;
    }
}
