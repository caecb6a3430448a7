/*
 * Defines a MtkPkt subtype with four constructors that forward bytes, text and fields to MtkPkt;
 * it overrides no method, so all behaviour comes from MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Set45Pkt extends MtkPkt {
    protected Set45Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Set45Pkt(String packetStr) {
        super(packetStr);
    }

    protected Set45Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Set45Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }
}
