/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting; no registry serves the library):
 * a point of a chart: x and y.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;

    public Entry() {
    }

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Entry copy() {
        return new Entry(x, y);
    }
}
