/*
 * Defines a MtkPkt subtype whose four constructors just forward the bytes, text and fields they
 * get to MtkPkt unchanged.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Set31Pkt extends MtkPkt {
    protected Set31Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Set31Pkt(String packetStr) {
        super(packetStr);
    }

    protected Set31Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Set31Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Returns the array genReqRspClassArray builds from RetSet31Pkt.class; the suppressed warning
     * covers that generic array.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(RetSet31Pkt.class);
    }
}
