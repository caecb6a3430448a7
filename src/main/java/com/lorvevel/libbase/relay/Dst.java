/*
 * Pairs a type byte and an id byte, serialized as [Type, Id].
 */
package com.lorvevel.libbase.relay;

public class Dst {
    public byte Type;
    public byte Id;

    public byte[] toRaw() {
        byte[] raw = new byte[2];
        raw[0] = Type;
        raw[1] = Id;
        return raw;
    }
}
