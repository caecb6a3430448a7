/*
 * Defines a MtkPkt subtype tagged by the KctMtkPkt annotation with key "SETNEW,3"; its four
 * constructors only forward their arguments to MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "SETNEW,3")
public class Setnew3Pkt extends MtkPkt {

    protected Setnew3Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Setnew3Pkt(String packetStr) {
        super(packetStr);
    }

    protected Setnew3Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Setnew3Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Passes Setnew3Pkt.class itself to genReqRspClassArray and returns the array it builds.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(Setnew3Pkt.class);
    }
}
