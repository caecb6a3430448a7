/*
 * Keeps the reply's raw bytes, text and fields, handing all three unchanged to the MtkPkt
 * constructor.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Reply to SET,43. Lists no paired class, so needResponse is false for this packet.
 */
public class RetSet43Pkt extends MtkPkt {
    protected RetSet43Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
