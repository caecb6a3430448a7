/*
 * Defines a MtkPkt subtype whose four constructors just forward the bytes, text and fields they
 * get to MtkPkt unchanged.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Set23Pkt extends MtkPkt {
    protected Set23Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Set23Pkt(String packetStr) {
        super(packetStr);
    }

    protected Set23Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Set23Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Returns the array genReqRspClassArray builds from RetSet23Pkt.class; the suppressed warning
     * covers that generic array.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(RetSet23Pkt.class);
    }
}
