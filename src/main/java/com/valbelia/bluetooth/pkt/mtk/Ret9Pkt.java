/*
 * Packet the factory builds for RET,9 lines. It keeps all base MtkPkt behaviour, including the
 * empty request list, so it needs no response.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Ret9Pkt extends MtkPkt {
    protected Ret9Pkt(byte[] array_data) {
        super(array_data);
    }

    protected Ret9Pkt(String string) {
        super(string);
    }

    protected Ret9Pkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected Ret9Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
