/*
 * Stand-in for MPAndroidChart's LineDataProvider (com.github.mikephil.charting; no registry serves the library):
 * the line chart as a fill formatter is handed it.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

/**
 * Empty here; MPAndroidChart's gives the line data and the axes.
 */
public interface LineDataProvider {
}
