/*
 * Keeps the reply's raw bytes, text and fields, handing all three unchanged to the MtkPkt
 * constructor.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Reply to SET,30. Lists no paired class, so needResponse is false for this packet.
 */
public class RetSet30Pkt extends MtkPkt {
    protected RetSet30Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
