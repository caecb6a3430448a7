/*
 * Header variant not built on Head6C: it keeps a version and four offset/length pairs.
 */
package com.obvelio.watchFace.head;

import com.obvelio.watchFace.Magic;

public class Head6E extends Head{
    public static final int LEN_HEAD = 0x32;
    public Head6E() {
        super();
        magic = Magic.E3FCFA6E;
    }

    public int version;  // P

    public int body1Offset; // P
    public int body1Length; // P

    public int body2Offset; // P
    public int body2Length; // P

    public int body3Offset; // P
    public int body3Length; // P

    public int body4Offset; // P
    public int body4Length; // P

    /**
     * Returns -1 because this header stores no LCD size; getHeight does the same.
     */
    public int getWidth() {
        return -1;
    }

    public int getHeight() {
        return -1;
    }
}
