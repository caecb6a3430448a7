/*
 * Defines a MtkPkt subtype with four constructors that forward bytes, text and fields to MtkPkt;
 * it overrides no method, so MtkPkt decides everything else.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Set6Pkt extends MtkPkt {
    protected Set6Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Set6Pkt(String packetStr) {
        super(packetStr);
    }

    protected Set6Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Set6Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }
}
