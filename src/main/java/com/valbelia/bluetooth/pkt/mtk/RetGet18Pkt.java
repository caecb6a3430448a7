/*
 * Keeps waiting after this acknowledgement only while the acknowledged chunk's total and index
 * differ. waitResponseTimeout and shouldWaitOfferRetCmdOnDone apply the same field test, so they
 * must change together.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Acknowledges one chunk of a multi-packet Get18Pkt reply, as RetGet11Pkt does; the chunk's
 * total and index follow the "RET," prefix at the fields they have in Get18Pkt, plus one.
 */
public class RetGet18Pkt extends MtkPkt {
    protected RetGet18Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }

    /**
     * Waits only while fields 4 and 5 (total and index of the Get18Pkt chunk acknowledged) differ.
     */
    @Override
    public Long waitResponseTimeout() {
        // The fields are compared as strings. Example: "3","1" waits for the inherited timeout,
        // while "3","3" returns 0. The length check keeps packets with six or fewer fields from
        // throwing.
        if (fields.length > 5 && !fields[4].equals(fields[5])) {
            return super.waitResponseTimeout();
        }
        return 0L;
    }

    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        // Names Get18Pkt as the class paired with this acknowledgement.
        return genReqRspClassArray(Get18Pkt.class);
    }

    @Override
    public boolean shouldWaitOfferRetCmdOnDone() {
        return fields.length > 5 && !fields[4].equals(fields[5]);
    }

    @Override
    public Integer priority() {
        return 10000;
    }
}
