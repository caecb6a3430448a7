/*
 * Packet the factory builds for lines starting RET,GET,100. It only passes its four constructor
 * forms on to MtkPkt and keeps the base behaviour.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class RetGet100Pkt extends MtkPkt {
    protected RetGet100Pkt(byte[] array_data) {
        super(array_data);
    }

    protected RetGet100Pkt(String string) {
        super(string);
    }

    protected RetGet100Pkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected RetGet100Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
