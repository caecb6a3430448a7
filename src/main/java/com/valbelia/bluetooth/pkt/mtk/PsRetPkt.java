/*
 * Packet the factory builds for PS,RET lines. It lists no request classes, so it needs no response
 * and isResponseBy returns false for it.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class PsRetPkt extends MtkPkt {
    protected PsRetPkt(byte[] array_data) {
        super(array_data);
    }

    protected PsRetPkt(String string) {
        super(string);
    }

    protected PsRetPkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected PsRetPkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
