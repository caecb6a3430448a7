/*
 * Wraps a byte array without copying it, so getValue returns the very array given to the
 * constructor.
 */
package com.obvelio.android.ble.data;

/**
 * The bytes of one characteristic value, as sent or received.
 */
public class Data {
    private final byte[] value;

    public Data(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
}
