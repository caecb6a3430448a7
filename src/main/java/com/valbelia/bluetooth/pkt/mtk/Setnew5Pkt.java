/*
 * Defines the MtkPkt subtype keyed "SETNEW,5"; its constructors forward to MtkPkt, and its only
 * override makes waitResponseTimeout return 0.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "SETNEW,5")
public class Setnew5Pkt extends MtkPkt {
    protected Setnew5Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Setnew5Pkt(String packetStr) {
        super(packetStr);
    }

    protected Setnew5Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Setnew5Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    /**
     * Fixed at 0L for every instance, whatever the packet content.
     */
    @Override
    public Long waitResponseTimeout() {
        return 0L;
    }
}
