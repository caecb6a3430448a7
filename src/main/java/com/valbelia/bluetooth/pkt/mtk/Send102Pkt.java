/*
 * Packet type with no code of its own: the constructor passes bytes, text and fields to MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Lists no paired class, so needResponse is false for this packet.
 */
public class Send102Pkt extends MtkPkt {
    protected Send102Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
