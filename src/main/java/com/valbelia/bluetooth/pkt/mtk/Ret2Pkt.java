/*
 * Packet the factory builds for RET,2 lines. It keeps all base MtkPkt behaviour, including the
 * empty request list, so it needs no response.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Ret2Pkt extends MtkPkt {
    protected Ret2Pkt(byte[] array_data) {
        super(array_data);
    }

    protected Ret2Pkt(String string) {
        super(string);
    }

    protected Ret2Pkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected Ret2Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
