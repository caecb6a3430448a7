/*
 * Keeps the reply's raw bytes, text and fields, handing all three unchanged to the MtkPkt
 * constructor.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Reply to SET,48. Lists no paired class, so needResponse is false for this packet.
 */
public class RetSet48Pkt extends MtkPkt {
    protected RetSet48Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
