/*
 * Keeps the reply's raw bytes, text and fields, handing all three unchanged to the MtkPkt
 * constructor.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Reply to SET,10. Lists no paired class, so needResponse is false for this packet.
 */
public class RetSet10Pkt extends MtkPkt {
    protected RetSet10Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
