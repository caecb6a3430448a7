/*
 * Holds one image in several forms: bitmap, raw bytes, ARGB pixels, size and length.
 */
package com.obvelio.watchFace.item;

import android.graphics.Bitmap;

public class Icon {
    public Bitmap image;
    public byte[] res;
    public int[] pixelsArgb;
    public int w, h;
    public int length;
}
