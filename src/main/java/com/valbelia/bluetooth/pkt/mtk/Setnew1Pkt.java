/*
 * Defines a MtkPkt subtype tagged by the KctMtkPkt annotation with key "SETNEW,1"; its four
 * constructors only forward their arguments to MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "SETNEW,1")
public class Setnew1Pkt extends MtkPkt {
    protected Setnew1Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Setnew1Pkt(String packetStr) {
        super(packetStr);
    }

    protected Setnew1Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Setnew1Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Returns the array genReqRspClassArray builds from RetSetnew1Pkt.class, with the
     * generic-array warning suppressed.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(RetSetnew1Pkt.class);
    }
}
