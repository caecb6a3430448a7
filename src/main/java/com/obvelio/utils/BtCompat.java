/*
 * Has no state: leMinMtu always returns the fixed value 23.
 */
package com.obvelio.utils;

/**
 * Bluetooth values that hold on every Android version.
 */
public class BtCompat {

    /** The ATT MTU every LE link starts with (and may not go below): 23 bytes. */
    public static int leMinMtu() {
        return 23;
    }
}
