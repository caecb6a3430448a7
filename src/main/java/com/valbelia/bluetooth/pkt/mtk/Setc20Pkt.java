/*
 * Defines a MtkPkt subtype with four constructors that forward bytes, text and fields to MtkPkt;
 * it overrides no method, so all behaviour comes from MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Setc20Pkt extends MtkPkt {
    protected Setc20Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Setc20Pkt(String packetStr) {
        super(packetStr);
    }

    protected Setc20Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Setc20Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }
}
