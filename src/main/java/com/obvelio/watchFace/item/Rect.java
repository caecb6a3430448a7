/*
 * Immutable size with no position; both fields are public and final.
 */
package com.obvelio.watchFace.item;

/**
 * The size of an item in pixels, as read from the 16-bit width and height fields.
 */
public class Rect {
    public final int width;
    public final int height;

    public Rect(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
