/*
 * Defines a MtkPkt subtype tagged by the KctMtkPkt annotation with key "SETNEW,15"; its four
 * constructors only forward their arguments to MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "SETNEW,15")
public class Setnew15Pkt extends MtkPkt {
    protected Setnew15Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Setnew15Pkt(String packetStr) {
        super(packetStr);
    }

    protected Setnew15Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Setnew15Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Returns the array genReqRspClassArray builds from RetSetnew15Pkt.class, with the
     * generic-array warning suppressed.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(RetSetnew15Pkt.class);
    }
}
