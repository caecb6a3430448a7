/*
 * Defines a MtkPkt subtype whose four constructors just forward the bytes, text and fields they
 * get to MtkPkt unchanged.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Set2Pkt extends MtkPkt {
    protected Set2Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Set2Pkt(String packetStr) {
        super(packetStr);
    }

    protected Set2Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Set2Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Passes Set2Pkt.class itself to genReqRspClassArray and returns the array it builds.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(Set2Pkt.class);
    }

}
