/*
 * SET,1 packet whose request and reply are one and the same class; parsing and storage stay in
 * MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Packet that names itself as its paired class, as Set2Pkt does: the table has no RetSet
 * class for it.
 */
public class Set1Pkt extends MtkPkt {
    /**
     * Protected, so only subclasses and classes of this package can build one.
     */
    protected Set1Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        // The reply to SET,1 comes back as SET,1.
        return genReqRspClassArray(Set1Pkt.class);
    }
}
