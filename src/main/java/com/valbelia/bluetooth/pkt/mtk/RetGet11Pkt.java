/*
 * Packet the factory builds for RET,GET,11 lines. It pairs with Get11Pkt requests and reports
 * priority 10000. When its fourth and fifth fields differ, it keeps the base size-based timeout
 * and asks to wait on done; otherwise the timeout is zero and the flag is false.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class RetGet11Pkt extends MtkPkt {
    protected RetGet11Pkt(byte[] array_data) {
        super(array_data);
    }

    protected RetGet11Pkt(String string) {
        super(string);
    }

    protected RetGet11Pkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected RetGet11Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }

    @Override
    public Long waitResponseTimeout() {
        // Fields RET,GET,11,1,3 give the base timeout; RET,GET,11,3,3 or a line with fewer than
        // five fields gives 0.
        if (fields.length >= 5 && !fields[3].equals(fields[4])) {
            return super.waitResponseTimeout();
        }
        return 0L;
    }

    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(Get11Pkt.class);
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
