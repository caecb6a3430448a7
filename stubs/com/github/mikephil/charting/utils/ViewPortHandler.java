/*
 * Stand-in for MPAndroidChart's ViewPortHandler (com.github.mikephil.charting; no registry serves the library):
 * the chart's content area, where the data is drawn, in pixels.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    /**
     * Always empty here, since nothing sets the chart's size, unlike MPAndroidChart.
     */
    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
