/*
 * Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting; no registry serves the library):
 * the chart's legend.
 */
package com.github.mikephil.charting.components;

/**
 * The stand-in draws no legend (the app turns it off on every chart), so where and how it would be
 * laid out is taken and not used.
 */
public class Legend extends ComponentBase {

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setDrawInside(boolean drawInside) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }

    public void setYOffset(float offset) {
    }

    /**
     * Each of these enums has only one value here; MPAndroidChart's also have others, such as
     * CENTER.
     */
    public enum LegendVerticalAlignment {
        TOP
    }

    public enum LegendHorizontalAlignment {
        RIGHT
    }

    public enum LegendOrientation {
        VERTICAL
    }
}
