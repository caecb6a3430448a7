/*
 * Packet the factory builds for PS,GET lines. It lists its own class as the request it pairs with,
 * so it needs a response and matches only a PsGetPkt request.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class PsGetPkt extends MtkPkt {
    protected PsGetPkt(byte[] array_data) {
        super(array_data);
    }

    protected PsGetPkt(String string) {
        super(string);
    }

    protected PsGetPkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected PsGetPkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }

    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(PsGetPkt.class);
    }
}
