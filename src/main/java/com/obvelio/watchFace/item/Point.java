/*
 * Immutable: both coordinates are public final fields set once by the constructor.
 */
package com.obvelio.watchFace.item;

/**
 * A position on the watch face in pixels, as read from the 16-bit x and y fields.
 */
public class Point {
    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
