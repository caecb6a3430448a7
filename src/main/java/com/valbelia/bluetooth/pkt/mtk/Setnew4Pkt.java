/*
 * Defines a MtkPkt subtype tagged by the KctMtkPkt annotation with key "SETNEW,4"; its four
 * constructors only forward their arguments to MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "SETNEW,4")
public class Setnew4Pkt extends MtkPkt {
    protected Setnew4Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Setnew4Pkt(String packetStr) {
        super(packetStr);
    }

    protected Setnew4Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Setnew4Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Passes Setnew4Pkt.class itself to genReqRspClassArray and returns the array it builds.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(Setnew4Pkt.class);
    }
}
