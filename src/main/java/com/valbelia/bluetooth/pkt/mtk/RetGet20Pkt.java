/*
 * Keeps waiting after this acknowledgement only while the acknowledged chunk's total and index
 * differ. waitResponseTimeout and shouldWaitOfferRetCmdOnDone apply the same field test, so they
 * must change together.
 */
package com.valbelia.bluetooth.pkt.mtk;

/**
 * Acknowledges one chunk of a multi-packet Get20Pkt reply, as RetGet11Pkt does; the chunk's
 * total and index follow the "RET," prefix at the fields they have in Get20Pkt, plus one.
 */
public class RetGet20Pkt extends MtkPkt {
    protected RetGet20Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }

    /**
     * Waits only while fields 3 and 4 (total and index of the Get20Pkt chunk acknowledged) differ.
     */
    @Override
    public Long waitResponseTimeout() {
        // The fields are compared as strings. Example: "4","2" waits for the inherited timeout,
        // while "4","4" returns 0. The length check keeps packets with five or fewer fields from
        // throwing.
        if (fields.length > 4 && !fields[3].equals(fields[4])) {
            return super.waitResponseTimeout();
        }
        return 0L;
    }

    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        // Names Get20Pkt as the class paired with this acknowledgement.
        return genReqRspClassArray(Get20Pkt.class);
    }

    @Override
    public boolean shouldWaitOfferRetCmdOnDone() {
        return fields.length > 4 && !fields[3].equals(fields[4]);
    }

    @Override
    public Integer priority() {
        return 10000;
    }
}
