/*
 * Packet the factory builds for PS,SET lines. It lists PsRetPkt as its paired class, so it needs a
 * response and is reported as the response to a PsRetPkt request.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class PsSetPkt extends MtkPkt {
    protected PsSetPkt(byte[] array_data) {
        super(array_data);
    }

    protected PsSetPkt(String string) {
        super(string);
    }

    protected PsSetPkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected PsSetPkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }

    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(PsRetPkt.class);
    }

}
