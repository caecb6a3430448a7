/*
 * Packet the factory builds for lines starting RET,GET,10. It only passes its four constructor
 * forms on to MtkPkt and keeps the base behaviour.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class RetGet10Pkt extends MtkPkt {
    protected RetGet10Pkt(byte[] array_data) {
        super(array_data);
    }

    protected RetGet10Pkt(String string) {
        super(string);
    }

    protected RetGet10Pkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected RetGet10Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
