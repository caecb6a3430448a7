/*
 * Packet the factory builds for RET,3 lines. It keeps all base MtkPkt behaviour, including the
 * empty request list, so it needs no response.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Ret3Pkt extends MtkPkt {
    protected Ret3Pkt(byte[] array_data) {
        super(array_data);
    }

    protected Ret3Pkt(String string) {
        super(string);
    }

    protected Ret3Pkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected Ret3Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
