/*
 * Packet type for command 0x05 with three keys: finding the device, being asked to find the phone,
 * and acknowledging that request. Only the acknowledgement key counts as a response.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

/**
 * 防丢器
 */
public class FindMePkt extends FunDoPkt {

    // CMD
    public static final int CMD = 0x05;

    // KEY
    public static final int KEY_FIND_DEVICE = 0x50;
    public static final int KEY_ON_FIND_PHONE = 0x51;
    public static final int KEY_FIND_PHONE_ACK = 0x52;

    public FindMePkt(byte[] raw) {
        super(raw);
    }

    protected FindMePkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
        super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
    }

    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            // KEY_ON_FIND_PHONE is not listed, so whetherResponse is false for it as well as for
            // the find-device request.
            put(KEY_FIND_PHONE_ACK, true);
        }
    };

    @Override
    protected boolean whetherResponse() {
        return isRspKeyMap.get(this.getKey(), false);
    }

    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            // The find-device request is paired only with itself; no key is set to answer it.
            put(KEY_FIND_DEVICE, new int[]{KEY_FIND_DEVICE});
        }
    };

    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }

    public static Builder newBuilder() {
        return new Builder().setCmd(CMD);
    }


}
