/*
 * Defines a MtkPkt subtype tagged by the KctMtkPkt annotation with key "SETNEW,11"; its four
 * constructors only forward their arguments to MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "SETNEW,11")
public class Setnew11Pkt extends MtkPkt {
    protected Setnew11Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Setnew11Pkt(String packetStr) {
        super(packetStr);
    }

    protected Setnew11Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Setnew11Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Returns the array genReqRspClassArray builds from RetSetnew11Pkt.class, with the
     * generic-array warning suppressed.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(RetSetnew11Pkt.class);
    }
}
