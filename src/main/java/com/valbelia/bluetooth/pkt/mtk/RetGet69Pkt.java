/*
 * Holds a packet's raw bytes, text and fields, passing them unchanged to the MtkPkt constructor.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Lists no paired class, so needResponse is false for this packet.
 */
public class RetGet69Pkt extends MtkPkt {
    protected RetGet69Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
