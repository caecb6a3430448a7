/*
 * Packet the factory builds for RET,1 lines, annotated as added in and usable from protocol
 * version 1.000. It changes no base MtkPkt behaviour, so it needs no response.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "RET,1",
        addedInProtocolVersion = 1.000,
        usableProtocolVersion = "1.000")
public class Ret1Pkt extends MtkPkt {
    protected Ret1Pkt(byte[] array_data) {
        super(array_data);
    }

    protected Ret1Pkt(String string) {
        super(string);
    }

    protected Ret1Pkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected Ret1Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }
}
