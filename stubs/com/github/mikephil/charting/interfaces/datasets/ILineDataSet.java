/*
 * Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting; no registry serves the library):
 * a line's data set as the app holds it and a fill formatter is handed it; LineDataSet is its one kind.
 */
package com.github.mikephil.charting.interfaces.datasets;

/**
 * Empty here; MPAndroidChart's declares the line getters that LineDataSet implements.
 */
public interface ILineDataSet {
}
