/*
 * SET request packet that only declares its pairing with RetSet10Pkt; parsing and storage stay in
 * MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Request packet whose reply type is RetSet10Pkt. The constructor only forwards to MtkPkt.
 */
public class Set10Pkt extends MtkPkt {
    /**
     * Protected, so only subclasses and classes of this package can build one.
     */
    protected Set10Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        // Registers RetSet10Pkt as the class paired with this request.
        return genReqRspClassArray(RetSet10Pkt.class);
    }
}
