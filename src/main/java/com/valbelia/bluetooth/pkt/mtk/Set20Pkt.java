/*
 * SET request packet that only declares its pairing with RetSet20Pkt; parsing and storage stay in
 * MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Request packet whose reply type is RetSet20Pkt. The constructor only forwards to MtkPkt.
 */
public class Set20Pkt extends MtkPkt {
    /**
     * Protected, so only subclasses and classes of this package can build one.
     */
    protected Set20Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        // Registers RetSet20Pkt as the class paired with this request.
        return genReqRspClassArray(RetSet20Pkt.class);
    }
}
